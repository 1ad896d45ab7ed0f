package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;

// The block store of a disk safe: open() loads the store file, or creates it when it is new or empty.
public class DiskSafeBlockStore extends SqliteBlockStore {
	DiskSafeBlockStore(File databaseFile, int cacheSize, VacuumMode vacuumMode,
			EncryptionVault encryptionVault) {
		super(databaseFile, cacheSize, vacuumMode, encryptionVault);
	}

	public static DiskSafeBlockStore open(File databaseFile, int cacheSize,
			VacuumMode vacuumMode, EncryptionVault encryptionVault)
			throws BlockStoreException {
		DiskSafeBlockStore store = new DiskSafeBlockStore(databaseFile, cacheSize,
				vacuumMode, encryptionVault);
		store.initialize();
		return store;
	}
}
