/*
 * Ties the stats of one run to its context's id, copied at construction. That id is null if the
 * context had not been stored yet. Devices are kept by unique ID in the order they were added,
 * because the map is a LinkedHashMap.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// What one run of a backup task did, device by device.
public class DataProtectionPolicyStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long taskExecutionId;

	private Long recoveryPointID;

	private Long createdOnTimestamp;

	private List<String> defaultPathsExcluded;

	private Map<String, DataProtectionPolicyDeviceStats> devices = new LinkedHashMap<String, DataProtectionPolicyDeviceStats>();

	public DataProtectionPolicyStats(TaskExecutionContext ctx) {
		this.taskExecutionId = ctx.getId();
	}

	/**
	 * Adding a device whose unique ID is already present replaces the earlier stats in place,
	 * keeping its position. The returned object is the new, empty one.
	 */
	public DataProtectionPolicyDeviceStats addDevice(Device device) {
		DataProtectionPolicyDeviceStats stats = new DataProtectionPolicyDeviceStats(device);
		devices.put(device.getUniqueID(), stats);
		return stats;
	}

	/**
	 * Returns null for an ID that addDevice never received.
	 */
	public DataProtectionPolicyDeviceStats getStatsForDevice(String uniqueID) {
		return devices.get(uniqueID);
	}

	public void setDefaultPathsExcluded(List<String> defaultPathsExcluded) {
		this.defaultPathsExcluded = defaultPathsExcluded;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public void setCreatedOnTimestamp(Long createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}
}
