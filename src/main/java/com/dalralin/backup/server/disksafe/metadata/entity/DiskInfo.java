/*
 * Serializable disk detail that holds only the device's block size, fixed at construction.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

public class DiskInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int blockSize;

	public DiskInfo(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}
}
