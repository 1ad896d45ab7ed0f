/*
 * The per-device states of a backup run. DataProtectionPolicyDeviceStats sets RUNNING, SUCCESS and
 * ERROR itself.
 */
package com.dalralin.backup.server.task;

public enum DataProtectionPolicyDeviceState {
	TODO, RUNNING, SUCCESS, ERROR, DISABLED_IN_DISK_SAFE, NOT_MOUNTED, EXPECTED_AND_NOT_FOUND
}
