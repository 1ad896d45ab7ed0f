/*
 * Each call wraps the info in a new DatabaseConnection that has not connected yet.
 */
package com.dalralin.backup.server.db;

public class DatabaseConnectionFactory {
	public static DatabaseConnection getDatabaseConnection(DatabaseConnectionInfo info) {
		return new DatabaseConnection(info);
	}
}
