package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;

// A member being added: the device's block store, open while the member's blocks are written.
public class BlockWriter {
	private final BlockStore store;

	private final RecoveryPointWriter recoveryPointWriter;

	public BlockWriter(BlockStore store, RecoveryPointWriter recoveryPointWriter) {
		this.store = store;
		this.recoveryPointWriter = recoveryPointWriter;
	}

	public RecoveryPointWriter getRecoveryPointWriter() {
		return recoveryPointWriter;
	}

	public void close() throws BlockStoreException {
		store.close();
	}
}
