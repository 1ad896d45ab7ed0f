/*
 * Discovery result for a database instance. The connection used, the data and install directories,
 * the version and the databases found are fixed at construction. Port, credentials and alternate
 * directories are set afterwards through setters.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;

import java.util.List;

public class InstanceDiscovery {
	private final DatabaseConnection connection;

	private final String dataDir;

	private final String installDir;

	private final String version;

	/**
	 * Stored as passed, so later changes to the caller's list show through getDatabases.
	 */
	private final List<DatabaseDiscovery> databases;

	/**
	 * These five fields have setters but no getters, so nothing outside this class reads them
	 * back.
	 */
	private Integer portNumber;

	private String username;

	private String password;

	private String alternateDataDir;

	private String alternateInstallDir;

	public InstanceDiscovery(DatabaseConnection connection, String dataDir, String installDir, String version, List<DatabaseDiscovery> databases) {
		this.connection = connection;
		this.dataDir = dataDir;
		this.installDir = installDir;
		this.version = version;
		this.databases = databases;
	}

	public DatabaseConnection getConnection() {
		return connection;
	}

	public String getDataDir() {
		return dataDir;
	}

	public String getInstallDir() {
		return installDir;
	}

	public String getVersion() {
		return version;
	}

	public List<DatabaseDiscovery> getDatabases() {
		return databases;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAlternateDataDir(String alternateDataDir) {
		this.alternateDataDir = alternateDataDir;
	}

	public void setAlternateInstallDir(String alternateInstallDir) {
		this.alternateInstallDir = alternateInstallDir;
	}
}
