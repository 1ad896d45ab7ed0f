/*
 * One entry per volume name, guarded by the instance lock. An absent or expired entry is rebuilt
 * by walking the volume's disk safes. An IOException from that walk reaches the caller, and the
 * older entry stays in the map.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.pojo.Volume;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// The sizes of volumes, read again when an entry is older than NativeDiskCache.MAX_AGE.
public class VolumeCache {
	private static final VolumeCache instance = new VolumeCache();

	private final Map<String, VolumeCacheEntry> entries = new HashMap<String, VolumeCacheEntry>();

	public static VolumeCache getInstance() {
		return instance;
	}

	public synchronized VolumeCacheEntry getCacheEntry(Volume volume) throws IOException {
		// Keyed by name, so two Volume objects with the same name share one entry.
		VolumeCacheEntry entry = entries.get(volume.getName());
		if (entry == null || entry.isOlderThan(NativeDiskCache.MAX_AGE)) {
			entry = new VolumeCacheEntry(volume);
			entries.put(volume.getName(), entry);
		}
		return entry;
	}
}
