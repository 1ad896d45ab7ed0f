/*
 * Holds a fixed snapshot of one recovery point, made of its disk safe pointer, id and state, for
 * the event messages.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

// What listeners are told about a recovery point of a disk safe.
public class RecoveryPointInfo {
	private final DiskSafePointer diskSafePointer;

	private final Long recoveryPointId;

	private final RecoveryPoint.RecoveryPointState state;

	/**
	 * The dsmd argument is not read. The id and state are copied once, so later changes to
	 * recoveryPoint don't show here.
	 */
	public RecoveryPointInfo(DiskSafePointer diskSafePointer, DiskSafeMetaData dsmd, RecoveryPoint recoveryPoint) {
		this.diskSafePointer = diskSafePointer;
		this.recoveryPointId = recoveryPoint.getId();
		this.state = recoveryPoint.getState();
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public Long getRecoveryPointId() {
		return recoveryPointId;
	}

	public RecoveryPoint.RecoveryPointState getState() {
		return state;
	}
}
