/*
 * A serializable holder for a volume's name, its soft and hard quotas, its quota type and the
 * paths of its disk safes. The constructor sets every field, and no method changes them
 * afterwards. The path list is kept as the caller passed it.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;
import java.util.List;

public class Volume implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private Double softQuota;

	private Double hardQuota;

	/**
	 * Written out in full because this class shares the simple name Volume with the entity class
	 * that declares the enum.
	 */
	private com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType volumeQuotaType;

	private List<String> diskSafePaths;

	public Volume(String name, Double softQuota, Double hardQuota, com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType volumeQuotaType, List<String> diskSafePaths) {
		this.name = name;
		this.softQuota = softQuota;
		this.hardQuota = hardQuota;
		this.volumeQuotaType = volumeQuotaType;
		this.diskSafePaths = diskSafePaths;
	}

	public String getName() {
		return name;
	}

	public Double getSoftQuota() {
		return softQuota;
	}

	public Double getHardQuota() {
		return hardQuota;
	}

	public com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType getVolumeQuotaType() {
		return volumeQuotaType;
	}

	public List<String> getDiskSafePaths() {
		return diskSafePaths;
	}
}
