/*
 * Turns an instance spec into MariaDB JDBC connection details, with a URL that names no database.
 */
package com.dalralin.backup.server.db;

public class DatabaseConnectionInfoFactory {
	public static DatabaseConnectionInfo getDatabaseConnectionInfo(DatabaseInstanceSpec spec) {
		return new DatabaseConnectionInfo("jdbc:mariadb://" + spec.getHostname() + ":" + spec.getPortNumber() + "/", spec.getUsername(), spec.getPassword());
	}
}
