/*
 * Stores backup blocks and recovery-point metadata in a database opened through the native sqlite3
 * library that CAPI wraps, building on the connection, statements, locks and transactions
 * inherited from AbstractBlockStore. The static start method loads the native library once and
 * sets its soft heap limit. createDB or loadDB then configures the connection, writes or reads the
 * header row and prepares the base class statements. SQL and log text come from the decoded
 * strings table, either handed to the base class through getters or joined with table names, point
 * ids and batch sizes into dynamic statements. Deleting a recovery point runs under that point's
 * write lock inside one transaction: three stages collect blocks through temp tables, deleteBlocks
 * removes them in batches, and the point's row and extents go last, with a rollback if any step
 * throws.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.r1db.CAPI;
import com.dalralin.util.ExtentTree;
import com.dalralin.util.misc.UIInsulator;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

/**
 * Both constructors are package-private, so instances come only from concrete subclasses in this
 * package; each instance is bound to one database file and uses the connection field it inherits.
 */
public abstract class SqliteBlockStore extends AbstractBlockStore {
	/**
	 * Two loggers are kept: the i18n logger takes the annotated message constants below plus
	 * arguments, while the log4j logger carries the trace and debug text built from the strings
	 * table.
	 */
	private static final mazz.i18n.Logger i18nLogger = LoggerFactory
			.getLogger(SqliteBlockStore.class);
	private static final Logger logger = Logger
			.getLogger(SqliteBlockStore.class.getName());

	// SQL and log text is stored XOR-encoded and decoded when the class loads
	private static final String[] strings = decodeAll(
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "");

	@I18NMessage("Failed to create block store")
	public static final String createStoreError = decode("");
	@I18NMessage("Failed to get block store page size")
	public static final String getPageSizeError = decode("");
	@I18NMessage("Failed to detect the product type when setting default Disk Safe block store native heap size")
	public static final String productTypeDetectError = decode("");
	@I18NMessage("Failed to get block store page cache size")
	public static final String getPageCacheSizeError = decode("");
	@I18NMessage("Failed to read block store header")
	public static final String readHeaderError = decode("");
	@I18NMessage("Failed to load block store")
	public static final String loadStoreError = decode("");
	@I18NMessage("Failed to save block store header stats")
	public static final String saveHeaderStatsError = decode("");
	@I18NMessage("Failed to read block store header stats")
	public static final String readHeaderStatsError = decode("");
	@I18NMessage("Failed to set temp table type to {0}")
	public static final String setTempTableTypeError = decode("");
	@I18NMessage("Failed to get block store page free list count")
	public static final String getFreeListCountError = decode("");
	@I18NMessage("Failed to get block store temp path")
	public static final String getTempPathError = decode("");
	@I18NMessage("Failed to get block store temp type")
	public static final String getTempTypeError = decode("");
	@I18NMessage("Failed to get block store page count")
	public static final String getPageCountError = decode("");
	@I18NMessage("Failed to get block store max page count")
	public static final String getMaxPageCountError = decode("");
	@I18NMessage("Failed to create temporary table {0}")
	public static final String createTempTableError = decode("");
	@I18NMessage("Failed to insert blocks into temporary table for delete")
	public static final String insertTempTableError = decode("");
	@I18NMessage("Failed to find blocks that were overwritten in newer recovery points")
	public static final String findOverwrittenBlocksError = decode("");
	@I18NMessage("Failed to find blocks that were unallocated in newer recovery points")
	public static final String findUnallocatedBlocksError = decode("");
	@I18NMessage("Failed to delete blocks")
	public static final String deleteBlocksError = decode("");
	@I18NMessage("Failed to get block sizes form delete list")
	public static final String getBlockSizesError = decode("");
	@I18NMessage("Failed to delete temporary block table")
	public static final String dropTempTableError = decode("");
	@I18NMessage("Failed to truncate temporary block table")
	public static final String truncateTempTableError = decode("");
	@I18NMessage("Failed to explain query")
	public static final String explainQueryError = decode("");
	@I18NMessage("Cannot delete newest recovery point")
	public static final String deleteNewestPointError = decode("");
	@I18NMessage("Invalid recovery point ID ({0})")
	public static final String invalidPointIdError = decode("");
	@I18NMessage("Failed to create statement for temporary table")
	public static final String createTempStatementError = decode("");
	@I18NMessage("Failed to find blocks that were past the end of the newer recovery points")
	public static final String findPastEndBlocksError = decode("");

	@I18NMessage("Failed to delete recovery point {0} from recovery points")
	public static final String removeRecoveryPointError = decode("");
	@I18NMessage("Failed to delete allocation extents from recovery point {0}")
	public static final String deleteAllocationExtentsError = decode("");
	@I18NMessage("Failed to delete recovery point {0}")
	public static final String deleteRecoveryPointError = decode("");
	@I18NMessage("Failed to perform an incremental vacuum")
	public static final String incrementalVacuumError = decode("");
	@I18NMessage("Failed to get block sums for recovery point {0}")
	public static final String readBlockSumsError = decode("");
	@I18NMessage("Failed to vacuum block store")
	public static final String vacuumError = decode("");

	/**
	 * Informational messages written by start and shutdown; heapLimitInfo receives the chosen
	 * limit in bytes.
	 */
	@I18NMessage("Disk Safe block store native heap memory soft limit: {0} (bytes)")
	public static final String heapLimitInfo = decode("");
	@I18NMessage("Disk Safe Page Cache Size: {0} (pages)")
	public static final String pageCacheSizeInfo = decode("");
	@I18NMessage("Starting Disk Safe block store")
	public static final String startingMessage = decode("");
	@I18NMessage("Shutting down Disk Safe block store")
	public static final String stoppingMessage = decode("");
	/**
	 * Logged when rollbackChanges fails inside deleteRecoveryPoint, so the rollback failure is
	 * recorded without replacing the exception that caused the rollback.
	 */
	@I18NMessage("Failed to roll back changes")
	public static final String rollbackError = decode("");

	/**
	 * start only logs this value with pageCacheSizeInfo; it is not sent to the database anywhere
	 * in this class.
	 */
	public static final int defaultPageSize = 512;

	/**
	 * Soft heap limits in bytes that getProductSoftHeapLimit picks from: 32 * 1024 * 1024 is
	 * 33,554,432 and the enterprise value 160 * 1024 * 1024 is 167,772,160.
	 */
	public static final int defaultHeapLimit = 32 * 1024 * 1024;
	public static final int enterpriseHeapLimit = 160 * 1024 * 1024;
	public static final int advancedHeapLimit = 32 * 1024 * 1024;
	public static final int standardHeapLimit = 32 * 1024 * 1024;
	public static final String blockStoreVersionInfo = decode("");
	/**
	 * Equals 2,147,483,647, the largest limit that fits, because start passes the limit to
	 * sqlite3_soft_heap_limit as an int.
	 */
	public static final long maxSoftHeapLimit = Integer.MAX_VALUE;

