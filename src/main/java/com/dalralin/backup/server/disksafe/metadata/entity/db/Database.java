/*
 * Serializable record of one database: its name, table count and size in bytes. The link to its
 * instance is set after construction, through setDatabaseInstance.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

public class Database implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private Integer tableCount;

	private Long sizeBytes;

	private DatabaseInstance databaseInstance;

	public Database(String name, Integer tableCount, Long sizeBytes) {
		this.name = name;
		this.tableCount = tableCount;
		this.sizeBytes = sizeBytes;
	}

	public void setDatabaseInstance(DatabaseInstance databaseInstance) {
		this.databaseInstance = databaseInstance;
	}
}
