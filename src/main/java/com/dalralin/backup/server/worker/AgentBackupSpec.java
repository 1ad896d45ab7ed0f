/*
 * A mutable set of settings for backing up one device, filled in through setters. The request
 * worker reads the device ID, seed, forced-MD5 flag and last session key. The block worker reads
 * the device ID. There are no checks or defaults, so every reference field starts as null. The
 * boxed Booleans stay null until their setters are called. The only primitive field, encryptNet,
 * starts false.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.CompressionLevel;
import com.dalralin.backup.server.disksafe.metadata.entity.CompressionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.util.List;

public class AgentBackupSpec {
	/**
	 * The pointer and the path are set separately, and nothing here checks that they name the same
	 * disk safe.
	 */
	private DiskSafePointer diskSafePointer;

	private String diskSafePath;

	private CompressionLevel compressionLevel;

	private CompressionType compressionType;

	private EncryptionType encryptionType;

	/**
	 * A Long that stays null until setRecoveryPointID is called.
	 */
	private Long recoveryPointID;

	/**
	 * Must be set before AgentBackupRequestWorker runs, because it unboxes this value into the
	 * request.
	 */
	private Boolean seed;

	/**
	 * The array is stored and returned by reference, not copied. Null means no previous session
	 * key, and then the request is sent without one.
	 */
	private byte[] lastSessionKey;

	/**
	 * A primitive, so it defaults to false when never set, unlike the Boolean flags around it.
	 */
	private boolean encryptNet;

	/**
	 * Unboxed by AgentBackupRequestWorker, so a null value fails that request before it is sent.
	 */
	private Boolean forceMD5;

	private Boolean skipAllVSSWriters;

	private Boolean excludeKnownDiskSafes;

	/**
	 * The list is kept as the caller passed it, so changes to it afterwards show through this
	 * spec.
	 */
	private List<FileExclusion> exclusions;

	/**
	 * Names the device in the backup request, in the block request, and in the workers' error
	 * messages.
	 */
	private String deviceID;

	private String lastDevicePath;

	/**
	 * Kept as a Long, so an unknown size stays null rather than 0.
	 */
	private Long lastDeviceSize;

	private Device.DeviceType deviceType;

	private Device.ContentType contentType;

	private DiskInfo lastDiskInfo;

	private FileSystemProperties lastFileSystemProperties;

	/**
	 * Stored by reference like the exclusions, and returned as the same list object.
	 */
	private List<InstanceDiscovery> databaseInstances;

	/**
	 * Left null until set, because nothing here derives it from the other fields.
	 */
	private RecoveryPointMembership.BackupType backupType;

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public void setCompressionLevel(CompressionLevel compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public Boolean getSeed() {
		return seed;
	}

	public void setSeed(Boolean seed) {
		this.seed = seed;
	}

	public byte[] getLastSessionKey() {
		return lastSessionKey;
	}

	public void setLastSessionKey(byte[] lastSessionKey) {
		this.lastSessionKey = lastSessionKey;
	}

	public void setEncryptNet(boolean encryptNet) {
		this.encryptNet = encryptNet;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public void setExclusions(List<FileExclusion> exclusions) {
		this.exclusions = exclusions;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}

	public void setLastDevicePath(String lastDevicePath) {
		this.lastDevicePath = lastDevicePath;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public void setLastDeviceSize(Long lastDeviceSize) {
		this.lastDeviceSize = lastDeviceSize;
	}

	public Device.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Device.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public Device.ContentType getContentType() {
		return contentType;
	}

	public void setContentType(Device.ContentType contentType) {
		this.contentType = contentType;
	}

	public DiskInfo getLastDiskInfo() {
		return lastDiskInfo;
	}

	public void setLastDiskInfo(DiskInfo lastDiskInfo) {
		this.lastDiskInfo = lastDiskInfo;
	}

	public FileSystemProperties getLastFileSystemProperties() {
		return lastFileSystemProperties;
	}

	public void setLastFileSystemProperties(FileSystemProperties lastFileSystemProperties) {
		this.lastFileSystemProperties = lastFileSystemProperties;
	}

	public List<InstanceDiscovery> getDatabaseInstances() {
		return databaseInstances;
	}

	public void setDatabaseInstances(List<InstanceDiscovery> databaseInstances) {
		this.databaseInstances = databaseInstances;
	}

	public RecoveryPointMembership.BackupType getBackupType() {
		return backupType;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}
}