	public static final String explainPrefix = decode("");
	public static final String tempTableName = decode("");
	/**
	 * Column-name fragments spliced into dynamic SQL; the three used here (block number, block
	 * size and block checksum) define the columns of the delete-list temp table and select them
	 * again in deleteBlocks.
	 */
	private static final String blockNumColumn = decode("");
	private static final String blockNumberColumn = decode("");
	private static final String blockSizeColumn = decode("");
	private static final String recoveryPointColumn = decode("");
	private static final String pointIdColumn = decode("");
	private static final String checksumColumn = decode("");
	private static final String blockChecksumColumn = decode("");

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so indexes 0, 5 and 10
	 * use 113 and index 7 (7 % 5 = 2) uses 77. XOR is its own inverse, so applying decode twice
	 * returns the input. An empty input yields an empty string, and the result is interned, so
	 * equal decoded texts share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 22;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The output keeps the input order and length, so strings[i] is the decoded form of the i-th
	 * argument; every strings[n] index in this class relies on that order, and inserting or
	 * removing an argument shifts all later indexes.
	 */
	private static String[] decodeAll(String... encoded) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		return decoded;
	}

	/**
	 * The property named by strings[69] has to be set: getProperty returns null otherwise and the
	 * equals call throws. A match returns the 32 MiB default at once and logs nothing. Otherwise
	 * the edition checks run in order enterprise, advanced, standard. Only when none matches is
	 * productTypeDetectError logged before falling back to 33,554,432 bytes.
	 */
	public static int getProductSoftHeapLimit() {
		if (System.getProperty(strings[69]).equals(strings[70])) {
			return defaultHeapLimit;
		} else {
			if (UIInsulator.getInstance().isEnterpriseEdition()) {
				return enterpriseHeapLimit;
			} else if (UIInsulator.getInstance().isAdvancedEdition()) {
				return advancedHeapLimit;
			} else if (UIInsulator.getInstance().isStandardEdition()) {
				return standardHeapLimit;
			}
		}
		logger.warn(productTypeDetectError);
		return defaultHeapLimit;
	}

	/**
	 * The numeric value, 0, 1 or 2, is appended as text to a configuration statement when a new
	 * database is created; an existing database keeps whatever mode it was built with, and
	 * getVacuumModeFromSqlite reads it back.
	 */
	public enum VacuumMode {
		VACUUM_MODE_NONE(0), VACUUM_MODE_FULL(1), VACUUM_MODE_INCREMENTAL(2);
		private int numericValue;

		VacuumMode(int numericValue) {
			this.numericValue = numericValue;
		}

		public int getNumericValue() {
			return this.numericValue;
		}

	}

	/**
	 * The nativeStoreStarted guard, checked under the class lock, means only the first successful
	 * call loads the native library and sets the limit; later calls, even with another heapLimit,
	 * change nothing. Null or a value of zero or less selects the product limit, so start(null) on
	 * an enterprise edition sets 167,772,160 bytes. The flag is set last, so if loadNativeDB
	 * throws, the next call tries again.
	 */
	public synchronized static void start(Integer heapLimit) throws Exception {
		if (!nativeStoreStarted) {
			i18nLogger.info(startingMessage);
			CAPI.loadNativeDB();

			if (heapLimit == null || heapLimit <= 0) {
				heapLimit = getProductSoftHeapLimit();
			}
			i18nLogger.info(heapLimitInfo, heapLimit);
			i18nLogger.info(pageCacheSizeInfo, defaultPageSize);

			CAPI.sqlite3_soft_heap_limit(heapLimit.intValue());
			nativeStoreStarted = true;
		}
	}

	/**
	 * Only logs; nativeStoreStarted stays true, so a later start call does not load the library
	 * again or reset the heap limit.
	 */
	public synchronized static void shutdown() throws Exception {
		i18nLogger.info(stoppingMessage);
	}

	/**
	 * Appended to the batch queries in deleteBlocks and addBlocksInRangeAndListToDeleteList, so it
	 * sets how many rows each pass of their loops handles.
	 */
	private final int deleteBatchSize = 500;
	/**
	 * SQL texts picked from the strings table by index; most are returned unchanged to the base
	 * class through the getters below, and the create statements are run by createTables.
	 */
	private final String createBlockTableSql = strings[31];
	private final String createStatsTableSql = strings[28];
	private final String createAllocationTableSql = strings[26];
	private final String dropAllocationTableSql = strings[39];
	private final String createBlockIndexSql = strings[32];
	private final String createPragmaTableSql = strings[24];
	private final String createRecoveryPointTableSql = strings[23];
	private final String createChecksumTableSql = strings[36];

	private final String insertBlockSql = strings[27];
	private final String insertChecksumSql = strings[25];
	private final String insertAllocatedExtentSql = strings[34];

	private final String readBlockSql = strings[35];
	private final String readBlockSumSql = strings[30];
	private final String readAllocationExtentSql = strings[8];

	private final String newestRecoveryPointSql = strings[7];
	private final String insertRecoveryPointSql = strings[38];
	private final String readRecoveryPointSql = strings[40];
	private final String newerRecoveryPointSql = strings[33];
	private final String olderRecoveryPointSql = strings[29];
	/**
	 * Name of the single delete-list temp table that deleteRecoveryPoint creates and drops and
	 * that the deleteBlocks batch query reads, so two deletions sharing one connection cannot
	 * overlap.
	 */
	private final String deleteListTable = strings[37];

	/**
	 * cacheSize and vacuumMode are set only by the four-argument constructor and read only by
	 * configCreatePragmas. On an instance built with the two-argument constructor they stay 0 and
	 * null, so createDB would throw NullPointerException at vacuumMode; such instances suit only
	 * loadDB.
	 */
	private int cacheSize;
	private VacuumMode vacuumMode;

	private File databaseFile;
	/**
	 * Static and shared by every instance and subclass; only start reads or writes it, under the
	 * class lock.
	 */
	private static boolean nativeStoreStarted = false;

	/**
	 * The absolute path becomes the base class identity, while the File itself is kept for destroy
	 * to delete.
	 */
	SqliteBlockStore(File databaseFile, int cacheSize, VacuumMode vacuumMode,
			EncryptionVault encryptionVault) {
		super(databaseFile.getAbsolutePath(), encryptionVault);
		this.databaseFile = databaseFile;
		this.cacheSize = cacheSize;
		setVacuumMode(vacuumMode);
	}

	SqliteBlockStore(File databaseFile, EncryptionVault encryptionVault) {
		super(databaseFile.getAbsolutePath(), encryptionVault);
		this.databaseFile = databaseFile;
	}

	/**
	 * Delegates to the base class; the override adds this instance's lock around the call.
	 */
	@Override
	protected synchronized void initialize() throws BlockStoreException {
		super.initialize();
	}

	private void setVacuumMode(VacuumMode vacuumMode) {
		this.vacuumMode = vacuumMode;
	}

	/**
	 * This getter and the ones after it return fixed SQL from the strings table, so the base class
	 * prepares and runs them without holding any SQL of its own.
	 */
	@Override
	protected String getReadBlockSQL() {
		return readBlockSql;
	}

	@Override
	protected String getReadBlockSumSQL() {
		return readBlockSumSql;
	}

	@Override
	protected String getReadAllocationExtentSQL() {
		return readAllocationExtentSql;
	}

	@Override
	protected String getInsertBlockSQL() {
		return insertBlockSql;
	}

	@Override
	protected String getInsertChecksumSQL() {
		return insertChecksumSql;
	}

	@Override
	protected String getInsertAllocatedExtentSQL() {
		return insertAllocatedExtentSql;
	}

	@Override
	protected String getCreateBlockTableSQL() {
		return createBlockTableSql;
	}

	@Override
	protected String getCreateAllocationTableSQL() {
		return createAllocationTableSql;
	}

	@Override
	protected String getDropAllocationTableSQL() {
		return dropAllocationTableSql;
	}

	@Override
	protected String getNewestRecoveryPointSQL() {
		return newestRecoveryPointSql;
	}

	@Override
	protected String getNewerRecoveryPointSQL() {
		return newerRecoveryPointSql;
	}

	@Override
	protected String getOlderRecoveryPointSQL() {
		return olderRecoveryPointSql;
	}

	@Override
	protected String getInsertRecoveryPointSQL() {
		return insertRecoveryPointSql;
	}

	@Override
	protected String getReadRecoveryPointSQL() {
		return readRecoveryPointSql;
	}

	/**
	 * Runs on every open, by both createDB and loadDB, before any table is read or written; all
	 * three statements share the caller's Statement, which the caller closes.
	 */
	private synchronized void configPragmas(Statement s) throws SQLException {
		s.execute(strings[141]);
		s.execute(strings[142]);
		s.execute(strings[140]);
	}

	/**
	 * Runs only when a database is created, before configPragmas and before createTables; the
	 * cache size and the vacuum mode's number are joined to their statements as text.
	 */
	private synchronized void configCreatePragmas(Statement s)
			throws SQLException {
		s.execute(strings[3] + cacheSize);
		s.execute(strings[1]);
		s.execute(strings[2]);
		s.execute(strings[4]
				+ vacuumMode.getNumericValue());
	}

	/**
	 * Returns the first column of the first row as a long. The value of rs.next() is not checked,
	 * so an empty result makes getLong throw SQLException. Closing the statement through
	 * try-with-resources also closes its result set.
	 */
	public synchronized long getVacuumModeFromSqlite() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[68]);
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Order matters: connection settings first, then the tables, then the single header row, and
	 * only then createStatements, whose statements need those tables. The header row gets the
	 * password, Windows version, encryption type name and two values that start at zero. The
	 * trace-only calls are made for the log lines they write; their results are discarded.
	 */
	@Override
	protected synchronized void createDB(String userPass, int winVersion,
			EncryptionType encryptionType) throws BlockStoreException {
		this.userPass = userPass;
		this.winVersion = winVersion;
		this.encryptionType = encryptionType;

		try {
			Statement stmt = connection.createStatement();
			try {
				configCreatePragmas(stmt);
				configPragmas(stmt);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}

			// Create tables
			createTables();

			PreparedStatement ps = connection.prepareStatement(strings[131]);
			try {
				ps.setString(1, this.userPass);
				ps.setInt(2, this.winVersion);
				ps.setString(3, this.encryptionType.toString());
				ps.setLong(4, 0);
				ps.setLong(5, 0);
				ps.executeUpdate();
			} finally {
				if (ps != null) {
					ps.close();
				}
			}

			createStatements();

			if (logger.isTraceEnabled()) {
				getMaxPageCount();
				getPageSize();
				getHeaderStats();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, createStoreError);
		}
	}

	/**
	 * One Statement runs the seven create statements in a fixed order with the block index after
	 * the block table; if one fails, the rest are skipped and the SQLException reaches createDB,
	 * which wraps it as createStoreError.
	 */
	private synchronized void createTables() throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			stmt.execute(createRecoveryPointTableSql);
			stmt.execute(createBlockTableSql);
			stmt.execute(createBlockIndexSql);
			stmt.execute(createStatsTableSql);
			stmt.execute(createPragmaTableSql);
			stmt.execute(createAllocationTableSql);
			stmt.execute(createChecksumTableSql);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Reads the header fields from the first row of the query; with no row a BlockStoreException
	 * is thrown, which passes the SQLException handler untouched. EncryptionType.valueOf throws
	 * IllegalArgumentException for an unknown name, which is not wrapped. createStatements runs
	 * only after the header is read and both JDBC objects are closed.
	 */
	@Override
	protected synchronized void loadDB() throws BlockStoreException {
		try {
			Statement stmt = connection.createStatement();
			try {
				configPragmas(stmt);

				ResultSet rs = stmt.executeQuery(strings[6]);
				try {
					if (rs.next()) {
						userPass = rs.getString(1);
						winVersion = rs.getInt(2);
						encryptionType = EncryptionType.valueOf(rs
								.getString(3));
						if (logger.isTraceEnabled()) {
							getMaxPageCount();
							getPageSize();
							getPageCacheSize();
							getHeaderStats();
							getTempStoreType();
						}

						if (logger.isDebugEnabled()) {
							getMemoryUsage();
						}
					} else {
						throw new BlockStoreException(readHeaderError);
					}
				} finally {
					rs.close();
				}

			} finally {
				stmt.close();
			}

			createStatements();
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, loadStoreError);
		}
	}

	/**
	 * Builds HeaderStats from the first two columns of the first row, in the order block count
	 * then byte count; a missing row throws readHeaderStatsError. Not synchronized itself, but the
	 * query runs through synchronized executeQueryPS.
	 */
	@Override
	public BlockStore.HeaderStats getHeaderStats() throws BlockStoreException {
		try {
			PreparedStatement ps = connection.prepareStatement(strings[138]);
			try {
				ResultSet rs = executeQueryPS(ps);
				try {
					if (rs.next()) {
						BlockStore.HeaderStats result = new BlockStore.HeaderStats(rs
								.getLong(1), rs.getLong(2));

						if (logger.isTraceEnabled()) {
							logger.trace(strings[137]
									+ result.getBlocksInStore() + strings[12]
									+ result.getBlockBytesInStore() + "");
						}
						return result;
					} else {
						throw new BlockStoreException(readHeaderStatsError);
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, readHeaderStatsError);
		}
	}

	/**
	 * Read-modify-write of the stored counters: for example 1,000 blocks and 4,096,000 bytes plus
	 * deltas of 10 and 40,960 are saved as 1,010 and 4,136,960. The read and the write are
	 * separate statements, so the result rests on no other change happening between them.
	 */
	@Override
	protected void updateHeaderStats(long numBlocks, long bytesInBlocks)
			throws BlockStoreException {
		BlockStore.HeaderStats oldStats = getHeaderStats();

		long newNumBlocks = oldStats.getBlocksInStore() + numBlocks;
		long newBytesInBlocks = oldStats.getBlockBytesInStore() + bytesInBlocks;

		if (logger.isDebugEnabled()) {
			logger.debug(strings[10] + oldStats.getBlocksInStore()
					+ strings[9] + newNumBlocks + strings[12]
					+ oldStats.getBlockBytesInStore() + strings[9]
					+ newBytesInBlocks + "");
		}

		try {
			PreparedStatement ps = connection.prepareStatement(strings[11]);
			try {
				ps.setLong(1, newNumBlocks);
				ps.setLong(2, newBytesInBlocks);
				executeUpdatePS(ps);
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, saveHeaderStatsError);
		}
	}

	/**
	 * Closes the store first, then deletes the database file; the return value is File.delete's,
	 * false when the file was not removed.
	 */
	@Override
	public boolean destroy() throws BlockStoreException {
		close();
		return databaseFile.delete();
	}

	/**
	 * Timing runs only when trace logging is on and a message is given; the trace line is the
	 * message, a suffix from the strings table and the elapsed milliseconds from StopWatch. The
	 * one-argument overload passes null, so its queries are never timed.
	 */
	private synchronized ResultSet executeQueryPS(PreparedStatement ps,
			String message) throws SQLException {
		ResultSet rs = null;
		if (logger.isTraceEnabled() && message != null) {
			StopWatch timer = new StopWatch();
			timer.start();
			rs = ps.executeQuery();
			timer.stop();
			StringBuilder fullMessage = new StringBuilder(message);
			fullMessage.append(strings[67]).append(
					timer.getTime());
			logger.trace(fullMessage.toString());
		} else {
			rs = ps.executeQuery();
		}
		return rs;
	}

	private ResultSet executeQueryPS(PreparedStatement ps) throws SQLException {
		return executeQueryPS(ps, null);
	}

	/**
	 * Same timing rule as executeQueryPS; callers read the outcome afterwards from
	 * ps.getUpdateCount().
	 */
	private synchronized void executePS(PreparedStatement ps, String message)
			throws SQLException {
		if (logger.isTraceEnabled() && message != null) {
			StopWatch timer = new StopWatch();
			timer.start();
			ps.execute();
			timer.stop();
			StringBuilder fullMessage = new StringBuilder(message);
			fullMessage.append(strings[67]).append(
					timer.getTime());
			logger.trace(fullMessage.toString());
		} else {
			ps.execute();
		}
	}

	private void executePS(PreparedStatement ps) throws SQLException {
		executePS(ps, null);
	}

	/**
	 * Same timing rule, returning executeUpdate's row count in both branches.
	 */
	private synchronized int executeUpdatePS(PreparedStatement ps,
			String message) throws SQLException {

		if (logger.isTraceEnabled() && message != null) {
			StopWatch timer = new StopWatch();
			timer.start();
			int result = ps.executeUpdate();
			timer.stop();
			StringBuilder fullMessage = new StringBuilder(message);
			fullMessage.append(strings[67]).append(
					timer.getTime());
			logger.trace(fullMessage.toString());
			return result;
		}

		return ps.executeUpdate();
	}

	private int executeUpdatePS(PreparedStatement ps) throws SQLException {
		return executeUpdatePS(ps, null);
	}

	/**
	 * Reads one int from the first row; as in the other getters here, rs.next() is not checked, so
	 * an empty result surfaces as getTempTypeError.
	 */
	public synchronized int getTempStoreType() throws BlockStoreException {
		int result;
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[111]);
			try {
				rs.next();
				result = rs.getInt(1);
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, getTempTypeError);
		}

		if (logger.isTraceEnabled()) {
			logger.trace(strings[110]
					+ result);
		}
		return result;
	}

	/**
	 * Reads one long from the first row; deleteRecoveryPoint reports this count to MergeProgress
	 * before and after a deletion.
	 */
	@Override
	public synchronized long getFreeListCount() throws BlockStoreException {
		long result = 0;
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[152]);
			try {
				rs.next();
				result = rs.getLong(1);
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, getFreeListCountError);
		}

		return result;
	}

	/**
	 * Same single-value pattern as getFreeListCount, wrapping failures as getPageCountError.
	 */
	@Override
	public synchronized long getPageCount() throws BlockStoreException {
		long result = 0;
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[143]);
			try {
				rs.next();
				result = rs.getLong(1);
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, getPageCountError);
		}

		return result;
	}

	/**
	 * Same single-value pattern; the value is also written to the trace log, which is why createDB
	 * and loadDB call it when trace is on.
	 */
	public synchronized long getMaxPageCount() throws BlockStoreException {
		long result = 0;
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[107]);
			try {
				rs.next();
				result = rs.getLong(1);
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, getMaxPageCountError);
		}

		if (logger.isTraceEnabled()) {
			logger.trace(strings[108] + result);
		}
		return result;
	}

	/**
	 * Static and synchronized on the class, not on an instance; it takes no connection, so the
	 * four counters are not tied to this store. The values are returned and also written to the
	 * debug log.
	 */
	public synchronized static BlockStoreMemoryUsage getMemoryUsage() {
		BlockStoreMemoryUsage result = new BlockStoreMemoryUsage();
		result.setStatusMemoryUsed(CAPI.sqlite3_status_current(0));
		result.setStatusPageCacheUsed(CAPI.sqlite3_status_current(1));
		result.setStatusPageCacheOverflow(CAPI.sqlite3_status_current(2));
		result.setStatusScratchOverflow(CAPI.sqlite3_status_current(4));

		logger.debug(strings[20] + result.getStatusMemoryUsed());
		logger.debug(strings[22] + result.getStatusPageCacheUsed());
		logger.debug(strings[21] + result.getStatusPageCacheOverflow());
		logger.debug(strings[19] + result.getStatusScratchOverflow());

		return result;
	}

	/**
	 * Same single-value pattern as getPageSize, called by loadDB and deleteRecoveryPoint for
	 * logging.
	 */
	public synchronized long getPageCacheSize() throws BlockStoreException {
		long result = 0;
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[72]);
			try {
				rs.next();
				result = rs.getLong(1);
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, getPageCacheSizeError);
		}

		if (logger.isTraceEnabled()) {
			logger.trace(strings[71] + result);
		}
		return result;
	}

	/**
	 * Same single-value pattern; the result is a long read from the first column.
	 */
	@Override
	public synchronized long getPageSize() throws BlockStoreException {
		long result = 0;
		try (Statement stmt = connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(strings[151]);
			try {
				rs.next();
				result = rs.getLong(1);
			} finally {
				rs.close();
			}
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, getPageSizeError);
		}

		if (logger.isTraceEnabled()) {
			logger.trace(strings[150] + result);
		}
		return result;
	}

	/**
	 * The table name is joined straight into the SQL, so it must be a valid identifier; callers
	 * pass deleteListTable or a prefix plus a point id. After the table, an index named table name
	 * plus a fixed suffix is created on it. A failure reports the table name.
	 */
	private synchronized void createDeleteListTempTable(String deleteListTable)
			throws BlockStoreException {
		try {
			String blockSums = deleteListTable + strings[78];

			PreparedStatement stmt = connection.prepareStatement(strings[74]
					+ deleteListTable + "" + strings[79] + blockNumberColumn
					+ strings[80] + blockSizeColumn + strings[80]
					+ blockChecksumColumn + strings[80] + strings[83]
					+ blockNumberColumn + strings[44] + blockSizeColumn
					+ strings[76] + "");
			try {
				stmt.executeUpdate();

				try (PreparedStatement index = connection.prepareStatement(strings[77] + blockSums
						+ strings[82] + deleteListTable
						+ strings[81])) {
					index.executeUpdate();
				}

			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableError, deleteListTable);
		}
	}

	/**
	 * Only the table name varies; the column layout comes from fixed fragments, and every temp
	 * table of this kind is created empty.
	 */
	private synchronized void createBlockNumTempTable(String table)
			throws BlockStoreException {
		try {
			PreparedStatement stmt = connection.prepareStatement(strings[74]
					+ table + strings[73]
					+ strings[75]);
			try {
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableError, table);
		}
	}

	/**
	 * Binds the block number as the single parameter and runs the statement once;
	 * buildUnAllocatedBlocksTempTable calls this once per block it selects, reusing one prepared
	 * statement.
	 */
	private synchronized void insertUnAllocatedBlockInTempTable(
			PreparedStatement ps, long block) throws BlockStoreException {
		try {
			ps.setLong(1, block);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, insertTempTableError);
		}
	}

	/**
	 * Called from finally blocks, so by Java rules an exception thrown here replaces any exception
	 * already on its way out of that block.
	 */
	private synchronized void dropTempTable(String table) throws BlockStoreException {
		try (PreparedStatement stmt = connection
					.prepareStatement(strings[97] + table)) {
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, dropTempTableError);
		}
	}

	/**
	 * Clears a temp table between batches so the next pass starts empty; the statement is timed at
	 * trace level with its own message.
	 */
	private void truncateTempTable(String table) throws BlockStoreException {
		try (PreparedStatement stmt = connection.prepareStatement(strings[91] + table)) {
			executeUpdatePS(stmt, strings[106]);
		} catch (SQLException e) {
			throw new BlockStoreException(e, truncateTempTableError);
		}
	}

	/**
	 * Runs prefix, a space and the query, then joins the rows with the platform line separator,
	 * columns within a row in order. Closing the result set's statement also closes the result
	 * set.
	 */
	private synchronized String doExplainQuery(String prefix, String query)
			throws BlockStoreException {
		try {
			StringBuilder fullQuery = new StringBuilder(prefix);
			fullQuery.append(" ").append(query);
			ResultSet rs = connection.prepareStatement(fullQuery.toString())
					.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			String lineSeparator = System.getProperty(strings[109]);

			StringBuilder result = new StringBuilder();
			while (rs.next()) {
				if (!rs.isFirst()) {
					result.append(lineSeparator);
				}

				for (int index = 1; index <= columnCount; index++) {
					if (index != 1)
						result.append("");
					result.append(rs.getString(index));
				}
			}
			rs.getStatement().close();
			return result.toString();
		} catch (SQLException e) {
			throw new BlockStoreException(e, explainQueryError);
		}
	}

	/**
	 * The two explain variants differ only in the prefix placed before the query.
	 */
	private String explainQueryPlan(String query) throws BlockStoreException {
		return doExplainQuery(strings[149], query);
	}

	private String explainQuery(String query) throws BlockStoreException {
		return doExplainQuery(strings[0], query);
	}

	/**
	 * Both explain statements run, but only the plan text is logged; the explainQuery result is
	 * discarded. Callers invoke this only when debug logging is on, so it adds no queries
	 * otherwise.
	 */
	private void printExplainQueryDebug(String query) throws BlockStoreException {
		String queryPlan = explainQueryPlan(query);
		explainQuery(query);
		logger.debug(strings[146] + query
				+ strings[147]);
		logger.debug(queryPlan);
		logger.debug("");
	}

	/**
	 * Removes the blocks gathered in deleteListTable in batches, using a per-point temp table for
	 * each batch. It returns the number of rows the batch statement changed in total and reports
	 * the block and byte totals to deletedBlocks only after every pass has succeeded.
	 */
	private long deleteBlocks(long pointId, InterruptChecker sec, MergeProgress prog)
			throws BlockStoreException, InterruptedException {
		if (sec != null)
			sec.checkInterrupt();
		if (prog != null)
			prog.startedDeleting();

		// For point 42 the name is the prefix followed by "42".
		// addBlocksInRangeAndListToDeleteList builds the same name, which works because that
		// method drops its table before this one runs.
		String backupPointBlockNumTable = strings[61] + pointId;
		PreparedStatement ps = null;
		PreparedStatement selectDeleteListCount = null;
		PreparedStatement selectDeleteList = null;
		PreparedStatement updateAllocationExtentPS = null;
		PreparedStatement deleteAllocationExtentPS = null;
		StopWatch timer = null;
		if (logger.isDebugEnabled()) {
			timer = new StopWatch();
		}

		ResultSet rs;
		long batchBytes;
		long deletedBlocks = 0;
		long deletedBytes = 0;
		long numTries = 0;
		try {
			// Created with the same three-column layout as the delete list so the batch query can
			// move rows between them.
			createDeleteListTempTable(backupPointBlockNumTable);
			try {
				String query = strings[42]
						+ backupPointBlockNumTable;
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(query);
				}
				selectDeleteListCount = connection.prepareStatement(query);

				// The batch query names the per-point table, deleteListTable and its three
				// columns, and ends with deleteBatchSize.
				query = strings[51] + backupPointBlockNumTable
						+ strings[63] + deleteListTable
						+ strings[41] + strings[44] + deleteListTable
						+ "" + blockNumberColumn
						+ strings[44] + deleteListTable + "" + blockSizeColumn
						+ strings[44] + deleteListTable + ""
						+ blockChecksumColumn + strings[64]
						+ deleteListTable + strings[47] + strings[66]
						+ strings[43] + strings[49] + deleteBatchSize;
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(query);
				}
				ps = connection.prepareStatement(query);

				query = strings[57] + backupPointBlockNumTable
						+ "";
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(query);
				}
				selectDeleteList = connection.prepareStatement(query);

				query = strings[46] + backupPointBlockNumTable
						+ "";
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(query);
				}
				deleteAllocationExtentPS = connection.prepareStatement(query);

				query = strings[60] + backupPointBlockNumTable
						+ strings[45] + strings[52] + backupPointBlockNumTable
						+ strings[53] + strings[50] + backupPointBlockNumTable
						+ strings[65] + "";
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(query);
				}
				updateAllocationExtentPS = connection.prepareStatement(query);

				batchBytes = 0;
				if (timer != null)
					timer.start();
				// Each pass runs the batch, reads the byte count, runs the two allocation-extent
				// statements, reports progress, runs the final statement and clears the batch
				// table. The loop ends on the first pass whose batch changes no rows.
				while (true) {
					if (sec != null)
						sec.checkInterrupt();
					numTries++;
					executePS(ps, strings[16]);
					// Zero ends the loop. The average logged is total time divided by passes, so
					// 2,000 ms over 4 passes logs 500; numTries is never zero here because it is
					// incremented before the batch runs.
					long rowsDeleted = ps.getUpdateCount();
					if (rowsDeleted == 0) {
						if (timer != null)
							timer.stop();
						if (logger.isDebugEnabled() && timer != null
								&& numTries != 0) {
							logger.debug(strings[55]
									+ timer.getTime() / numTries);
						}
						break;
					}
					deletedBlocks += rowsDeleted;

					rs = null;
					try {
						// The first column of the single row is this pass's byte total, added to
						// deletedBytes and reported with the row count to MergeProgress.
						rs = executeQueryPS(selectDeleteListCount,
								strings[59]);
						rs.next();
						batchBytes = rs.getLong(1);
					} finally {
						if (rs != null)
							rs.close();
						rs = null;
					}
					deletedBytes += batchBytes;
					if (logger.isDebugEnabled()) {
						logger.debug(strings[54] + batchBytes);
					}

					executeUpdatePS(deleteAllocationExtentPS,
							strings[56]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[58]
								+ rowsDeleted);
					}

					executeUpdatePS(updateAllocationExtentPS,
							strings[48]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[62]
								+ updateAllocationExtentPS
										.getUpdateCount());
					}

					if (prog != null)
						prog.deletedBlocks(rowsDeleted, batchBytes);

					executeUpdatePS(selectDeleteList, strings[17]);
					if (logger.isDebugEnabled()) {
						logger.debug(strings[13]
								+ selectDeleteList.getUpdateCount());
					}

					// Emptying the batch table here keeps each pass's statements from seeing rows
					// from the previous pass.
					truncateTempTable(backupPointBlockNumTable);
				}
			} finally {
				// Dropped before the statements are closed, on success and on failure, including
				// InterruptedException from checkInterrupt.
				dropTempTable(backupPointBlockNumTable);
				if (ps != null)
					ps.close();
				if (selectDeleteListCount != null)
					selectDeleteListCount.close();
				if (selectDeleteList != null)
					selectDeleteList.close();
				if (deleteAllocationExtentPS != null)
					deleteAllocationExtentPS.close();
				if (updateAllocationExtentPS != null)
					updateAllocationExtentPS.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteBlocksError);
		}

		// Reached only when every pass succeeded, so the base class never receives partial totals
		// from a failed run.
		deletedBlocks(deletedBlocks, deletedBytes);

		return deletedBlocks;
	}

	/**
	 * Generic batch loop. copyList, if given, is a temp table created here and dropped on exit; q3
	 * is required, while q2 and q4 may be null. Each pass runs q2, then q3, whose update count is
	 * added to the result and reported to MergeProgress. If that count is zero the total is
	 * returned; otherwise q4 runs and copyList is cleared before the next pass.
	 */
	private long addBlocksToDeleteList(String copyList, String q2, String q3,
			String q4, InterruptChecker sec, MergeProgress prog) throws SQLException,
			BlockStoreException, InterruptedException {
		if (sec != null)
			sec.checkInterrupt();

		PreparedStatement ps = null;
		PreparedStatement checksumPS = null;
		PreparedStatement diffPS = null;
		StopWatch timer = null;
		if (logger.isDebugEnabled()) {
			timer = new StopWatch();
		}

		long rowsUpdated;
		long numTries = 0;
		long numUpdated = 0;

		if (copyList != null) {
			createBlockNumTempTable(copyList);
		}
		try {
			if (logger.isDebugEnabled()) {
				printExplainQueryDebug(q3);
			}

			diffPS = connection.prepareStatement(q3);

			if (q2 != null) {
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(q2);
				}

				ps = connection.prepareStatement(q2);
			}

			if (q4 != null) {
				if (logger.isDebugEnabled()) {
					printExplainQueryDebug(q4);
				}

				checksumPS = connection.prepareStatement(q4);
			}

			if (timer != null)
				timer.start();
			while (true) {
				if (sec != null)
					sec.checkInterrupt();
				numTries++;

				if (ps != null) {
					executePS(ps, strings[14]);
				}

				executePS(diffPS, strings[16]);
				rowsUpdated = diffPS.getUpdateCount();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[18]
							+ rowsUpdated);
				}

				if (prog != null)
					prog.calculatedBlocks(rowsUpdated);

				numUpdated += rowsUpdated;

				// The loop stops on the first pass where q3 changes nothing, whatever q2 moved in
				// that pass.
				if (rowsUpdated == 0) {
					if (timer != null)
						timer.stop();
					if (logger.isDebugEnabled() && timer != null
							&& numTries != 0) {
						logger.debug(strings[15]
								+ timer.getTime() / numTries);
					}

					return numUpdated;
				} else {
					if (checksumPS != null) {
						executeUpdatePS(checksumPS,
								strings[17]);
						if (logger.isDebugEnabled()) {
							logger.debug(strings[13]
									+ checksumPS.getUpdateCount());
						}
					}

					if (copyList != null) {
						truncateTempTable(copyList);
					}
				}
			}
		} finally {
			if (copyList != null) {
				dropTempTable(copyList);
			}

			if (diffPS != null)
				diffPS.close();
			if (ps != null)
				ps.close();
			if (checksumPS != null)
				checksumPS.close();
		}
	}

	/**
	 * Builds the three statements for addBlocksToDeleteList. q2 moves a batch of up to
	 * deleteBatchSize rows from listToDiff into copyList; q3 uses startPointId, endPointId and
	 * copyList; q4 removes from listToDiff the rows matching copyList. For point 7 between 5 and
	 * 9, copyList is the prefix plus "7" and q3 carries 5 and 9.
	 */
	private long addBlocksInRangeAndListToDeleteList(long pointId,
			long startPointId, long endPointId, String listToDiff, InterruptChecker sec,
			MergeProgress prog) throws SQLException, BlockStoreException,
			InterruptedException {
		String copyList = strings[61]
				+ pointId;

		String q3 = strings[89]
				+ startPointId + strings[88] + endPointId
				+ strings[84] + strings[90]
				+ copyList + strings[92] + "";

		String q2 = strings[51] + copyList
				+ strings[87]
				+ strings[64] + listToDiff
				+ strings[92] + strings[49]
				+ deleteBatchSize;

		String q4 = strings[91] + listToDiff
				+ strings[86]
				+ strings[85] + copyList
				+ "";

		return addBlocksToDeleteList(copyList, q2, q3, q4, sec, prog);
	}

	/**
	 * Fills table with every block number allocated in oldStore's bitmap and not in newStore's,
	 * scanning only up to the smaller total block count. Blocks past a shrunk newer point are left
	 * to stage 2. Returns how many rows were inserted; bitmap read failures are reported as a
	 * failure to delete the point.
	 */
	private long buildUnAllocatedBlocksTempTable(long pointId, RecoveryPoint oldStore,
			RecoveryPoint newStore, String table, InterruptChecker sec) throws BlockStoreException,
			InterruptedException {
		if (sec != null) {
			sec.checkInterrupt();
		}

		long rowsInserted = 0;
		StopWatch totalWatch = null;
		StopWatch insertWatch = null;
		try {
			BlockBitmap oldStoreBitmap = AbstractBlockStore
					.readBlockBitmap(oldStore);

			BlockBitmap newStoreBitmap = AbstractBlockStore
					.readBlockBitmap(newStore);

			long curBlock = 0;
			// Only blocks present in both points are compared. For example, with old allocated
			// {0,1,2,5}, new allocated {1,5} and maxBlock 6, the scan inserts 0 and 2 and returns
			// 2.
			long maxBlock = Math.min(oldStore.getTotalBlockCount(),
					newStore.getTotalBlockCount());

			// Both watches are started and suspended at once so that resume and suspend can add up
			// scan time and insert time separately across iterations.
			if (logger.isDebugEnabled()) {
				totalWatch = new StopWatch();
				insertWatch = new StopWatch();
				totalWatch.start();
				totalWatch.suspend();
				insertWatch.start();
				insertWatch.suspend();
			}

			PreparedStatement insertBlockNumPS = null;
			try {
				insertBlockNumPS = connection.prepareStatement(strings[51] + table
						+ strings[102]);
			} catch (SQLException e) {
				throw new BlockStoreException(e, createTempStatementError);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(strings[104]);
			}

			while (curBlock < maxBlock) {
				if (sec != null) {
					sec.checkInterrupt();
				}

				if (logger.isDebugEnabled() && totalWatch != null) {
					totalWatch.resume();
				}
				// Skip to the next block allocated in the old store but not in the new one
				while (curBlock < maxBlock
						&& (!oldStoreBitmap.isAllocated(curBlock)
						|| newStoreBitmap.isAllocated(curBlock))) {
					// Skipping the blocks allocated in the new bitmap can land on a block
					// unallocated in the old one, so the outer condition is tested again until it
					// stops on a qualifying block or reaches maxBlock.
					while ((curBlock < maxBlock && !oldStoreBitmap
							.isAllocated(curBlock))) {
						curBlock++;
					}
					while ((curBlock < maxBlock && newStoreBitmap
							.isAllocated(curBlock))) {
						curBlock++;
					}
				}

				if (logger.isDebugEnabled() && totalWatch != null) {
					totalWatch.suspend();
				}

				// Without this check, a scan that ran to maxBlock would insert maxBlock itself.
				if (curBlock >= maxBlock) {
					break;
				}

				if (logger.isDebugEnabled() && insertWatch != null) {
					insertWatch.resume();
				}
				insertUnAllocatedBlockInTempTable(insertBlockNumPS,
						curBlock);
				if (logger.isDebugEnabled() && insertWatch != null) {
					insertWatch.suspend();
				}

				// Moving past the inserted block keeps the next scan from finding the same block
				// again.
				curBlock++;
				rowsInserted++;
			}
			try {
				insertBlockNumPS.close();
			} catch (SQLException e) {
				throw new BlockStoreException(e, insertTempTableError);
			}

			if (logger.isDebugEnabled() && totalWatch != null
					&& insertWatch != null) {
				logger.debug(strings[105]);
				logger.debug(strings[103]
						+ totalWatch.getTime());
				logger.debug(strings[101]
						+ insertWatch.getTime());
				logger.debug(strings[100]
						+ rowsInserted);
			}
		} catch (FsException ex) {
			throw new BlockStoreException(ex, deleteRecoveryPointError, pointId);
		} catch (IOException ex) {
			throw new BlockStoreException(ex, deleteRecoveryPointError, pointId);
		}

		return rowsInserted;
	}

	/**
	 * Stage 1 covers blocks the deleted point allocated but the newer point does not. It fills a
	 * per-point temp table with them and, only when there is at least one, passes it to
	 * addBlocksInRangeAndListToDeleteList. The temp table is dropped on every exit, and the count
	 * returned is the one addBlocksToDeleteList reports.
	 */
	private long deleteRecoveryPointStage1(long pointIdToDelete,
			long startPointId, long endPointId, RecoveryPoint oldStore,
			RecoveryPoint newStore, InterruptChecker sec, MergeProgress prog) throws BlockStoreException,
			InterruptedException {
		long diffBlockCount = 0;
		if (sec != null) {
			sec.checkInterrupt();
		}
		if (prog != null) {
			prog.startedCalculatingUnallocated();
		}

		ExtentTree unallocatedBlocksExtentTree = new ExtentTree(0, oldStore
				.getTotalBlockCount());

		String listToDiff = strings[145]
				+ pointIdToDelete;

		createBlockNumTempTable(listToDiff);

		try {
			long unAllocatedCount = buildUnAllocatedBlocksTempTable(
					pointIdToDelete, oldStore, newStore, listToDiff, sec);

			if (unAllocatedCount > 0) {
				try {
					diffBlockCount = addBlocksInRangeAndListToDeleteList(
							pointIdToDelete, startPointId, endPointId,
							listToDiff, sec, prog);
				} catch (SQLException e) {
					throw new BlockStoreException(e, findUnallocatedBlocksError);
				}
			}
		} finally {
			dropTempTable(listToDiff);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(strings[144]);
		}

		return diffBlockCount;
	}

	/**
	 * Stage 2 runs only when the newer point has fewer blocks than the deleted one. numStartBlocks
	 * is the deleted point's count and numEndBlocks the newer point's, as deleteRecoveryPoint
	 * passes them. With 1,000 and 800, one statement ending in 800 runs and its update count is
	 * returned; otherwise 0 is returned without touching the database.
	 */
	private long deleteRecoveryPointStage2(long pointId, long startPointId,
			long endPointId, long numStartBlocks, long numEndBlocks,
			InterruptChecker sec, MergeProgress prog) throws BlockStoreException,
			InterruptedException {
		long rowsUpdated = 0;
		if (sec != null) {
			sec.checkInterrupt();
		}
		if (prog != null) {
			prog.startedCalculatingResized();
		}
		if (numEndBlocks < numStartBlocks) {
			String q3 = strings[89]
					+ startPointId + strings[88] + endPointId
					+ strings[96] + numEndBlocks;

			try {
				PreparedStatement ps = null;
				try {

					if (logger.isDebugEnabled()) {
						printExplainQueryDebug(q3);
					}

					ps = connection.prepareStatement(q3);

					executePS(ps, strings[95]);

					rowsUpdated = ps.getUpdateCount();
					if (logger.isDebugEnabled()) {
						logger.debug(strings[93]
								+ rowsUpdated);
					}

					if (prog != null)
						prog.calculatedBlocks(rowsUpdated);

				} finally {
					if (ps != null)
						ps.close();
				}

				if (logger.isDebugEnabled()) {
					logger.debug(strings[94]);
				}

			} catch (SQLException e) {
				throw new BlockStoreException(e, findPastEndBlocksError);
			}
		}

		return rowsUpdated;
	}

	/**
	 * Stage 3 fills a per-point temp table with one statement that names endPointId, then uses it
	 * as the list for addBlocksInRangeAndListToDeleteList. The count from the first statement is
	 * only logged; the value returned is the one from the batch loop. The temp table is dropped
	 * after that loop finishes or fails.
	 */
	private long deleteRecoveryPointStage3(long pointId, long startPointId,
			long endPointId, InterruptChecker sec, MergeProgress prog) throws BlockStoreException,
			InterruptedException {
		if (sec != null) {
			sec.checkInterrupt();
		}
		if (prog != null) {
			prog.startedCalculatingOverwritten();
		}

		// Get blocks in deleteRPS that are overwritten in endRPS
		long rowsUpdated;
		PreparedStatement ps = null;

		String tempBlockNumTable = strings[135]
				+ pointId;
		rowsUpdated = 0;

		try {
			createBlockNumTempTable(tempBlockNumTable);

			String query = strings[51]
					+ tempBlockNumTable + strings[134]
					+ endPointId;
			if (logger.isDebugEnabled()) {
				printExplainQueryDebug(query);
			}

			ps = connection.prepareStatement(query);
			try {
				executePS(ps, strings[136]);

				rowsUpdated = ps.getUpdateCount();

				if (logger.isDebugEnabled()) {
					logger.debug(strings[133]
							+ rowsUpdated + strings[132]);
				}
			} finally {
				ps.close();
			}

			return addBlocksInRangeAndListToDeleteList(pointId, startPointId,
					endPointId, tempBlockNumTable, sec, prog);
		} catch (SQLException e) {
			throw new BlockStoreException(e, findOverwrittenBlocksError);
		} finally {
			dropTempTable(tempBlockNumTable);
		}

	}

	/**
	 * Binds the point id as the single parameter; an id with no row is not treated as an error
	 * here.
	 */
	private synchronized void removeRecoveryPointFromRPS(long pointId)
			throws BlockStoreException {
		try (PreparedStatement ps = connection
					.prepareStatement(strings[5])) {
			ps.setLong(1, pointId);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, removeRecoveryPointError, pointId);
		}
	}

	/**
	 * Same single-parameter pattern as removeRecoveryPointFromRPS, run right after it in
	 * deleteRecoveryPoint and inside the same transaction.
	 */
	private synchronized void removeAllocationExtents(long pointId)
			throws BlockStoreException {
		try (PreparedStatement ps = connection
					.prepareStatement(strings[139])) {
			ps.setLong(1, pointId);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteAllocationExtentsError, pointId);
		}
	}

	/**
	 * Rejects negative ids before taking any lock. It then holds this point's write lock for the
	 * whole run and opens a transaction that is committed only when every step, through removing
	 * the allocation extents, has returned normally.
	 */
	@Override
	public void deleteRecoveryPoint(long pointId, Cipher c, InterruptChecker sec, MergeProgress prog)
			throws BlockStoreException, InterruptedException {
		if (pointId < 0)
			throw new IllegalArgumentException(strings[124]);
		if (sec != null)
			sec.checkInterrupt();

		long startBlockCount = 0;
		long endBlockCount = 0;

		RecoveryPoint oldStore = null;
		RecoveryPoint newStore = null;
		StopWatch sw_total = new StopWatch();
		sw_total.start();

		if (logger.isDebugEnabled()) {
			logger.debug(strings[126]
					+ getPageCount()
					+ strings[130] + getPageCacheSize()
					+ strings[116] + getPageSize()
					+ strings[118]
					+ getFreeListCount() + "");
		}

		Lock lock = getRecoveryPointRWLock(pointId).writeLock();
		lock.lock();
		try {
			beginTransaction();
			// Set true only after the last step succeeds, so any exception, including
			// InterruptedException, leaves it false and leads to a rollback in the finally block.
			boolean transactionCommitted = false;

			if (prog != null) {
				prog.startedMerge();
				// Both counts start at the current free-list value; the after value is replaced
				// when the merge finishes.
				prog.setFreePagesBefore(getFreeListCount());
				prog.setFreePagesAfter(getFreeListCount());
			}

			try {
				long newestRpId = getNewestRecoveryPointID();
				// The newest point cannot be deleted, and ids above it, or any id when the newest
				// id is negative, are rejected as invalid; both cases throw inside the transaction
				// and roll it back.
				if (pointId == newestRpId) {
					throw new BlockStoreException(
							deleteNewestPointError);
				} else if (pointId > newestRpId || newestRpId < 0) {
					throw new BlockStoreException(invalidPointIdError,
							pointId);
				}

				long startPointId;
				long endPointId;
				startPointId = getOlderRecoveryPointID(pointId);
				endPointId = getNewerRecoveryPointID(pointId);

				if (logger.isDebugEnabled()) {
					logger.debug(strings[129]
							+ pointId + strings[117] + startPointId
							+ strings[114] + endPointId
							+ "");
				}
				// The shared delete list is created before any stage runs and dropped in the inner
				// finally, so all three stages and deleteBlocks see it.
				createDeleteListTempTable(deleteListTable);
				long numBlocks = 0;
				try {
					// Both points stay open only for stage 1, which needs their bitmaps; they are
					// closed in nested finally blocks before stage 2, and their block counts are
					// kept for stage 2.
					oldStore = openRecoveryPoint(pointId, c);
					try {
						newStore = openRecoveryPoint(endPointId, c);
						try {
							startBlockCount = oldStore.getTotalBlockCount();
							endBlockCount = newStore.getTotalBlockCount();

							numBlocks += deleteRecoveryPointStage1(
									pointId, startPointId, endPointId,
									oldStore, newStore, sec, prog);
						} finally {
							if (newStore != null)
								newStore.close();
							newStore = null;
						}
					} finally {
						if (oldStore != null)
							oldStore.close();
						oldStore = null;
					}

					numBlocks += deleteRecoveryPointStage2(pointId,
							startPointId, endPointId, startBlockCount,
							endBlockCount, sec, prog);

					numBlocks += deleteRecoveryPointStage3(pointId,
							startPointId, endPointId, sec, prog);

					if (logger.isDebugEnabled()) {
						logger.debug(strings[113]
								+ numBlocks);
					}

					// The stage counts are summed only for the debug line above; numBlocks is then
					// replaced by the number of rows deleteBlocks actually changed.
					numBlocks = deleteBlocks(pointId, sec, prog);

					if (logger.isDebugEnabled()) {
						logger.debug(strings[121]
								+ numBlocks);
					}
				} finally {
					dropTempTable(deleteListTable);
				}

				// The point's row and its allocation extents are removed only after the delete
				// list has been processed and dropped.
				removeRecoveryPointFromRPS(pointId);

				removeAllocationExtents(pointId);

				sw_total.stop();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[120]
							+ pointId
							+ strings[123]
							+ (sw_total.getTime() / 1000)
							+ strings[115]
							+ strings[122] + numBlocks
							+ strings[127]);
					logger.debug(strings[126]
							+ getPageCount()
							+ strings[116] + getPageSize()
							+ strings[118] + getFreeListCount()
							+ "");
				}

				transactionCommitted = true;
			} finally {
				if (transactionCommitted) {
					if (logger.isDebugEnabled()) {
						logger.debug(strings[112]);
					}
					commitChanges();
					if (logger.isDebugEnabled()) {
						logger.debug(strings[119]);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(strings[128]);
					}
					try {
						// A rollback failure is logged and swallowed so the exception that caused
						// the rollback is the one that leaves this method.
						rollbackChanges();
					} catch (BlockStoreException ex) {
						i18nLogger.error(ex, rollbackError);
					}
					if (logger.isDebugEnabled()) {
						logger.debug(strings[125]);
					}
				}

				// The progress callback runs on both commit and rollback and receives the outcome;
				// the free-list count is read after the commit or rollback.
				if (prog != null) {
					prog.finishedMerge(transactionCommitted);
					prog.setFreePagesAfter(getFreeListCount());
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The anonymous class's field initializers run when it is constructed, so the statement is
	 * created and the query executed right here; an SQLException from them is caught below and
	 * reported with strings[99]. Each continueVacuum call advances one row and returns false when
	 * rows run out; the caller must call close to release the statement.
	 */
	@Override
	public VacuumOperation startVacuum(int vacuumPageCount) throws BlockStoreException {
		if (vacuumPageCount <= 0) {
			throw new IllegalArgumentException(strings[98]);
		}
		try {
			return new VacuumOperation() {
				Statement s = SqliteBlockStore.this.connection.createStatement();
				ResultSet r = s
						.executeQuery(""
								+ vacuumPageCount + "");

				@Override
				public boolean continueVacuum() throws BlockStoreException {
					try {
						return r.next();
					} catch (SQLException e) {
						throw new BlockStoreException(e, "");
					}
				}

				@Override
				public void close() throws BlockStoreException {
					try {
						s.close();
					} catch (SQLException e) {
						throw new BlockStoreException(e, "");
					}
				}
			};

		} catch (SQLException e) {
			e.printStackTrace();
			throw new BlockStoreException(e, strings[99]);
		}
	}

	/**
	 * The statement and result set are handed to BlockSumsReader open; they are not closed here.
	 */
	@Override
	protected BlockSumsReader readAllBlockSums(long pointId) throws BlockStoreException {
		try {
			PreparedStatement ps = connection
					.prepareStatement(strings[148]);
			ps.setLong(1, pointId);
			ResultSet rs = ps.executeQuery();
			return new BlockSumsReader(pointId, ps, rs);
		} catch (SQLException e) {
			throw new BlockStoreException(e, readBlockSumsError, pointId);
		}
	}

	/**
	 * Returns the open result set alone; its statement can only be reached through
	 * rs.getStatement(), so closing it is left to the caller.
	 */
	@Override
	@Deprecated
	protected ResultSet oldReadAllBlockSums(long pointId) throws BlockStoreException {
		try {
			PreparedStatement ps = connection
					.prepareStatement(strings[148]);
			ps.setLong(1, pointId);
			ResultSet rs = ps.executeQuery();
			return rs;
		} catch (SQLException e) {
			throw new BlockStoreException(e, readBlockSumsError, pointId);
		}
	}

	/**
	 * Uses the same SQL as readAllocationExtentSql and, like readAllBlockSums, passes the open
	 * statement and result set to the reader; failures are reported with readBlockSumsError and
	 * the point id.
	 */
	@Override
	protected AllocationExtentsReader readAllocationExtents(long pointId)
			throws BlockStoreException {
		try {
			PreparedStatement ps = connection
					.prepareStatement(strings[8]);
			ps.setLong(1, pointId);
			ResultSet rs = ps.executeQuery();
			return new AllocationExtentsReader(pointId, ps, rs);
		} catch (SQLException e) {
			throw new BlockStoreException(e, readBlockSumsError, pointId);
		}
	}
}
