/*
 * Fills in the table count and on-disk size of one schema in the given DatabaseDiscovery, which
 * getDatabaseDiscovery then returns. When detailed is false, run returns at once and leaves the
 * discovery as it was. Any SQL failure becomes a WorkerException that names the schema.
 */
package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class DatabaseDiscoveryWorker {
	@I18NMessage("Could not discover the database {0}: {1}")
	public static final String DATABASE_DISCOVERY_FAILED = "DatabaseDiscoveryWorker.database-discovery-failed";

	private final DatabaseConnection connection;

	private final DatabaseDiscovery database;

	private final boolean detailed;

	public DatabaseDiscoveryWorker(TaskExecutionContext ctx, DatabaseConnection connection, DatabaseDiscovery database, boolean detailed) {
		this.connection = connection;
		this.database = database;
		this.detailed = detailed;
	}

	public void run() throws WorkerException {
		if (!detailed) {
			return;
		}
		// Each table's size is its data length plus its index length. COALESCE turns the NULL that
		// SUM gives for a schema with no tables into 0, so an empty schema reports 0 tables and 0
		// bytes.
		try (PreparedStatement st = connection.getConnection().prepareStatement("SELECT COUNT(*), COALESCE(SUM(DATA_LENGTH + INDEX_LENGTH), 0) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?")) {
			st.setString(1, database.getName());
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				database.setTableCount(rs.getInt(1));
				database.setSizeBytes(rs.getLong(2));
			}
		} catch (SQLException e) {
			throw new WorkerException(e, DATABASE_DISCOVERY_FAILED, database.getName(), e.getMessage());
		}
	}

	public DatabaseDiscovery getDatabaseDiscovery() {
		return database;
	}
}
