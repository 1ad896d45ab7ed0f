// Stand-in for the product's native SQLite binding (r1db): sqlite-jdbc loads SQLite and sets the soft heap limit; it has no sqlite3_status, so sqlite3_status_current cannot report and returns -1.
package com.dalralin.r1db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.sqlite.SQLiteJDBCLoader;

public class CAPI {
	public static void loadNativeDB() throws Exception {
		SQLiteJDBCLoader.initialize();
	}

	// The limit is process-wide in SQLite, so it outlives this connection; a PRAGMA takes no bound parameter.
	public static void sqlite3_soft_heap_limit(int limit) throws SQLException {
		Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		try {
			connection.createStatement().execute("PRAGMA soft_heap_limit = " + limit);
		} finally {
			connection.close();
		}
	}

	public static long sqlite3_status_current(int op) {
		return -1;
	}
}
