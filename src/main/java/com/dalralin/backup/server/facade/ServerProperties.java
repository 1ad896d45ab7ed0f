package com.dalralin.backup.server.facade;

// The server's quotas: the percentage of free space to keep on the disks the server writes to.
public class ServerProperties {
	private Integer hardQuota;

	private Integer softQuota;

	public ServerProperties(Integer hardQuota, Integer softQuota) {
		this.hardQuota = hardQuota;
		this.softQuota = softQuota;
	}

	public Integer getHardQuota() {
		return hardQuota;
	}

	public void setHardQuota(Integer hardQuota) {
		this.hardQuota = hardQuota;
	}

	public Integer getSoftQuota() {
		return softQuota;
	}

	public void setSoftQuota(Integer softQuota) {
		this.softQuota = softQuota;
	}
}
