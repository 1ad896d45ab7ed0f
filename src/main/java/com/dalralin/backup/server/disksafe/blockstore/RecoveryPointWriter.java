package com.dalralin.backup.server.disksafe.blockstore;

// Writes a device's blocks into one recovery point of its block store.
public interface RecoveryPointWriter {
	void writeBlock(long blockNumber, byte[] data) throws BlockStoreException;
}
