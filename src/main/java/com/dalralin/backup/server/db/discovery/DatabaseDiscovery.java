/*
 * Discovery result for one database: the name is fixed at construction, while the table count and
 * size in bytes are set later and stay null until then.
 */
package com.dalralin.backup.server.db.discovery;

public class DatabaseDiscovery {
	private final String name;

	private Integer tableCount;

	private Long sizeBytes;

	public DatabaseDiscovery(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Integer getTableCount() {
		return tableCount;
	}

	public void setTableCount(Integer tableCount) {
		this.tableCount = tableCount;
	}

	public Long getSizeBytes() {
		return sizeBytes;
	}

	public void setSizeBytes(Long sizeBytes) {
		this.sizeBytes = sizeBytes;
	}
}
