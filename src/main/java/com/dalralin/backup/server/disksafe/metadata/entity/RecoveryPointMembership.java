package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

public class RecoveryPointMembership implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum BackupType {
		PARTITION_TABLE, SEED, CHECKSUM, CHANGE_TRACKING
	}

	public enum MemberState {
		ADDING, COMPLETE, FAILED
	}

	private String uniqueID;

	private BackupType backupType;

	private MemberState state = MemberState.ADDING;

	private byte[] sessionKey;

	public RecoveryPointMembership(String uniqueID, BackupType backupType) {
		this.uniqueID = uniqueID;
		this.backupType = backupType;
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
