/*
 * Reads all three figures once, in the constructor, from the NIO FileStore, so the getters return
 * a snapshot and not live values. A path that does not exist makes the constructor throw an
 * IOException. Free bytes are the space usable by this JVM.
 */
package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

// The file system holding a path, with its free and total bytes.
public class NativeDisk {
	private String device;

	private Long freeBytes;

	private Long capacityBytes;

	public NativeDisk(String path) throws IOException {
		FileStore store = Files.getFileStore(Paths.get(path));
		device = store.name();
		freeBytes = store.getUsableSpace();
		capacityBytes = store.getTotalSpace();
	}

	public String getDevice() {
		return device;
	}

	public Long getFreeBytes() {
		return freeBytes;
	}

	public Long getCapacityBytes() {
		return capacityBytes;
	}
}
