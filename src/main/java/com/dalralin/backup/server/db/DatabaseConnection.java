/*
 * A lazily opened JDBC connection for one DatabaseConnectionInfo, opened through DriverManager on
 * the first getConnection and reused until close.
 */
package com.dalralin.backup.server.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// Opens its JDBC connection on first use, and again after close().
public class DatabaseConnection {
	private final DatabaseConnectionInfo info;

	private Connection connection;

	DatabaseConnection(DatabaseConnectionInfo info) {
		this.info = info;
	}

	public Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(info.getUrl(), info.getUsername(), info.getPassword());
		}
		return connection;
	}

	public boolean connected() {
		return connection != null;
	}

	public void close() throws SQLException {
		try {
			// The finally clears the field even if closing throws, so the next getConnection opens
			// a fresh connection.
			connection.close();
		} finally {
			connection = null;
		}
	}
}
