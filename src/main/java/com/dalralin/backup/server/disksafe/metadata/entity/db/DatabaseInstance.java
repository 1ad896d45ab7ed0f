/*
 * Serializable record of one database server instance: its data and install directories and
 * version. Its database list is set after construction.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.List;

public class DatabaseInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataDir;

	private String installDir;

	private String version;

	private List<Database> databases;

	public DatabaseInstance(String dataDir, String installDir, String version) {
		this.dataDir = dataDir;
		this.installDir = installDir;
		this.version = version;
	}

	public void setDatabases(List<Database> databases) {
		this.databases = databases;
	}
}
