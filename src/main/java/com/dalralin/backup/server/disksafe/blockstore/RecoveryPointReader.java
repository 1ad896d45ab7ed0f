package com.dalralin.backup.server.disksafe.blockstore;

// Reads a device's blocks from one recovery point of its block store; null for a block the point lacks.
public interface RecoveryPointReader {
	byte[] readBlock(long blockNumber) throws BlockStoreException;
}
