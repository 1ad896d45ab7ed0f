/*
 * Immutable URL, user name and password that DatabaseConnection passes to DriverManager when it
 * opens its connection.
 */
package com.dalralin.backup.server.db;

public class DatabaseConnectionInfo {
	private final String url;

	private final String username;

	private final String password;

	public DatabaseConnectionInfo(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
