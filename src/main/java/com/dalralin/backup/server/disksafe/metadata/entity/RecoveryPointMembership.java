/*
 * Records one device's part in a recovery point: how the device was backed up, its size, path and
 * disk details, and its progress. The state starts at ADDING and is later set to COMPLETE or
 * FAILED.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

import java.io.Serializable;
import java.util.List;

public class RecoveryPointMembership implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum BackupType {
		PARTITION_TABLE, SEED, CHECKSUM, CHANGE_TRACKING
	}

	public enum MemberState {
		ADDING, COMPLETE, FAILED
	}

	private String uniqueID;

	private Device.DeviceType deviceType;

	private Device.ContentType contentType;

	private Long deviceSize;

	private String devicePath;

	private DiskInfo diskInfo;

	private FileSystemProperties fileSystemProperties;

	private BackupType backupType;

	/**
	 * Null for members added through startAddPartitionTableMember.
	 */
	private List<DatabaseInstance> databaseInstances;

	private MemberState state = MemberState.ADDING;

	/**
	 * Null until the member is finished. getLastSessionKey reads this key from COMPLETE members of
	 * earlier points.
	 */
	private byte[] sessionKey;

	public RecoveryPointMembership(String uniqueID, Device.DeviceType deviceType, Device.ContentType contentType, Long deviceSize, String devicePath, DiskInfo diskInfo, FileSystemProperties fileSystemProperties, BackupType backupType, List<DatabaseInstance> databaseInstances) {
		this.uniqueID = uniqueID;
		this.deviceType = deviceType;
		this.contentType = contentType;
		this.deviceSize = deviceSize;
		this.devicePath = devicePath;
		this.diskInfo = diskInfo;
		this.fileSystemProperties = fileSystemProperties;
		this.backupType = backupType;
		this.databaseInstances = databaseInstances;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public BackupType getBackupType() {
		return backupType;
	}

	public MemberState getState() {
		return state;
	}

	public void setState(MemberState state) {
		this.state = state;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}
}
