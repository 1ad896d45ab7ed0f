/*
 * Timestamped result of opening a NativeDisk for one path: either the disk, or the IOException
 * that opening it threw.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.nat.NativeDisk;

import java.io.IOException;

public class NativeDiskCacheEntry {
	/**
	 * Taken at construction; NativeDiskCache compares its age with MAX_AGE.
	 */
	private final long createdOn = System.currentTimeMillis();

	private boolean loaded;

	private Exception loadException;

	private NativeDisk nativeDisk;

	NativeDiskCacheEntry(String canonicalPath) {
		try {
			nativeDisk = new NativeDisk(canonicalPath);
		} catch (IOException e) {
			loadException = e;
		}
		// Always true after construction, even when opening failed; callers tell failure apart
		// through getLoadException.
		loaded = true;
	}

	boolean isOlderThan(long millis) {
		return System.currentTimeMillis() - createdOn > millis;
	}

	public boolean getLoaded() {
		return loaded;
	}

	public Exception getLoadException() {
		return loadException;
	}

	public NativeDisk getNativeDisk() {
		return nativeDisk;
	}
}
