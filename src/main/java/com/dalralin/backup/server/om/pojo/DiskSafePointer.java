/*
 * Serializable reference to a disk safe by its path, together with its volume.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.File;
import java.io.Serializable;

public class DiskSafePointer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String diskSafePath;

	private Volume volume;

	public DiskSafePointer(String diskSafePath, Volume volume) {
		this.diskSafePath = diskSafePath;
		this.volume = volume;
	}

	public String getDiskSafePath() {
		return diskSafePath;
	}

	public String getFullDiskSafePath() {
		// A relative path is resolved against the process's working directory. DiskSafeFacade uses
		// this value as its registry key.
		return getDiskSafeFile().getAbsolutePath();
	}

	public File getDiskSafeFile() {
		// A new File is built on each call from the stored path.
		return new File(diskSafePath);
	}

	public Volume getVolume() {
		return volume;
	}
}
