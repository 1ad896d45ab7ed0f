package com.dalralin.backup.server.disksafe.blockstore;

import java.util.concurrent.locks.Lock;

// An opened recovery point of a block store; it holds the point's read lock until closed.
public class RecoveryPoint {
	final AbstractBlockStore store;
	final long pointId;
	private final long totalBlockCount;
	private final Lock readLock;

	RecoveryPoint(AbstractBlockStore store, long pointId, long totalBlockCount, Lock readLock) {
		this.store = store;
		this.pointId = pointId;
		this.totalBlockCount = totalBlockCount;
		this.readLock = readLock;
	}

	public long getTotalBlockCount() {
		return totalBlockCount;
	}

	public void close() {
		readLock.unlock();
	}
}
