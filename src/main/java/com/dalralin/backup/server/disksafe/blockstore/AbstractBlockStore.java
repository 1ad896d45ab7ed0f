/*
 * Base for SQLite-backed block stores: it opens the database file, creates or loads the schema
 * through subclass hooks, and supplies transaction control, recovery point lookup and per-point
 * locking. Subclasses provide every SQL string, the schema work and the header statistics.
 * createStatements must run after initialize and before any recovery point lookup, which uses the
 * prepared statements. All JDBC work goes through synchronized methods or blocks, since one
 * connection serves every thread. An open RecoveryPoint holds the read side of its point's lock.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

public abstract class AbstractBlockStore implements BlockStore {
	@I18NMessage("Failed to open block store {0}")
	public static final String openStoreError = "BlockStore.open-store-error";
	@I18NMessage("Failed to close block store")
	public static final String closeStoreError = "BlockStore.close-store-error";
	@I18NMessage("Block store transaction failed")
	public static final String transactionError = "BlockStore.transaction-error";
	@I18NMessage("Failed to find the recovery point next to {0}")
	public static final String findRecoveryPointError = "BlockStore.find-recovery-point-error";
	@I18NMessage("Failed to open recovery point {0}")
	public static final String openRecoveryPointError = "BlockStore.open-recovery-point-error";

	/**
	 * The single JDBC connection, opened in initialize and closed by close.
	 */
	protected Connection connection;
	protected String userPass;
	protected int winVersion;
	protected EncryptionType encryptionType;

	private final String path;
	/**
	 * Source of the password, Windows version and encryption type; initialize reads them only when
	 * it creates a new store.
	 */
	private final EncryptionVault encryptionVault;
	/**
	 * One lock per point id, created on first request and never removed, so the map grows with the
	 * number of distinct ids asked for.
	 */
	private final Map<Long, ReadWriteLock> recoveryPointLocks = new HashMap<Long, ReadWriteLock>();

	/**
	 * Prepared once by createStatements and reused; their parameters are set on each use while
	 * holding the instance lock.
	 */
	private PreparedStatement newestRecoveryPointPS;
	private PreparedStatement newerRecoveryPointPS;
	private PreparedStatement olderRecoveryPointPS;
	private PreparedStatement readRecoveryPointPS;

	AbstractBlockStore(String path, EncryptionVault encryptionVault) {
		this.path = path;
		this.encryptionVault = encryptionVault;
	}

	protected void initialize() throws BlockStoreException {
		// File.length returns 0 for a missing file, so a missing or empty file is treated as a new
		// store and gets createDB, while any non-empty file goes to loadDB.
		boolean storeExists = new File(path).length() > 0;
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + path);
		} catch (SQLException ex) {
			// The path goes into the message so the failing file can be identified.
			throw new BlockStoreException(ex, openStoreError, path);
		}
		if (storeExists) {
			loadDB();
		} else {
			createDB(encryptionVault.userPass, encryptionVault.winVersion,
					encryptionVault.encryptionType);
		}
	}

	/**
	 * Each hook returns the text of one statement; of these, only the four recovery point queries
	 * are prepared in this class.
	 */
	protected abstract String getReadBlockSQL();

	protected abstract String getReadBlockSumSQL();

	protected abstract String getReadAllocationExtentSQL();

	protected abstract String getInsertBlockSQL();

	protected abstract String getInsertChecksumSQL();

	protected abstract String getInsertAllocatedExtentSQL();

	protected abstract String getCreateBlockTableSQL();

	protected abstract String getCreateAllocationTableSQL();

	protected abstract String getDropAllocationTableSQL();

	protected abstract String getNewestRecoveryPointSQL();

	protected abstract String getNewerRecoveryPointSQL();

	protected abstract String getOlderRecoveryPointSQL();

	protected abstract String getInsertRecoveryPointSQL();

	protected abstract String getReadRecoveryPointSQL();

	/**
	 * initialize calls exactly one of createDB and loadDB, depending on whether the file already
	 * held data.
	 */
	protected abstract void createDB(String userPass, int winVersion,
			EncryptionType encryptionType) throws BlockStoreException;

	protected abstract void loadDB() throws BlockStoreException;

	/**
	 * Receives signed changes: deletedBlocks passes negative counts to subtract removed blocks.
	 */
	protected abstract void updateHeaderStats(long numBlocks, long bytesInBlocks)
			throws BlockStoreException;

	protected abstract BlockSumsReader readAllBlockSums(long pointId)
			throws BlockStoreException;

	@Deprecated
	protected abstract ResultSet oldReadAllBlockSums(long pointId)
			throws BlockStoreException;

	protected abstract AllocationExtentsReader readAllocationExtents(long pointId)
			throws BlockStoreException;

	/**
	 * Throws NullPointerException if the connection has not been opened by initialize yet.
	 */
	void createStatements() throws SQLException {
		newestRecoveryPointPS = connection.prepareStatement(getNewestRecoveryPointSQL());
		newerRecoveryPointPS = connection.prepareStatement(getNewerRecoveryPointSQL());
		olderRecoveryPointPS = connection.prepareStatement(getOlderRecoveryPointSQL());
		readRecoveryPointPS = connection.prepareStatement(getReadRecoveryPointSQL());
	}

	synchronized void beginTransaction() throws BlockStoreException {
		try {
			// Turning auto-commit off starts a transaction that lasts until commitChanges or
			// rollbackChanges; with one shared connection, statements from any thread in between
			// join it.
			connection.setAutoCommit(false);
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, transactionError);
		}
	}

	synchronized void commitChanges() throws BlockStoreException {
		try {
			// Commits before auto-commit is turned back on; if the commit throws, auto-commit
			// stays off.
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, transactionError);
		}
	}

	synchronized void rollbackChanges() throws BlockStoreException {
		try {
			// Rolls back before auto-commit is turned back on; if the rollback throws, auto-commit
			// stays off.
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, transactionError);
		}
	}

	// A recovery point id from the first column of the first row; -1 when there is none.
	private synchronized long readRecoveryPointID(PreparedStatement ps, Long pointId)
			throws BlockStoreException {
		try {
			// getNewestRecoveryPointID passes null, so its statement runs without any parameter
			// being set here.
			if (pointId != null) {
				ps.setLong(1, pointId);
			}
			ResultSet rs = ps.executeQuery();
			try {
				if (rs.next()) {
					long id = rs.getLong(1);
					// A SQL NULL reads as 0 from getLong; wasNull keeps it from being taken for id
					// 0, so it also ends at -1.
					if (!rs.wasNull()) {
						return id;
					}
				}
				return -1;
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			// For the newest lookup the message argument is null.
			throw new BlockStoreException(ex, findRecoveryPointError, pointId);
		}
	}

	long getNewestRecoveryPointID() throws BlockStoreException {
		return readRecoveryPointID(newestRecoveryPointPS, null);
	}

	/**
	 * Whether newer and older mean the next id or the next point in time depends on the subclass
	 * SQL.
	 */
	long getNewerRecoveryPointID(long pointId) throws BlockStoreException {
		return readRecoveryPointID(newerRecoveryPointPS, pointId);
	}

	long getOlderRecoveryPointID(long pointId) throws BlockStoreException {
		return readRecoveryPointID(olderRecoveryPointPS, pointId);
	}

	/**
	 * Synchronized so that two threads asking for the same id always get the same lock object.
	 */
	synchronized ReadWriteLock getRecoveryPointRWLock(long pointId) {
		ReadWriteLock lock = recoveryPointLocks.get(pointId);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			recoveryPointLocks.put(pointId, lock);
		}
		return lock;
	}

	// The point's total block count is the first column of its row.
	RecoveryPoint openRecoveryPoint(long pointId, Cipher c) throws BlockStoreException {
		// The read lock is taken before the row is read and, on success, handed to the
		// RecoveryPoint, which then owns releasing it. It is taken outside the instance monitor,
		// so waiting on a writer does not block other store calls. Several points with the same id
		// can be open at once, and a write-lock holder keeps them out.
		Lock readLock = getRecoveryPointRWLock(pointId).readLock();
		readLock.lock();
		// Stays false on every failure path, including a missing row, so the finally below
		// releases the read lock.
		boolean opened = false;
		try {
			// The shared prepared statement needs the instance lock, or another thread could
			// change its parameter between setLong and executeQuery.
			synchronized (this) {
				readRecoveryPointPS.setLong(1, pointId);
				ResultSet rs = readRecoveryPointPS.executeQuery();
				try {
					if (!rs.next()) {
						// No row for the id: the exception has no cause, and the lock is released
						// in the finally.
						throw new BlockStoreException(openRecoveryPointError, pointId);
					}
					RecoveryPoint point = new RecoveryPoint(this, pointId, rs.getLong(1), readLock);
					opened = true;
					return point;
				} finally {
					rs.close();
				}
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, openRecoveryPointError, pointId);
		} finally {
			if (!opened) {
				readLock.unlock();
			}
		}
	}

	/**
	 * Applies negated counts, e.g. deleting 3 blocks totalling 12288 bytes calls
	 * updateHeaderStats(-3, -12288).
	 */
	void deletedBlocks(long numBlocks, long numBytes) throws BlockStoreException {
		updateHeaderStats(-numBlocks, -numBytes);
	}

	/**
	 * Synchronized, so closing waits for any statement running under the instance lock.
	 */
	public synchronized void close() throws BlockStoreException {
		try {
			connection.close();
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, closeStoreError);
		}
	}

	static BlockBitmap readBlockBitmap(RecoveryPoint recoveryPoint)
			throws FsException, BlockStoreException {
		// The bitmap is sized to the point's total block count, and each extent marks blockCount
		// blocks from startBlock, e.g. extent (100, 8) sets blocks 100 through 107. Blocks covered
		// by no extent keep the state the new bitmap gave them. The reader is closed in the
		// finally even when setAllocated throws.
		BlockBitmap bitmap = new BlockBitmap(recoveryPoint.getTotalBlockCount());
		AllocationExtentsReader extents = recoveryPoint.store
				.readAllocationExtents(recoveryPoint.pointId);
		try {
			while (extents.next()) {
				bitmap.setAllocated(extents.startBlock, extents.blockCount);
			}
		} finally {
			extents.close();
		}
		return bitmap;
	}
}
