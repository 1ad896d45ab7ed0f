/*
 * Mutable holder for four memory status counts of a block store: memory used, page cache used,
 * page cache overflow and scratch overflow. Each is a long with a plain getter and setter.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public class BlockStoreMemoryUsage {
	/**
	 * Like the other three fields, this starts at zero until its setter is called.
	 */
	private long statusMemoryUsed;
	private long statusPageCacheUsed;
	private long statusPageCacheOverflow;
	private long statusScratchOverflow;

	public long getStatusMemoryUsed() {
		return statusMemoryUsed;
	}

	public void setStatusMemoryUsed(long statusMemoryUsed) {
		this.statusMemoryUsed = statusMemoryUsed;
	}

	public long getStatusPageCacheUsed() {
		return statusPageCacheUsed;
	}

	public void setStatusPageCacheUsed(long statusPageCacheUsed) {
		this.statusPageCacheUsed = statusPageCacheUsed;
	}

	public long getStatusPageCacheOverflow() {
		return statusPageCacheOverflow;
	}

	public void setStatusPageCacheOverflow(long statusPageCacheOverflow) {
		this.statusPageCacheOverflow = statusPageCacheOverflow;
	}

	public long getStatusScratchOverflow() {
		return statusScratchOverflow;
	}

	public void setStatusScratchOverflow(long statusScratchOverflow) {
		this.statusScratchOverflow = statusScratchOverflow;
	}
}
