/*
 * Only the recovery point limit is set at construction, and it may be null. The other settings
 * start at defaults: known disk safes excluded, forced MD5 off, skipping all VSS writers off, and
 * empty lists. They have getters only, and the lists are returned live for callers to fill.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.facade.FileExclusion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The policy a disk safe's backup task runs with.
public class DataProtectionPolicySpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<DatabaseInstanceSpec> databaseInstances = new ArrayList<DatabaseInstanceSpec>();

	private Boolean excludeKnownDiskSafes = true;

	private Integer recoveryPointLimit;

	private Boolean forceMD5 = false;

	private Boolean skipAllVSSWriters = false;

	private List<String> fileAndFolderExcludes = new ArrayList<String>();

	private List<FileExclusion> advancedExcludes = new ArrayList<FileExclusion>();

	public DataProtectionPolicySpec(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}

	public List<DatabaseInstanceSpec> getDatabaseInstances() {
		return databaseInstances;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	public List<String> getFileAndFolderExcludes() {
		return fileAndFolderExcludes;
	}

	public List<FileExclusion> getAdvancedExcludes() {
		return advancedExcludes;
	}
}
