/*
 * Exercises SqliteBlockStore engine startup and the ways DiskSafeBlockStore refuses to open or
 * act. A store file that does not exist and an existing SQLite file are each expected to fail in
 * open with a BlockStoreException wrapping an SQLException, and the message shows whether the
 * create path or the load path was taken. The last two tests check argument checks on a store
 * built directly over an empty temporary file.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqliteBlockStoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A single vault with EncryptionType.NONE is passed wherever open or the constructor needs
	 * one.
	 */
	private final EncryptionVault vault = new EncryptionVault("", 1, EncryptionType.NONE);

	@Test
	public void startLoadsTheStoreEngineAndSetsTheSoftHeapLimit() throws Exception {
		SqliteBlockStore.start(16 * 1024 * 1024);
		Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		try {
			ResultSet rs = connection.createStatement().executeQuery("PRAGMA soft_heap_limit");
			rs.next();
			assertEquals(16 * 1024 * 1024, rs.getLong(1));
		} finally {
			connection.close();
		}
		SqliteBlockStore.shutdown();
	}

	@Test
	public void openingANewStoreStopsOnTheHiddenSql() throws Exception {
		// The file is only named and not created, so open sees no existing store.
		File file = new File(folder.getRoot(), "new.db");
		try {
			// 2000 is the cache size, and it reappears as the token in the expected error message.
			DiskSafeBlockStore.open(file, 2000, SqliteBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, vault);
			fail();
		} catch (BlockStoreException ex) {
			// createDB's first pragma is a hidden string followed by the cache size
			assertTrue(ex.getCause() instanceof SQLException);
			assertTrue(ex.getCause().getMessage().contains("near \"2000\": syntax error"));
		}
	}

	@Test
	public void loadingAnExistingStoreStopsOnTheHiddenSql() throws Exception {
		// newFile creates the file and the table turns it into a real SQLite database, so open
		// treats it as an existing store.
		File file = folder.newFile("old.db");
		Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
		connection.createStatement().execute("CREATE TABLE t (x INTEGER)");
		connection.close();
		try {
			DiskSafeBlockStore.open(file, 2000, SqliteBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, vault);
			fail();
		} catch (BlockStoreException ex) {
			// loadDB's first pragma is a hidden string alone, so the cache size is not in it
			assertTrue(ex.getCause() instanceof SQLException);
			// An error about a finalized statement, rather than a syntax error, marks the load
			// path.
			assertTrue(ex.getCause().getMessage().contains("finalized"));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void deletingANegativeRecoveryPointIdIsRefused() throws Exception {
		// Only the id is out of range here; the store is built with cache size 0 over a new, empty
		// temporary file.
		new DiskSafeBlockStore(folder.newFile(), 0, null, vault).deleteRecoveryPoint(-1, null, null, null);
	}

	@Test(expected = IllegalArgumentException.class)
	public void vacuumingNoPagesIsRefused() throws Exception {
		// A page count of zero is refused with IllegalArgumentException.
		new DiskSafeBlockStore(folder.newFile(), 0, null, vault).startVacuum(0);
	}
}
