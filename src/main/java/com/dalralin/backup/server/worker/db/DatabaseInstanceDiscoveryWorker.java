/*
 * Describes the database server behind a connection. run reads its data directory, base directory
 * and version, then lists every schema except the two excluded ones. It bundles these with the
 * connection into an InstanceDiscovery. Each schema starts as a DatabaseDiscovery that carries
 * only its name, for a later per-schema pass to fill. getInstanceDiscovery returns null until run
 * succeeds.
 */
package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class DatabaseInstanceDiscoveryWorker {
	@I18NMessage("Could not discover the MySQL instance: {0}")
	public static final String INSTANCE_DISCOVERY_FAILED = "DatabaseInstanceDiscoveryWorker.instance-discovery-failed";

	private final DatabaseConnection connection;

	private InstanceDiscovery instanceDiscovery;

	public DatabaseInstanceDiscoveryWorker(TaskExecutionContext ctx, DatabaseConnection connection) {
		this.connection = connection;
	}

	public void run() throws WorkerException {
		try {
			Connection c = connection.getConnection();
			String dataDir;
			String installDir;
			String version;
			// A one-row query of server variables. The columns are read by position, so their
			// order in the SQL must match the getString indexes below.
			try (PreparedStatement st = c.prepareStatement("SELECT @@datadir, @@basedir, @@version"); ResultSet rs = st.executeQuery()) {
				rs.next();
				dataDir = rs.getString(1);
				installDir = rs.getString(2);
				version = rs.getString(3);
			}
			// the two virtual schemas hold no files to back up
			List<DatabaseDiscovery> databases = new ArrayList<DatabaseDiscovery>();
			try (PreparedStatement st = c.prepareStatement("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME NOT IN (?, ?)")) {
				st.setString(1, "information_schema");
				st.setString(2, "performance_schema");
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						databases.add(new DatabaseDiscovery(rs.getString(1)));
					}
				}
			}
			// The result is built only after both queries succeed, so an SQLException never leaves
			// a half-filled instance in the field.
			instanceDiscovery = new InstanceDiscovery(connection, dataDir, installDir, version, databases);
		} catch (SQLException e) {
			throw new WorkerException(e, INSTANCE_DISCOVERY_FAILED, e.getMessage());
		}
	}

	public InstanceDiscovery getInstanceDiscovery() {
		return instanceDiscovery;
	}
}
