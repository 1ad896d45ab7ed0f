/*
 * Pairs an opened block store with a reader over one of its recovery points; closing the pair
 * closes the store.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;

// A device's block store, open to read the blocks of an earlier recovery point.
public class BlockReader {
	/**
	 * Held only so close() can close it; reads go through recoveryPointReader.
	 */
	private final BlockStore store;

	private final RecoveryPointReader recoveryPointReader;

	public BlockReader(BlockStore store, RecoveryPointReader recoveryPointReader) {
		this.store = store;
		this.recoveryPointReader = recoveryPointReader;
	}

	public RecoveryPointReader getRecoveryPointReader() {
		return recoveryPointReader;
	}

	public void close() throws BlockStoreException {
		store.close();
	}
}
