/*
 * Tracks how one device fared in a backup run. The device's unique ID and last path are copied
 * when the object is built. startedDevice sets the state to RUNNING, and finishedDevice sets it to
 * SUCCESS or ERROR. Each of them records the wall-clock time in milliseconds.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import java.io.Serializable;

public class DataProtectionPolicyDeviceStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uniqueID;

	private String devicePath;

	/**
	 * Null until startedDevice or setState is called.
	 */
	private DataProtectionPolicyDeviceState state;

	private RecoveryPointMembership.BackupType backupType;

	/**
	 * A Long that stays null until a backup request reports the device's allocated block count.
	 */
	private Long totalBlocks;

	/**
	 * Only these two counters are guarded by the object lock. addTransferred updates both in one
	 * locked step, while state and times are read and written without it.
	 */
	private long blocksTransferred;

	private long bytesTransferred;

	private long startedOn;

	private long finishedOn;

	public DataProtectionPolicyDeviceStats(Device device) {
		this.uniqueID = device.getUniqueID();
		this.devicePath = device.getLastDevicePath();
	}

	public DataProtectionPolicyDeviceState getState() {
		return state;
	}

	public void setState(DataProtectionPolicyDeviceState state) {
		this.state = state;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}

	public void setTotalBlocks(Long totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	public synchronized void addTransferred(long blocks, long bytes) {
		blocksTransferred += blocks;
		bytesTransferred += bytes;
	}

	public synchronized long getBlocksTransferred() {
		return blocksTransferred;
	}

	public void startedDevice() {
		startedOn = System.currentTimeMillis();
		state = DataProtectionPolicyDeviceState.RUNNING;
	}

	public void finishedDevice(boolean success) {
		finishedOn = System.currentTimeMillis();
		state = success ? DataProtectionPolicyDeviceState.SUCCESS : DataProtectionPolicyDeviceState.ERROR;
	}

}
