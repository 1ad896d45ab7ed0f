/*
 * Serializable file system details: mount points given at construction, plus block counts set
 * afterwards.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.List;

public class FileSystemProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> mountPoints;

	private Long numberOfBlocks;

	private Long allocatedBlocks;

	/**
	 * Keeps the given list itself, so later changes to that list show here.
	 */
	public FileSystemProperties(List<String> mountPoints) {
		this.mountPoints = mountPoints;
	}

	public String getPrimaryMountPoint() {
		// The first listed mount point counts as primary. An empty list gives null, and a null
		// list throws.
		return mountPoints.isEmpty() ? null : mountPoints.get(0);
	}

	public List<String> getMountPoints() {
		return mountPoints;
	}

	public void setNumberOfBlocks(Long numberOfBlocks) {
		this.numberOfBlocks = numberOfBlocks;
	}

	public void setAllocatedBlocks(Long allocatedBlocks) {
		this.allocatedBlocks = allocatedBlocks;
	}
}
