/*
 * Both sums are computed once, in the constructor, by walking each disk safe path recursively. The
 * entry records when it was built so that VolumeCache can expire it.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.om.pojo.Volume;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

// The bytes a volume's disk safes take: all their files, and the block stores alone (the deltas).
public class VolumeCacheEntry {
	private final long createdOn = System.currentTimeMillis();

	private long totalDeltaSize;

	private long onDiskSize;

	VolumeCacheEntry(Volume volume) throws IOException {
		for (String diskSafePath : volume.getDiskSafePaths()) {
			// Files.walk throws NoSuchFileException, an IOException, when a disk safe path does
			// not exist; try-with-resources closes the stream and its directory handles.
			try (Stream<Path> files = Files.walk(Paths.get(diskSafePath))) {
				for (Path path : (Iterable<Path>) files::iterator) {
					File file = path.toFile();
					// Directories and other non-regular entries add nothing.
					if (file.isFile()) {
						onDiskSize += file.length();
						// Example: a disk safe holding a 100-byte block store file and a 20-byte
						// other file gives onDiskSize 120 and totalDeltaSize 100.
						if (file.getName().endsWith(DiskSafeMetaData.BLOCK_STORE_SUFFIX)) {
							totalDeltaSize += file.length();
						}
					}
				}
			}
		}
	}

	boolean isOlderThan(long millis) {
		return System.currentTimeMillis() - createdOn > millis;
	}

	public Long getTotalDeltaSize() {
		return totalDeltaSize;
	}

	public Long getOnDiskSize() {
		return onDiskSize;
	}
}
