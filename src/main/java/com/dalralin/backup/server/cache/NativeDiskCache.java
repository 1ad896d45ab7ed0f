/*
 * One shared map from path to entry, guarded by the instance lock. A lookup rebuilds the entry
 * when it is absent or expired, after checking that the path exists. A missing path throws and
 * leaves any older entry in the map.
 */
package com.dalralin.backup.server.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

// The disks holding server paths, read again when an entry is older than MAX_AGE.
public class NativeDiskCache {
	@I18NMessage("The path {0} does not exist")
	public static final String PATH_NOT_FOUND = "NativeDiskCache.path-not-found";

	/**
	 * In milliseconds and also used by VolumeCache; an entry exactly 5000 ms old still counts as
	 * fresh, because isOlderThan compares with strict greater-than.
	 */
	static final long MAX_AGE = 5000;

	private static final NativeDiskCache instance = new NativeDiskCache();

	private final Map<String, NativeDiskCacheEntry> entries = new HashMap<String, NativeDiskCacheEntry>();

	public static NativeDiskCache getInstance() {
		return instance;
	}

	public synchronized NativeDiskCacheEntry getCacheEntry(String canonicalPath) throws CacheUpdateException {
		NativeDiskCacheEntry entry = entries.get(canonicalPath);
		if (entry == null || entry.isOlderThan(MAX_AGE)) {
			if (!new File(canonicalPath).exists()) {
				throw new CacheUpdateException(PATH_NOT_FOUND, canonicalPath);
			}
			// Opening the disk happens under the lock, so lookups of other paths wait for it; an
			// IOException from opening stays inside the entry instead of reaching the caller.
			entry = new NativeDiskCacheEntry(canonicalPath);
			entries.put(canonicalPath, entry);
		}
		return entry;
	}
}
