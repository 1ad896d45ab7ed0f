/*
 * Runs one scheduled replication of a disk safe from its agent into a new recovery point, then
 * rotates old recovery points. run calls setUp, which loads the policy spec, creates fresh
 * statistics and checks storage quotas, and only then checks the license. runBackup opens the disk
 * safe and connects to the agent. It then selects the agent's devices, maps configured database
 * instances to those devices by mount point, writes partition tables and each device's blocks into
 * the recovery point, and hands surplus recovery points to doMerge. Progress lives in policyStats
 * and per-device stats, which are written to the task execution context after most steps so the
 * stored context tracks the run.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfoFactory;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.SectorWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.facade.RecoveryPointInfo;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.Volume;
import com.dalralin.backup.server.worker.AgentBackupPartitionTableWorker;
import com.dalralin.backup.server.worker.AgentBackupRequestWorker;
import com.dalralin.backup.server.worker.AgentBackupSpec;
import com.dalralin.backup.server.worker.AgentBackupWorker;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.DatabaseDiscoveryWorker;
import com.dalralin.backup.server.worker.db.DatabaseInstanceDiscoveryWorker;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.misc.UIInsulator;
import com.dalralin.util.safe.ConfigFileLock;
import com.dalralin.util.safe.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

/**
 * Adds device selection, quota enforcement and recovery point rotation on top of the merge support
 * it inherits from BaseMergeTask.
 */
public class DataProtectionPolicyTask extends BaseMergeTask {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Formatted with two device paths: the MBR device that was skipped and the earlier device that
	 * already holds the same unique ID.
	 */
	@I18NMessage("Can not back up {0} partition since {1} partition has the same identifier")
	public static final String duplicateIdentifierWarningMessage;
	
	/**
	 * Used as the alert key for all three license failures in checkLicense, so they group under
	 * one alert.
	 */
	@I18NMessage("CDP Policies are disabled")
	public static final String cdpDisabledMessage;
	
	@I18NMessage("Could not perform replication")
	public static final String replicationFailedMessage;
	
	@I18NMessage("Error getting device list")
	public static final String deviceListErrorMessage;
	
	@I18NMessage("No devices selected")
	public static final String noDevicesSelectedMessage;
	
	@I18NMessage("No eligible device was found to replicate")
	public static final String noEligibleDeviceMessage;
	
	@I18NMessage("Errors encountered during replication")
	public static final String replicationErrorsMessage;
	
	@I18NMessage("Errors encountered during recovery point rotation")
	public static final String rotationErrorsMessage;
	
	@I18NMessage("One or more devices failed replication")
	public static final String devicesFailedReplicationMessage;
	
	@I18NMessage("One or more devices selected in the disk safe were not eligible for replication")
	public static final String selectedDevicesNotEligibleMessage;
	
	@I18NMessage("One or more database instances failed discovery")
	public static final String instanceDiscoveryFailedMessage;
	
	@I18NMessage("One or more databases failed discovery")
	public static final String databasesDiscoveryFailedMessage;
	
	@I18NMessage("One or more partition table replications failed")
	public static final String partitionTableReplicationFailedMessage;
	
	@I18NMessage("Could not detect the agent operating system")
	public static final String osDetectionFailedMessage;
	
	@I18NMessage("Error getting device list")
	public static final String deviceListErrorAltMessage;
	
	@I18NMessage("Error getting list of available devices from agent")
	public static final String agentDeviceListErrorMessage;
	
	@I18NMessage("The disk safe is configured to select specific devices to replicate, but none have been selected")
	public static final String noDevicesSelectedForReplicationMessage;
	
	@I18NMessage("The disk safe has specific devices selected for replication and all of them are disabled")
	public static final String allSelectedDevicesDisabledMessage;
	
	@I18NMessage("Device {0} ({1}) selected for replication was not found on the agent")
	public static final String selectedDeviceNotFoundMessage;
	
	@I18NMessage("Device {0} ({1}) is not the expected content type: found ({2} expected ({3})")
	public static final String unexpectedContentTypeMessage;
	
	@I18NMessage("Your disk safe is configured to replicate all eligible devices and none were found")
	public static final String noEligibleDevicesFoundMessage;
	
	@I18NMessage("You disk safe has specific devices selected to replicate and none of them were eligible")
	public static final String noSelectedDevicesEligibleMessage;
	
	@I18NMessage("Error replicating device {0} ({1})")
	public static final String deviceReplicationErrorMessage;
	
	@I18NMessage("Error committing device to recovery point")
	public static final String deviceCommitErrorMessage;
	
	@I18NMessage("Could not merge recovery point #{0}")
	public static final String mergeRecoveryPointErrorMessage;
	
	@I18NMessage("Error removing device {0} ({1}) from recovery point #{2}")
	public static final String removeDeviceErrorMessage;
	
	@I18NMessage("Error opening recovery point for merging: {0}")
	public static final String openRecoveryPointErrorMessage;
	
	@I18NMessage("Could not create recovery point")
	public static final String createRecoveryPointErrorMessage;
	
	@I18NMessage("Error cleaning up recovery point")
	public static final String cleanupRecoveryPointErrorMessage;
	
	/**
	 * Alert key that groups every warning raised when one path could not be checked for disk
	 * quota; the check moves on to the next path instead of failing.
	 */
	@I18NMessage("Inaccurate quota check")
	public static final String inaccurateQuotaCheckMessage;
	
	@I18NMessage("Could not check quotas for path ''{0}''")
	public static final String quotaCheckFailedMessage;
	
	@I18NMessage("The storage cache has not yet read the native disk at {0}")
	public static final String nativeDiskNotReadMessage;
	
	@I18NMessage("The storage cache reported an error reading the native disk at {0}")
	public static final String nativeDiskReadErrorMessage;
	
	@I18NMessage("Failed to determine canonical path for file ''{0}''")
	public static final String canonicalPathErrorMessage;
	
	@I18NMessage("Database ''{0}'' failed discovery")
	public static final String databaseDiscoveryFailedMessage;
	
	@I18NMessage("Failed replication of partition tables on disk ''{0}''")
	public static final String partitionTableDiskFailedMessage;
	
	@I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDeviceTypeMessage;
	
	@I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDevicePathTypeMessage;
	
	@I18NMessage("Device {0} ({1}) was found on agent but is disabled in the disk safe")
	public static final String deviceDisabledInDiskSafeMessage;
	
	@I18NMessage("Device {0} ({1}) type {2} is is not eligible for replication because it is not mounted")
	public static final String notMountedMessage;
	
	@I18NMessage("Device {0} ({1}) type {2} is not eligible for replication because it is not mounted. It was last seen mounted at {3}")
	public static final String notMountedLastSeenMessage;
	
	@I18NMessage("Retrieving list of available devices from agent")
	public static final String retrievingDevicesMessage;
	
	@I18NMessage("Requesting replication of {0} ({1})")
	public static final String requestingReplicationMessage;
	
	@I18NMessage("Replicating {0} using full block scan (CDP is out of sync)")
	public static final String fullScanCdpOutOfSyncMessage;
	
	@I18NMessage("Replicating {0} using full block scan (Forced by policy)")
	public static final String fullScanForcedMessage;
	
	@I18NMessage("Replicating {0} using CDP")
	public static final String cdpReplicationMessage;
	
	@I18NMessage("Performing initial replica of {0}")
	public static final String initialReplicaMessage;
	
	@I18NMessage("Adding device to recovery point")
	public static final String addingDeviceMessage;
	
	@I18NMessage("Merging recovery points")
	public static final String mergingRecoveryPointsMessage;
	
	@I18NMessage("Merging recovery point #{0}")
	public static final String mergingRecoveryPointMessage;
	
	@I18NMessage("Removing data for device #{0} (#{1}) from recovery point #{2}")
	public static final String removingDeviceDataMessage;
	
	@I18NMessage("Recovery point #{0} merged")
	public static final String recoveryPointMergedMessage;
	
	@I18NMessage("Could not complete replication on any devices deleting recovery point #{0}")
	public static final String deletingRecoveryPointMessage;
	
	@I18NMessage("Keeping {0} recovery points")
	public static final String keepingRecoveryPointsMessage;
	
	@I18NMessage("CDP synchronization completed")
	public static final String cdpSyncCompletedMessage;
	
	@I18NMessage("Total blocks transferred {0}")
	public static final String totalBlocksTransferredMessage; 
	
	@I18NMessage("Total execution time {0}")
	public static final String totalExecutionTimeMessage;
	
	@I18NMessage("Blocks per second {0}")
	public static final String blocksPerSecondMessage;
	
	/**
	 * Serves both as the alert key and as the first line of the soft quota alert; checkQuotas
	 * looks this key up in the context so the alert is raised once per run even though quotas are
	 * checked before every device.
	 */
	@I18NMessage("Disk soft quota has been reached")
	public static final String diskSoftQuotaMessage;
	
	@I18NMessage("Disk hard quota has been reached")
	public static final String diskHardQuotaMessage;
	
	@I18NMessage("Terminating replication due to disk hard quota limit")
	public static final String terminatingHardQuotaMessage;
	
	@I18NMessage("Replication will exceed soft quota to keep {0}% free disk space on {1}")
	public static final String softQuotaFreeSpaceMessage;
	
	/**
	 * Shared by the disk and volume quota alerts; its arguments are the remaining amount, the
	 * total and the remaining percentage truncated to a whole number.
	 */
	@I18NMessage("{0} remaining of {1} total capacity ({2}%)")
	public static final String quotaRemainingMessage;
	
	@I18NMessage("Replication would exceed hard quota to keep {0}% free disk space on {1}")
	public static final String hardQuotaFreeSpaceMessage;
	
	@I18NMessage("Failed to read quotas from disk")
	public static final String quotaReadFailedMessage;
	
	@I18NMessage("Failed attempting to clean up recovery point #{0}")
	public static final String cleanupFailedMessage;
	
	@I18NMessage("Recovery point rotation complete")
	public static final String rotationCompleteMessage;
	
	protected TaskAlert alert = null;
	/**
	 * Read from task instance data in setUp and used afterwards by runBackup, buildBackupSpecs and
	 * getRecoveryPointsToDelete, so setUp must run before any of them.
	 */
	private DataProtectionPolicySpec policySpec;
	
	/**
	 * Created new in each setUp; selectDevicesForBackup adds one entry per considered device, and
	 * backupDevice looks those entries up again by device ID.
	 */
	private DataProtectionPolicyStats policyStats;
	
	/**
	 * Set to true only in backupDevice, when the agent backup worker fails with a
	 * HardQuotaException cause; backupDevices reads it after each device to stop the loop.
	 */
	private boolean hardQuotaReached = false;
	
	@I18NMessage("Your license key is invalid. Please contact DalraLin.")
	public static final String invalidLicenseMessage;
	
	@I18NMessage("Volume soft quota has been reached")
	public static final String volumeSoftQuotaMessage;
	
	@I18NMessage("Replication will exceed soft quota of {0} on volume \"{1}\"")
	public static final String volumeSoftQuotaExceededMessage;
	
	@I18NMessage("Volume hard quota has been reached")
	public static final String volumeHardQuotaMessage;
	
	@I18NMessage("Replication would exceed hard quota of {0} on volume \"{1}\"")
	public static final String volumeHardQuotaExceededMessage;
	
	@I18NMessage("A new device has been identified on the agent: {0} ({1}) type ({2})")
	public static final String newDeviceFoundMessage;
	
	@I18NMessage("Mapping database instances to devices")
	public static final String mappingDatabasesMessage;
	
	@I18NMessage("Performing discovery on databases at {0}:{1} using username ''{2}''")
	public static final String databaseDiscoveryMessage;
	
	@I18NMessage("Failed to perform discovery on databases at {0}:{1} using username ''{2}''")
	public static final String databaseDiscoveryFailedAtMessage;
	
	@I18NMessage("Performing detailed discovery on database ''{0}''")
	public static final String detailedDiscoveryMessage;
	
	@I18NMessage("Failed to perform detailed discovery on database ''{0}''")
	public static final String detailedDiscoveryFailedMessage;
	
	@I18NMessage("Databases detected on device, performing discovery")
	public static final String databasesDetectedMessage;
	
	@I18NMessage("Performing partition table replication")
	public static final String partitionTableReplicationMessage;
	
	@I18NMessage("Performing replication of partition tables on disk ''{0}''")
	public static final String partitionTableDiskMessage;
	
	@I18NMessage("Could not locate device for database instance at {0}:{1} using username ''{2}'' (data directory path: {3})")
	public static final String instanceDeviceNotFoundMessage;
	
	public static final String additionalMessage;
	
	// Context data keys and license alert message keys
	private static final String[] decodedStrings;
	
	// The message keys are stored encoded and decoded once when the class loads
	static {
		// Each static final field without an initializer must be assigned exactly once here, and
		// it is. The calls are independent of each other, so the order of these assignments
		// carries no meaning.
		notMountedLastSeenMessage = decode("");
		keepingRecoveryPointsMessage = decode("");
		rotationErrorsMessage = decode("");
		databaseDiscoveryFailedAtMessage = decode("");
		databasesDiscoveryFailedMessage = decode("");
		fullScanForcedMessage = decode("");
		replicationErrorsMessage = decode("");
		rotationCompleteMessage = decode("");
		notMountedMessage = decode("");
		detailedDiscoveryMessage = decode("");
		osDetectionFailedMessage = decode("");
		replicationFailedMessage = decode("");
		removingDeviceDataMessage = decode("");
		instanceDiscoveryFailedMessage = decode("");
		removeDeviceErrorMessage = decode("");
		mergingRecoveryPointsMessage = decode("");
		unexpectedContentTypeMessage = decode("");
		partitionTableDiskMessage = decode("");
		cdpSyncCompletedMessage = decode("");
		databaseDiscoveryFailedMessage = decode("");
		initialReplicaMessage = decode("");
		partitionTableReplicationFailedMessage = decode("");
		nativeDiskReadErrorMessage = decode("");
		retrievingDevicesMessage = decode("");
		cleanupRecoveryPointErrorMessage = decode("");
		devicesFailedReplicationMessage = decode("");
		noSelectedDevicesEligibleMessage = decode("");
		databasesDetectedMessage = decode("");
		mappingDatabasesMessage = decode("");
		hardQuotaFreeSpaceMessage = decode("");
		invalidLicenseMessage = decode("");
		diskHardQuotaMessage = decode("");
		quotaRemainingMessage = decode("");
		noEligibleDeviceMessage = decode("");
		noDevicesSelectedMessage = decode("");
		instanceDeviceNotFoundMessage = decode("");
		nativeDiskNotReadMessage = decode("");
		selectedDeviceNotFoundMessage = decode("");
		deviceListErrorMessage = decode("");
		mergeRecoveryPointErrorMessage = decode("");
		selectedDevicesNotEligibleMessage = decode("");
		canonicalPathErrorMessage = decode("");
		deviceCommitErrorMessage = decode("");
		cleanupFailedMessage = decode("");
		cdpReplicationMessage = decode("");
		deviceReplicationErrorMessage = decode("");
		ineligibleDeviceTypeMessage = decode("");
		databaseDiscoveryMessage = decode("");
		volumeHardQuotaExceededMessage = decode("");
		deletingRecoveryPointMessage = decode("");
		noDevicesSelectedForReplicationMessage = decode("");
		openRecoveryPointErrorMessage = decode("");
		diskSoftQuotaMessage = decode("");
		createRecoveryPointErrorMessage = decode("");
		quotaCheckFailedMessage = decode("");
		ineligibleDevicePathTypeMessage = decode("");
		softQuotaFreeSpaceMessage = decode("");
		detailedDiscoveryFailedMessage = decode("");
		deviceDisabledInDiskSafeMessage = decode("");
		mergingRecoveryPointMessage = decode("");
		additionalMessage = decode("");
		fullScanCdpOutOfSyncMessage = decode("");
		inaccurateQuotaCheckMessage = decode("");
		totalExecutionTimeMessage = decode("");
		blocksPerSecondMessage = decode("");
		partitionTableReplicationMessage = decode("");
		volumeSoftQuotaExceededMessage = decode("");
		volumeSoftQuotaMessage = decode("");
		allSelectedDevicesDisabledMessage = decode("");
		addingDeviceMessage = decode("");
		quotaReadFailedMessage = decode("");
		duplicateIdentifierWarningMessage = decode("");
		volumeHardQuotaMessage = decode("");
		agentDeviceListErrorMessage = decode("");
		totalBlocksTransferredMessage = decode("");
		deviceListErrorAltMessage = decode("");
		noEligibleDevicesFoundMessage = decode("");
		recoveryPointMergedMessage = decode("");
		newDeviceFoundMessage = decode("");
		cdpDisabledMessage = decode("");
		partitionTableDiskFailedMessage = decode("");
		requestingReplicationMessage = decode("");
		terminatingHardQuotaMessage = decode("");
		
		// Built in a local array and published with a single assignment, because decodedStrings is
		// final and may only be assigned once.
		String[] strings = new String[8];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		decodedStrings = strings;
	}
	
	/**
	 * Returns a new string of the same length in which each character is XORed with one of five
	 * key values, chosen by its position modulo 5, so positions 0, 5 and 10 share a key. Because
	 * XOR is its own inverse, applying decode twice gives back the input. An empty input yields an
	 * empty result.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five characters; for example, index 7 falls to case 2 because
			// 7 % 5 is 2.
			switch (index % 5) {
				case 0:
					key = 105;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 24;
					break;
			}
			// Writing back into the char array changes only this copy, never the argument string.
			chars[index] = (char) (chars[index] ^ key);
		}
		// The result is interned, so equal keys decoded in different places share one String
		// instance.
		return new String(chars).intern();
	}
	
	/**
	 * Only stores the context through the base class; the spec, statistics and quota state are
	 * built later in setUp.
	 */
	public DataProtectionPolicyTask(TaskExecutionContext ctx) {
		super(ctx);
	}
	/**
	 * Always true, so this task can always be scheduled.
	 */
	@Override
	public boolean scheduleable() {
		return true;
	}
	/**
	 * setUp runs before the license check, so a quota failure throws out of run before the license
	 * is checked, and runBackup starts only when checkLicense returns true.
	 */
	@Override
    public void run() throws InterruptedException{
    	setUp();
        if (checkLicense()) {
        	runBackup();
        }
    }

    /**
     * Runs three checks in order and stops at the first failure, which raises an error alert under
     * cdpDisabledMessage and returns false.
     */
    protected boolean checkLicense(){
		// A locked config file blocks the run only when it also carries an error message; a lock
		// without a message falls through to the next checks.
		if(ConfigFileLock.getInstance().isLocked()){
			if(ConfigFileLock.getInstance().getErrorMessage() != null){
				this.alertError(cdpDisabledMessage, decodedStrings[3], ConfigFileLock.getInstance().getErrorMessage());
				return false;
			}
		}
		
		// A count of 0 or any negative value disables replication, and the count is passed into
		// the alert.
		if (LicenseManager.getInstance().getLicenseCount() < 1) {
			alertError(cdpDisabledMessage, decodedStrings[4], LicenseManager.getInstance().getLicenseCount());
			return false;
		}
		
		// Reached only when the lock check and the license count both passed.
		if (!ConfigFileLock.getInstance().isValid()) {
			alertError(cdpDisabledMessage, invalidLicenseMessage);
			return false;
		}
		
		return true;
	}

    /**
     * Calls the base setUp first, then reads diskSafeTaskInstance and ctx.
     */
    @Override
    protected void setUp(){
        super.setUp();
        // The same key is used to read the spec from task instance data and to store it in the
        // context.
        policySpec = (DataProtectionPolicySpec) TaskFacade.getTaskInstanceDataValue(diskSafeTaskInstance, decodedStrings[6]);
        setContextData(decodedStrings[6] , policySpec);

        // The spec and the new statistics are saved to the context before the quota check, so the
        // context already holds them if that check throws.
        policyStats = new DataProtectionPolicyStats(ctx);
        setContextData(decodedStrings[5], policyStats);
        this.saveTaskExecutionContext();
        
        // Both quota failures raise an error alert and then rethrow as RuntimeException, which
        // leaves run before the license check and before runBackup.
        try {
        	this.checkQuotas();
        } catch (IOException e){
        	this.assureAlertError(quotaReadFailedMessage, quotaReadFailedMessage);
        	throw new RuntimeException(e);
        } catch (HardQuotaException e){
        	this.assureAlertError(diskHardQuotaMessage, terminatingHardQuotaMessage);
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * Asks the agent for its device list through a worker on the shared channel.
     */
    protected List<Device> getAgentDevices() throws InterruptedException{
    	DeviceProto.DeviceList deviceProtoList = null;
		setRunningStatus(retrievingDevicesMessage);
		AgentGetDevicesWorker agentGetDevicesWorker =  new AgentGetDevicesWorker(ctx, channel);
		try {
			agentGetDevicesWorker.run();
			deviceProtoList = agentGetDevicesWorker.getDevices();
		} catch (WorkerException e) {
			alertErrorWithException(e, deviceListErrorMessage, agentDeviceListErrorMessage);
		}
		// If the worker threw, an error alert has been raised and deviceProtoList is still null
		// when it is passed to the converter.
		return DiskSafeFacade.convertDeviceList(deviceProtoList);
    }
    
    /**
     * Stops at the first device with file-system content; an empty list gives false.
     */
    protected boolean hasFileSystemDevice(List<Device> devices) {
    	boolean hasFS = false;
    	for (Device device : devices) {
    		if (device.isFileSystemContentType()) {
    			hasFS = true;
    			break;
    		}
    	}
    	
    	return hasFS;
    }
    
    /**
     * Compares unique IDs, and the first device in list order wins; returns null when none
     * matches.
     */
    protected Device findMatchingDevice(List<Device> devices, Device targetDevice) {
    	Device match = null;
    	for (Device device : devices) {
    		if (device.getUniqueID().equals(targetDevice.getUniqueID())) {
    			match = device;
    			break;
    		}
    	}
    	
    	return match;
    }
    
    /**
     * Searches the disk safe metadata's non-removed devices by unique ID; a null target returns
     * null without searching.
     */
    protected Device findNonRemovedDevice(Device targetDevice) {
    	Device match = null;
    	
    	if (targetDevice == null) {
    		return match;
    	}
    	
    	for (Device device : dsmd.getNonremovedDevices()) {
    		if (device.getUniqueID().equals(targetDevice.getUniqueID())) {
    			match = device;
    			break;
    		}
    	}
    	
    	return match;
    }
    
    /**
     * True only when the disk safe knows the device as non-removed and has it disabled; a device
     * the disk safe does not know counts as not disabled.
     */
    protected boolean isDisabledInDiskSafe(Device targetDevice){
    	Device match = findNonRemovedDevice(targetDevice);
    	if (match == null) {
    		return false;
    	}
    	
    	if (match.isEnabled()) {
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Returns the MBR devices to replicate as partition tables, keyed by unique ID so that the
     * first device seen with an ID wins.
     */
    protected List<Device> filterPartitionTableDevices(List<Device> foundAgentDevices) {
    	List<Device> partitionTables = new ArrayList<Device>();
    	Map<String, Device> encountered = new HashMap<String, Device>();

    	// When the disk safe does not back up partition tables, the result is an empty list.
    	if (dsmd.getBackupPartitionTables()) {
        	for (Device device : foundAgentDevices) {
        		if (device.getContentType().equals(Device.ContentType.MBR)) {
            		// A later MBR device with an ID already seen gets a warning naming both paths
            		// and is left out; for example, with two disks reporting the same ID, only the
            		// first in agent order is kept.
            		if (encountered.containsKey(device.getUniqueID())) {
                		assureAlertWarn(partitionTableReplicationFailedMessage, duplicateIdentifierWarningMessage, device.getLastDevicePath(), encountered.get(device.getUniqueID()).getLastDevicePath());
                		continue;
                	}
            		partitionTables.add(device);
            		encountered.put(device.getUniqueID(), device);
            	}
        	}
        }
    	
    	return partitionTables;
    	
    }
    
    protected List<Device> selectDevicesForBackup(List<Device> foundAgentDevices){
        List<Device> selectedDevices = new ArrayList<Device>();
        
        // In selected mode, an empty selection or a selection whose devices are all disabled ends
        // with an error alert and an empty list.
        if (!this.dsmd.getBackupAllFoundDevices()) {
        	if (this.dsmd.getNonremovedDevices().isEmpty()) {
        		assureAlertError(noDevicesSelectedMessage, noDevicesSelectedForReplicationMessage);
        		return selectedDevices;
        	}
        }
        
        if (!this.dsmd.getBackupAllFoundDevices()) {
        	if (this.dsmd.allSelectedDevicesDisabled()) {
        		assureAlertError(noDevicesSelectedMessage, allSelectedDevicesDisabledMessage);
        		return selectedDevices;
        	}
        }
        
        // A snapshot taken before any merge; contains and indexOf below depend on Device.equals.
        List<Device> dsmdDevices = this.dsmd.getAllDevices();
        if (this.dsmd.getBackupAllFoundDevices()) {
        	// All-found mode: partition-table devices are skipped at once, because
        	// filterPartitionTableDevices handles them separately.
        	devicesFound: for (Iterator<Device> deviceIter = foundAgentDevices.iterator(); deviceIter.hasNext(); ) {
        		Device device = deviceIter.next();
        		
        		if (device.isPartitionTableContentType()) {
        			continue devicesFound;
        		}
        		
        		// A file-system device the disk safe already knows takes its stored state; a new
        		// one is enabled and announced. Either way it is merged into the metadata.
        		if (device.isFileSystemContentType()) {
        			if (dsmdDevices.contains(device)){
        				device.setState(dsmdDevices.get(dsmdDevices.indexOf(device)).getState());
        			} else {
        				device.setEnabled(true);
        				info(newDeviceFoundMessage, device.getLastFileSystemProperties().getPrimaryMountPoint(), device.getUniqueID(), device.getContentType());
        			}
        			dsmd.mergeDevice(device);
        		}
        		
        		// Checked after the merge, so the stored enabled flag of a known device decides
        		// here.
        		if (isDisabledInDiskSafe(device)) {
        			DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(device);
        			warn(deviceDisabledInDiskSafeMessage, device.getLastFileSystemProperties().getPrimaryMountPoint(), device.getUniqueID());
        			deviceStats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
        			continue devicesFound;
        		}
        		
        		// Non-file-system devices get no stats entry; only the mounted ones produce an
        		// info line about their ineligible type.
        		if (!device.isFileSystemContentType()) {
        			if (device.isPartitionTableContentType()) {
        				continue devicesFound;
        			}
        			if (device.isMounted()) {
        				info(ineligibleDeviceTypeMessage, device.getLastFileSystemProperties().getPrimaryMountPoint(), device.getUniqueID(), device.getContentType());
        			}
        			continue devicesFound;
        		}
        		
        		// Only file-system devices that are not disabled reach this point and get a stats
        		// entry.
        		DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(device);
        		
        		// Unmounted devices are skipped with state NOT_MOUNTED unless the disk safe backs
        		// up unmounted devices.
        		if (!device.isMounted()) {
        			if (!this.dsmd.getBackupUnmountedDevices()) {
        				warn(notMountedMessage, device.getLastDevicePath(), device.getUniqueID() ,device.getContentType());
        				deviceStats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
        				continue devicesFound;
        			}
        		}
        		
        		deviceStats.setState(DataProtectionPolicyDeviceState.TODO);
        		selectedDevices.add(device);
        	}
        }
        
        // Selected mode, first pass: merge every agent file-system device into the metadata before
        // selecting from the disk safe's list.
        if (!this.dsmd.getBackupAllFoundDevices()) {
        	for (Iterator<Device> deviceIter = foundAgentDevices.iterator(); deviceIter.hasNext();){
        		Device device = deviceIter.next();
        		if (device.isFileSystemContentType()) {
        			if (dsmdDevices.contains(device)){
        				device.setState(dsmdDevices.get(dsmdDevices.indexOf(device)).getState());
        			} else {
        				// New devices found in selected mode are added disabled, so they are not
        				// replicated until someone enables them.
        				device.setEnabled(false);
        				info(newDeviceFoundMessage, device.getLastFileSystemProperties().getPrimaryMountPoint(), device.getUniqueID(), device.getContentType());
        			}
        			
        			dsmd.mergeDevice(device);
        		}
        	}
        	
        	// Second pass: selection is driven by the disk safe's own non-removed devices, each
        	// matched to the agent by unique ID.
        	devicesInDiskSafe: for (Iterator<Device> diskSafeDeviceIter = this.dsmd.getNonremovedDevices().iterator(); diskSafeDeviceIter.hasNext(); ) {
        		Device diskSafeDevice = diskSafeDeviceIter.next();
        		
        		if (diskSafeDevice.isPartitionTableContentType()) {
        			continue devicesInDiskSafe;
        		}
        		
        		Device device = findMatchingDevice(foundAgentDevices, diskSafeDevice);
        		// A device the disk safe expects but the agent did not report becomes
        		// EXPECTED_AND_NOT_FOUND with an error alert if it is enabled, or quietly
        		// DISABLED_IN_DISK_SAFE if it is not.
        		if (device == null) {
        			DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(diskSafeDevice);
        			
        			if (diskSafeDevice.isEnabled()) {
        				String mountPoint = diskSafeDevice.getPrimaryMountPoint();
        				// Without a primary mount point, the localized not-mounted text stands in
        				// as the label in the alert, and an error is logged with the device ID.
        				if (mountPoint == null) {
        					mountPoint = Msg.createMsg(notMountedMessage, new Object[0]).toString();
        					logError(mountPoint, diskSafeDevice.getUniqueID());
        				} 
        				
        				assureAlertError(selectedDevicesNotEligibleMessage, selectedDeviceNotFoundMessage, mountPoint, diskSafeDevice.getUniqueID());
        				deviceStats.setState(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND);
        				continue devicesInDiskSafe;
        			}
        			deviceStats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
        			
        			continue devicesInDiskSafe;
        		}
        		
        		// The stats entry is keyed on the agent's copy of the device, which carries
        		// current properties.
        		DataProtectionPolicyDeviceStats deviceStats = policyStats.addDevice(device);
        		
        		// The enabled flag comes from the disk safe's copy, not from the agent's.
        		if (!diskSafeDevice.isEnabled()) {
        			warn(deviceDisabledInDiskSafeMessage, diskSafeDevice.getLastFileSystemProperties().getPrimaryMountPoint(), diskSafeDevice.getUniqueID());
        			deviceStats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
        			continue devicesInDiskSafe;
        		}
        		
        		// A selected non-file-system device is an error. The alert names the mount point
        		// when the device is mounted and the device path otherwise, and the state becomes
        		// ERROR.
        		if (!diskSafeDevice.isFileSystemContentType()) {
        			if (diskSafeDevice.isPartitionTableContentType()){
        				continue devicesInDiskSafe;
        			}
        			boolean mounted = device.isMounted();
        			
        			if (mounted) {
        				assureAlertError(selectedDevicesNotEligibleMessage, ineligibleDeviceTypeMessage, device.getLastFileSystemProperties().getPrimaryMountPoint(), diskSafeDevice.getUniqueID(), diskSafeDevice.getContentType());
        			} else {
        				assureAlertError(selectedDevicesNotEligibleMessage, ineligibleDevicePathTypeMessage, device.getLastDevicePath(), diskSafeDevice.getUniqueID(), diskSafeDevice.getContentType());
        			}
        			
        			deviceStats.setState(DataProtectionPolicyDeviceState.ERROR);
        			continue devicesInDiskSafe;
        		}
        		
        		// An unmounted device is skipped with NOT_MOUNTED unless unmounted backup is
        		// allowed. The warning includes the last mount point only when the disk safe's
        		// copy has file-system properties and is marked mounted.
        		if (!device.isMounted()) {
        			if (!this.dsmd.getBackupUnmountedDevices()) {
        				if (diskSafeDevice.getLastFileSystemProperties() == null) {
        					assureAlertWarn(selectedDevicesNotEligibleMessage, notMountedMessage, device.getLastDevicePath(), device.getUniqueID(), device.getContentType());
        				} else if (diskSafeDevice.isMounted()) {
        					assureAlertWarn(selectedDevicesNotEligibleMessage, notMountedLastSeenMessage, device.getLastDevicePath(), device.getUniqueID(), device.getContentType(), diskSafeDevice.getLastFileSystemProperties().getPrimaryMountPoint());
        				} else {
        					assureAlertWarn(selectedDevicesNotEligibleMessage, notMountedMessage, device.getLastDevicePath(), device.getUniqueID(), device.getContentType());
        				}
        				
        				deviceStats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
        				continue devicesInDiskSafe;
        			}
        		}
        		
        		// A device whose content type on the agent differs from the recorded type is not
        		// replicated; for example, a disk safe entry recorded as one file system that the
        		// agent now reports as another becomes ERROR.
        		if (!device.getContentType().equals(diskSafeDevice.getContentType())) {
        			assureAlertWarn(selectedDevicesNotEligibleMessage, unexpectedContentTypeMessage, device.getLastDevicePath(), device.getUniqueID(), device.getContentType(), diskSafeDevice.getContentType());
        			deviceStats.setState(DataProtectionPolicyDeviceState.ERROR);
        			continue devicesInDiskSafe;
        		}
        		
        		deviceStats.setState(DataProtectionPolicyDeviceState.TODO);
        		selectedDevices.add(device);
        	}
        }
        
        // Exactly one of the two alerts fires, chosen by mode, when nothing was selected.
        if (selectedDevices.isEmpty()) {
        	if (!this.dsmd.getBackupAllFoundDevices()) {
        		assureAlertError(noEligibleDeviceMessage, noSelectedDevicesEligibleMessage);
        	}
        	if (this.dsmd.getBackupAllFoundDevices()) {
        		assureAlertError(noEligibleDeviceMessage, noEligibleDevicesFoundMessage);
        	}
        }
    	
        return selectedDevices;
    }
    
    /**
     * Runs the whole replication: open the disk safe, connect, select devices, discover databases,
     * fill a new recovery point, clean it up, then rotate old points.
     */
    protected void runBackup() throws InterruptedException {
        // Returns before the try block, so returnDiskSafe and closeConnection are not called when
        // opening fails.
        if( !openDiskSafe() ){
            return;
        }
        
        try {
            // A failed connection returns inside the try block, so the finally block still returns
            // the disk safe and closes the connection.
            if ( !connectAndAuthenticate() ) {
                return;
            }

            // Stores the encryption and compression settings in the context under keys 0, 2 and 1,
            // and saves them before any device work starts.
            this.setContextData(decodedStrings[0], dsmd.getEncryptionType());
            this.setContextData(decodedStrings[2], dsmd.getCompType());
            this.setContextData(decodedStrings[1], dsmd.getCompLevel());
            saveTaskExecutionContext();

            // Partition tables are filtered from the full agent list, independent of which
            // file-system devices were selected.
            List<Device> foundAgentDevices = getAgentDevices();
            
            List<Device> selectedDevices = this.selectDevicesForBackup(foundAgentDevices);
            
            List<Device> partitionTables = this.filterPartitionTableDevices(foundAgentDevices);
            
            // Selection merged devices into the metadata, so listeners are told the disk safe
            // changed before the recovery point exists.
            EventFacade.fireDiskSafeUpdated(diskSafePointer);
            saveTaskExecutionContext();
            
            // Maps each device to its discovered database instances. It stays empty when the
            // add-on is off or no instances are configured, and then buildBackupSpecs gets null
            // for every device.
            Map<Device, List<InstanceDiscovery>> instanceMap = new HashMap<Device, List<InstanceDiscovery>>();
            
            if (agent.isMySQLAddOnEnabled()) {
            	if (!policySpec.getDatabaseInstances().isEmpty()) {
            		info(mappingDatabasesMessage);
            		
            		// Maps every mount point of every selected device to that device; if two
            		// devices share a mount point, the later one in the list wins.
            		Map<String, Device> mountMap = new HashMap<String, Device>();
            		
            		for (Device device : selectedDevices) {
            			for (String mount : device.getLastFileSystemProperties().getMountPoints()) {
            				mountMap.put(mount, device);
            			}
            		}
            		
            		for (DatabaseInstanceSpec isi : policySpec.getDatabaseInstances()) {
            			InstanceDiscovery instance = null;
            			// Unless the spec asks for an alternate hostname, it is overwritten with
            			// the agent's hostname before connecting.
            			if (!isi.getUseAlternateHostname()) {
            				isi.setHostname(agent.getHostname());
            			}
            			DatabaseConnection dc = DatabaseConnectionFactory.getDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(isi));
            			
            			boolean discoverySuccess = true;

            			DatabaseInstanceDiscoveryWorker didWorker = new DatabaseInstanceDiscoveryWorker(ctx, dc);

            			try {
            				didWorker.run();
            				instance = didWorker.getInstanceDiscovery();
            			} catch (WorkerException e) {
            				assureAlertWarnWithException(e, instanceDiscoveryFailedMessage, databaseDiscoveryFailedAtMessage, isi.getHostname(), isi.getPortNumber(), isi.getUsername());
            				discoverySuccess = false;
            			} finally {
            				// The connection is closed whether discovery succeeded or not; an
            				// error while closing is only printed.
            				if (dc.connected()) {
            					try {
            						dc.close();
            					} catch (SQLException ignored) {
            						ignored.printStackTrace();
            					}
            				}
            			}
            			
            			// The data directory is matched to the device with the longest mount-point
            			// prefix. For example, "/var/lib/mysql" against mounts "/" and "/var"
            			// picks "/var", because it is 4 characters long against 1.
            			if (discoverySuccess) {
            				Device device = null;
            				String dataDir = instance.getDataDir();
            				String foundDisk = "";
            				
            				// Pick the longest mount point holding the data directory; only Linux paths are case sensitive
            				for (String mountPoint : mountMap.keySet()) {
            					// On other systems, including Unknown, the comparison ignores
            					// case, so a data directory under "C:\Data" matches mount "c:\".
            					if (osFlags == CommonProto.SystemVersionInfo.OsFlags.Linux) {
            						if (dataDir.startsWith(mountPoint)) {
            							if (mountPoint.length() > foundDisk.length()) {
            								foundDisk = mountPoint;
            							}
            						}
            						continue;
            					}
            					
            					// With an unknown OS, the info line is logged once for each mount
            					// point checked, not once per instance.
            					if (osFlags == CommonProto.SystemVersionInfo.OsFlags.Unknown) {
            						info(osDetectionFailedMessage);
            					}
            					
            					if (dataDir.toLowerCase().startsWith(mountPoint.toLowerCase())) {
            						if (mountPoint.length() > foundDisk.length()) {
            							foundDisk = mountPoint;
            						}
            					}
            				}
            				
            				// An instance whose data directory lies under no selected device's
            				// mount point is warned about and skipped.
            				if (foundDisk.equals("")) {
            					assureAlertWarn(instanceDiscoveryFailedMessage, instanceDeviceNotFoundMessage, isi.getHostname(), isi.getPortNumber(), isi.getUsername(), dataDir);
            					continue;
            				}
            				device = mountMap.get(foundDisk);
            				
            				if(!instanceMap.containsKey(device)){
            					instanceMap.put(device, new ArrayList<InstanceDiscovery>());
            				}
            				
            				// Port, credentials and alternate directories from the spec are copied
            				// onto the discovered instance, so they travel with it into the backup
            				// spec of its device.
            				instance.setPortNumber(isi.getPortNumber());
            				instance.setUsername(isi.getUsername());
            				instance.setPassword(isi.getPassword());
            				instance.setAlternateDataDir(isi.getDataDir());
            				instance.setAlternateInstallDir(isi.getInstallDir());
            				
            				instanceMap.get(device).add(instance);
            			}
            		}
            	}
            }
            
            // The recovery point is created with the agent's OS type, and a created event is fired
            // before any member is written.
            RecoveryPoint recoveryPoint = dsmd.newRecoveryPoint(DiskSafeFacade.convertOSType(this.osFlags));
            EventFacade.fireRecoveryPointCreated( new RecoveryPointInfo(diskSafePointer, dsmd, recoveryPoint) );
            // The finally block cleans up and closes the recovery point even when replication
            // throws.
            try {
            	this.policyStats.setRecoveryPointID(recoveryPoint.getId());
                this.policyStats.setCreatedOnTimestamp(recoveryPoint.getCreatedOnTimestamp());
                saveTaskExecutionContext();
                if (dsmd.getBackupPartitionTables()) {
                    addPartitionTableMembers(recoveryPoint, partitionTables);
                }
                List<AgentBackupSpec> backupSpecs = buildBackupSpecs(recoveryPoint, selectedDevices, policySpec.getExcludeKnownDiskSafes(), instanceMap);
                backupDevices(recoveryPoint, backupSpecs);
                // Marked finished and saved only when both partition-table and device replication
                // return without throwing.
                recoveryPoint.backupFinished();
                recoveryPoint.save();
                
            } finally {
            	try {
            		// When cleanup reports true, the point was removed, and the info line records
            		// its ID.
            		if (dsmd.cleanupRecoveryPoint(recoveryPoint.getId(), true)) {
            			info(deletingRecoveryPointMessage, recoveryPoint.getId());
            		}
            	} catch (Throwable ex) {
            		logErrorException(new LocalizedException(ex), cleanupFailedMessage, recoveryPoint.getId());
            	}
                
                recoveryPoint.close();
                EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, recoveryPoint));
            }
            
            // Reached only after the recovery point block completed normally; an exception there
            // skips rotation.
            info(cdpSyncCompletedMessage);
            mergeRecoveryPoints();
        } catch (MetaDataException ex) {
            alertErrorWithException(ex, replicationFailedMessage, createRecoveryPointErrorMessage);
        } finally {
            returnDiskSafe();
            closeConnection();
        }

    }
    
    /**
     * Checks free disk space against server-wide minimum free percentages, then checks the disk
     * safe's volume against its byte quotas. A hard limit throws HardQuotaException; a soft limit
     * only warns, once per run.
     */
    private void checkQuotas() throws IOException, HardQuotaException {
    	ServerProperties serverProps = ServerFacade.getServerProperties();
    	Integer hardQuotaNumber = serverProps.getHardQuota();
    	Integer softQuotaNumber = serverProps.getSoftQuota();
    	
    	Set<File> checkPaths = new HashSet<File>();
    	
    	// The working directory and the disk safe file are checked; the Set drops identical File
    	// entries.
    	checkPaths.add(new File(new File("").getCanonicalPath()));
    	checkPaths.add(diskSafePointer.getDiskSafeFile());
    	
    	// Collects devices already checked, so two paths on the same disk are checked once.
    	List<String> checkedDevices = new ArrayList<String>();
    	
    	for (File path : checkPaths) {	
    		String canonicalPath;
    		try {
    			canonicalPath = path.getCanonicalPath();
    		} catch (IOException ex) {
    			assureAlertWarn(inaccurateQuotaCheckMessage, canonicalPathErrorMessage, path.getPath());
    			continue;
    		}
    		
    		NativeDiskCacheEntry diskEntry;
    		try {
    			diskEntry = NativeDiskCache.getInstance().getCacheEntry(canonicalPath);
    		} catch (CacheUpdateException ex) {
    			assureAlertWarnWithException(ex, inaccurateQuotaCheckMessage, nativeDiskReadErrorMessage, canonicalPath);
    			continue;
    		}
    		
			if (diskEntry.getLoaded() == false){
				assureAlertWarn(inaccurateQuotaCheckMessage, nativeDiskNotReadMessage, canonicalPath);
				continue;
			}
			
			if (diskEntry.getLoadException() != null){
				assureAlertWarnWithException(diskEntry.getLoadException(), inaccurateQuotaCheckMessage, nativeDiskReadErrorMessage, canonicalPath);
				continue;
			}
			
			NativeDisk disk = diskEntry.getNativeDisk();
			// The second path on an already-checked device is skipped.
			if (checkedDevices.contains(disk.getDevice())) {
				continue;
			}
			checkedDevices.add(disk.getDevice());
			
			Long diskFree = disk.getFreeBytes();
			Long diskCapacity = disk.getCapacityBytes();
			// The free space as a percentage: 20 GB free of 200 GB gives 10.0. A capacity of 0
			// gives NaN or infinity, and NaN fails every comparison below, so it raises no alert.
			Double diskFreePercent = (diskFree.doubleValue() / diskCapacity.doubleValue()) * 100.0;

			// Continuing the example, a hard quota of 5 passes, while a soft quota of 15 warns.
			// Falling below the hard quota raises three error lines under one key and throws,
			// which skips any remaining paths and the volume check.
			if (diskFreePercent < hardQuotaNumber) {
				assureAlertError(diskHardQuotaMessage, diskHardQuotaMessage);
				assureAlertError(diskHardQuotaMessage, hardQuotaFreeSpaceMessage, hardQuotaNumber, disk.getDevice());
				assureAlertError(diskHardQuotaMessage, quotaRemainingMessage, NonLocalizedByteSizeFormatter.getFriendlyString(diskFree), NonLocalizedByteSizeFormatter.getFriendlyString(diskCapacity), diskFreePercent.longValue());
				throw new HardQuotaException();
			}
			
			// The soft quota check uses the same percentage against a larger threshold.
			if (diskFreePercent < softQuotaNumber) {
				// The lookup keeps the three soft quota lines from being added again on later
				// checks in the same run.
				if (TaskFacade.containsAlertWithKey(ctx, diskSoftQuotaMessage) == null) {
					assureAlertWarn(diskSoftQuotaMessage, diskSoftQuotaMessage);
					assureAlertWarn(diskSoftQuotaMessage, softQuotaFreeSpaceMessage, softQuotaNumber, disk.getDevice());
					assureAlertWarn(diskSoftQuotaMessage, quotaRemainingMessage, NonLocalizedByteSizeFormatter.getFriendlyString(diskFree), NonLocalizedByteSizeFormatter.getFriendlyString(diskCapacity), diskFreePercent.longValue());
				}
			}
		}
    	
    	VolumeCacheEntry volEntry;
    	Volume volume = diskSafePointer.getVolume();
    	// Disk safes without a volume are checked only against disk space.
    	if (volume == null) {
    		return;
    	}
    	
    	volEntry = VolumeCache.getInstance().getCacheEntry(volume);
    	
    	Double softQuota = volume.getSoftQuota();
    	Double hardQuota = volume.getHardQuota();
    	com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType type = volume.getVolumeQuotaType();
    	Double usedBytes = 0d;
    	
    	String softQuotaFriendlyString = null;
		String hardQuotaFriendlyString = null;
		String freeQuotaFriendlyString = null;
		
    	// The quota type decides how used bytes are measured. Any other type leaves usedBytes at 0
    	// and the friendly strings null.
    	switch (type) {
			case DELTA_SIZE: {
				usedBytes = volEntry.getTotalDeltaSize().doubleValue();
				softQuotaFriendlyString = NonLocalizedByteSizeFormatter.getFriendlyString(softQuota);
				hardQuotaFriendlyString = NonLocalizedByteSizeFormatter.getFriendlyString(hardQuota);
				freeQuotaFriendlyString = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(hardQuota - usedBytes));
				break;
			}
			case ON_DISK_SIZE: {
				usedBytes = volEntry.getOnDiskSize().doubleValue();
				softQuotaFriendlyString = NonLocalizedByteSizeFormatter.getFriendlyString(softQuota);
				hardQuotaFriendlyString = NonLocalizedByteSizeFormatter.getFriendlyString(hardQuota);
				freeQuotaFriendlyString = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(hardQuota - usedBytes));
				break;
			}
			// The default case leaves usedBytes at 0, so the comparisons below never exceed a
			// positive quota.
			default:
				break;
		}
		
    	// The percentage of the hard quota still free: with a hard quota of 100 GB and 80 GB used,
    	// it is 20.
    	Double hardQuotaFreePercent = ((hardQuota - usedBytes)/hardQuota)*100.0;
    	// Exceeding the hard quota adds warning lines, once per run, but always throws, so every
    	// later check also stops replication.
    	if (usedBytes > hardQuota) {
    		if (TaskFacade.containsAlertWithKey(ctx, volumeHardQuotaMessage) == null) {
    			assureAlertWarn(volumeHardQuotaMessage, volumeHardQuotaMessage);
				assureAlertWarn(volumeHardQuotaMessage, volumeHardQuotaExceededMessage, hardQuotaFriendlyString, volume.getName());
				assureAlertWarn(volumeHardQuotaMessage, quotaRemainingMessage, freeQuotaFriendlyString, hardQuotaFriendlyString, hardQuotaFreePercent.longValue());
    		}
    		
    		throw new HardQuotaException();
    	}
    	
    	// Exceeding the soft quota only warns, and it returns early when that alert already
    	// exists.
    	if (usedBytes > softQuota) {
    		if (TaskFacade.containsAlertWithKey(ctx, volumeSoftQuotaMessage) != null) {
    			return;
    		}
    		
    		assureAlertWarn(volumeSoftQuotaMessage, volumeSoftQuotaMessage);
    		assureAlertWarn(volumeSoftQuotaMessage, volumeSoftQuotaExceededMessage, softQuotaFriendlyString, volume.getName());
    		assureAlertWarn(volumeSoftQuotaMessage, quotaRemainingMessage, freeQuotaFriendlyString, hardQuotaFriendlyString, hardQuotaFreePercent.longValue());
    	}
	}
    
    /**
     * Picks the oldest recovery points by ID to delete, so the number of deletable points falls to
     * the policy limit. No point that is the newest complete copy of some device is ever picked.
     */
    private List<Long> getRecoveryPointsToDelete() throws InterruptedException {
    	List<Long> deletePoints = new ArrayList<Long>();
    	Integer keepPointCount = policySpec.getRecoveryPointLimit();
    	info(keepingRecoveryPointsMessage, keepPointCount);
    	List<RecoveryPoint> recoveryPoints = this.dsmd.getNondeletedRecoveryPoints();
    	// Sorts by the natural order of RecoveryPoint; because later points overwrite earlier ones
    	// in npMap, this order decides which point counts as the newest for each device.
    	Collections.sort(recoveryPoints);
    	List<RecoveryPoint> keepPoints = new ArrayList<RecoveryPoint>();
    	List<RecoveryPoint> candidatePoints = new ArrayList<RecoveryPoint>();
    	List<RecoveryPoint> deleteablePoints = new ArrayList<RecoveryPoint>();
    	
    	// Newest complete recovery point for each device; these are never deleted
    	Map<String, RecoveryPoint> npMap = new HashMap<String, RecoveryPoint>();
    	for(RecoveryPoint rp : recoveryPoints) {
    		
    		for(RecoveryPointMembership rpm : rp.getRecoveryPointMemberships()) {
    			if (rpm.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
    				npMap.put(rpm.getUniqueID(), rp);
    			}
    		}
    		
    		// Points that are backing up, deleting or locked are neither candidates nor counted
    		// toward the limit.
    		if (rp.getState() != RecoveryPoint.RecoveryPointState.BACKINGUP && rp.getState() != RecoveryPoint.RecoveryPointState.DELETING && rp.getState() != RecoveryPoint.RecoveryPointState.LOCKED) {
    			candidatePoints.add(rp);
    			deleteablePoints.add(rp);
    		}
    		
    		if (rp.getState() == RecoveryPoint.RecoveryPointState.AVAILABLE) {
    			keepPoints.add(rp);
    		}
    	}

    	// Protected points are removed from the candidates but still count in deleteablePoints, so
    	// they take up part of the kept allowance.
    	for (RecoveryPoint rp : npMap.values()) {
			candidatePoints.remove(rp);
		}
		
		// For example, with a limit of 3 and deletable IDs 1 to 6, where 6 and 5 are protected,
		// the candidates are 1 to 4, diff is min(6 - 3, 4), which is 3, and IDs 1, 2 and 3 are
		// deleted.
		if (deleteablePoints.size() > keepPointCount) {
			// Capped by the candidate count, so protected points can leave more than the limit in
			// place.
			Integer diff = Math.min(deleteablePoints.size() - keepPointCount, candidatePoints.size());
			Collections.sort(candidatePoints, recoveryPointIdComparator);
			for (int i=0;i<diff;i++) {
				deletePoints.add(candidatePoints.get(i).getId());
			}
		}
		
    	return deletePoints;
    }
    
    /**
     * Orders by ascending ID, so the loop in getRecoveryPointsToDelete takes the lowest IDs first,
     * whatever the natural order is.
     */
    static final Comparator<RecoveryPoint> recoveryPointIdComparator = new Comparator<RecoveryPoint>() {

		@Override
		public int compare(RecoveryPoint o1, RecoveryPoint o2) {
			return o1.getId().compareTo(o2.getId());
		}
		
	};

	/**
	 * Checks for interrupt, chooses the points to delete and, when there are any, hands them to
	 * doMerge.
	 */
	private void mergeRecoveryPoints() throws InterruptedException {
        checkInterrupt();
        List<Long> recoveryPointIDs = getRecoveryPointsToDelete();
        
		if (recoveryPointIDs.isEmpty()) {
			return;
		}
		
        setRunningStatus(mergingRecoveryPointsMessage);
        // A copy of the chosen IDs is stored in the context and saved before doMerge runs, so the
        // context records the merge plan even if merging fails.
        List<Long> v = new ArrayList<Long>(recoveryPointIDs);
        setContextData(decodedStrings[7], v);
        saveTaskExecutionContext();
        
        doMerge(recoveryPointIDs);
        info(rotationCompleteMessage);
    }
    
    /**
     * Builds one AgentBackupSpec per selected device, combining disk safe settings, recovery point
     * state, policy options, exclusions and the device's database instances.
     */
    private List<AgentBackupSpec> buildBackupSpecs(RecoveryPoint recoveryPoint, List<Device> devices, Boolean excludeKnownStores, Map<Device, List<InstanceDiscovery>> instanceMap){
        List<AgentBackupSpec> bsl = new ArrayList<AgentBackupSpec>();
        List<FileExclusion> kspExclusions = new ArrayList<FileExclusion>();

        // Paths of known disk safes are excluded when several agents exist or the policy asks for
        // it; with several agents, excludeKnownStores is not even evaluated.
        if (UIInsulator.getInstance().hasMultipleAgents() || excludeKnownStores) {
            List<DiskSafePointer> kspList = DiskSafeFacade.getDiskSafePointers( agent );
            for (DiskSafePointer ksp : kspList) {
            	kspExclusions.add(new FileExclusion(ksp.getDiskSafePath(), true, false));
            }
        }

		for (Device device : devices) {
			AgentBackupSpec bs = new AgentBackupSpec();

			bs.setDiskSafePointer(diskSafePointer);
			bs.setDiskSafePath( diskSafePointer.getFullDiskSafePath() );

			bs.setCompressionLevel( dsmd.getCompLevel() );
			bs.setCompressionType( dsmd.getCompType() );
			bs.setEncryptionType( dsmd.getEncryptionType() );
			bs.setRecoveryPointID( recoveryPoint.getId() );
			// Seed status and the last session key come from the recovery point for this device
			// ID, so each device gets its own values.
			bs.setSeed( recoveryPoint.wouldNewDeviceBeSeed( device.getUniqueID() ) );
			bs.setLastSessionKey( recoveryPoint.getLastSessionKey( device.getUniqueID() ) );
			bs.setEncryptNet( true );
			bs.setForceMD5( policySpec.getForceMD5() );
			bs.setSkipAllVSSWriters( policySpec.getSkipAllVSSWriters() );
			bs.setExcludeKnownDiskSafes( policySpec.getExcludeKnownDiskSafes() );

			// Compiled once for each device, which gives each spec its own list before the shared
			// exclusions are added; the flag tells the compiler whether the agent runs Windows.
			List<FileExclusion> exclusions = ExcludeUtil.compileSelectedExclusions( policySpec.getFileAndFolderExcludes(), osFlags.equals(CommonProto.SystemVersionInfo.OsFlags.Windows) );
			exclusions.addAll(kspExclusions);
			exclusions.addAll(policySpec.getAdvancedExcludes());
			bs.setExclusions(exclusions);
			
			bs.setDeviceID( device.getUniqueID() );
			bs.setLastDevicePath( device.getLastDevicePath() );
			bs.setLastDeviceSize( device.getLastDeviceSize() );
			bs.setDeviceType( device.getDeviceType() );
			bs.setContentType( device.getContentType() );
			bs.setLastDiskInfo( device.getLastDiskInfo() );
			bs.setLastFileSystemProperties( device.getLastFileSystemProperties() );
			
			// Null for devices that have no discovered database instances.
			List<InstanceDiscovery> devInstances = instanceMap.get(device);
			bs.setDatabaseInstances(devInstances);
			
			bsl.add(bs);
		}
		
        return bsl;
    }
    
    /**
     * Writes each partition-table device into the recovery point as its own member, inside a
     * sector-writer transaction.
     */
    private void addPartitionTableMembers(RecoveryPoint recoveryPoint, List<Device> partitionTables) throws InterruptedException {
        setRunningStatusAndLogInfo(partitionTableReplicationMessage);
        
		for (Device device : partitionTables) {
			setRunningStatusAndLogInfo(partitionTableDiskMessage, device.getLastDevicePath());
        
			boolean ptSuccess = false;
	        // The member is started before the agent is asked, so it always exists and is always
	        // completed in the finally block.
	        SectorWriter secWriter = recoveryPoint.startAddPartitionTableMember(device.getUniqueID(), device.getDeviceType(), device.getContentType(), device.getLastDeviceSize(), device.getLastDevicePath(), device.getLastDiskInfo(), device.getLastFileSystemProperties(), RecoveryPointMembership.BackupType.PARTITION_TABLE);
	        secWriter.startTransaction();
	        
	        try {
	            EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, recoveryPoint));
	            AgentBackupPartitionTableWorker worker = new AgentBackupPartitionTableWorker(ctx, channel, device.getUniqueID());
	            worker.run();
	            ptSuccess = worker.getSuccessful();
	            
	            // Sectors are copied only when the worker reports success. A worker that returns
	            // unsuccessful without throwing raises no alert but still completes the member as
	            // failed.
	            if (ptSuccess){
	                Map<Long, byte[]> sectorMap = worker.getSectorDataMap();
	                Iterator<Long> iter = sectorMap.keySet().iterator();
	                for (;iter.hasNext();){
	                	long sec = iter.next();
	                	secWriter.addSector(sec, sectorMap.get(sec));
	                }
	            }
	            
	        } catch (WorkerException ex) {
	            // A failure on one disk is alerted and the loop goes on to the next disk.
	            assureAlertErrorWithException(ex, partitionTableReplicationFailedMessage, partitionTableDiskFailedMessage, device.getLastDevicePath());
	        } finally {
	        	// Closing the writer and completing the member with ptSuccess records the outcome,
	        	// whether or not an exception occurred.
	        	secWriter.close(ptSuccess);
	            recoveryPoint.memberComplete(ptSuccess, device.getUniqueID(), null);
	            EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, recoveryPoint));
	        }
    	}
		
    }
    
    /**
     * Replicates devices in spec order and checks quotas before each one, because earlier devices
     * consume space.
     */
    private void backupDevices(RecoveryPoint recoveryPoint, List<AgentBackupSpec> backupSpecs) throws InterruptedException {
        
		for (AgentBackupSpec bs : backupSpecs){
			try{
                // A quota read error or a hard quota returns at once, leaving the remaining
                // devices untried.
                checkQuotas();
	        } catch (IOException e){
	        	this.assureAlertError(quotaReadFailedMessage, quotaReadFailedMessage);
	        	return;
	        } catch (HardQuotaException e){
	        	this.assureAlertError(diskHardQuotaMessage, terminatingHardQuotaMessage);
	            return;
	        }

	        backupDevice(recoveryPoint, bs);
	        
	        // A hard quota reported by the agent during a device also stops the loop.
	        if (hardQuotaReached) {
	            break;
	        }
	    }
        
    }

	/**
	 * Replicates one device. A request worker first negotiates with the agent, then database
	 * details are discovered and a backup type chosen, and an AgentBackupWorker streams blocks
	 * into a new member. managementSuccess stays false unless that worker reaches SUCCESS and the
	 * member finishes without error. The outer finally block always reports it to the device
	 * stats.
	 */
	private void backupDevice(RecoveryPoint recoveryPoint, AgentBackupSpec bs) throws InterruptedException {
        boolean managementSuccess = false;
        String deviceId = bs.getDeviceID();
        // Can be null when the device was never registered in the stats, so every use below is
        // guarded.
        DataProtectionPolicyDeviceStats deviceStats = this.policyStats.getStatsForDevice(bs.getDeviceID());
        
		try {
		    checkInterrupt();
		    
		    if (deviceStats != null){
		    	deviceStats.startedDevice();
		    }
		    saveTaskExecutionContext();	
		    
            String devicePath = bs.getLastFileSystemProperties().getPrimaryMountPoint();
		    setRunningStatusAndLogInfo(requestingReplicationMessage, devicePath, deviceId);
		    
		    // If the request fails, the method returns before any member is added, and the outer
		    // finally block records the device as failed.
		    AgentBackupRequestWorker bsw = new AgentBackupRequestWorker(ctx, channel, BackupProto.BackupRequest.BackupMode.AllBlocks, bs, deviceStats);
		    try {
		    	bsw.run();
		    } catch (AgentWorkerException ex) {
		        assureAlertErrorWithException(ex, devicesFailedReplicationMessage, deviceReplicationErrorMessage, devicePath, deviceId);
		        return;
		    }
		    
		    // Overwrites the policy-wide value for each device, so after the loop it holds the
		    // last device's result.
		    this.policyStats.setDefaultPathsExcluded(bsw.getDefaultPathsExcluded());
		    saveTaskExecutionContext();

		    List<InstanceDiscovery> bsInstances = bs.getDatabaseInstances();
		    List<DatabaseInstance> databaseInstances = new ArrayList<DatabaseInstance>();
		    
		    // For each instance mapped to this device, every database gets detailed discovery
		    // through the instance's connection.
		    if (bsInstances != null) {
		    	info(databasesDetectedMessage);
		    	bsInstances = bs.getDatabaseInstances();
		    	
		    	for (InstanceDiscovery instance : bsInstances) {
		    		DatabaseInstance di = DatabaseFacade.translateForMetaData(instance);
		    		List<Database> databases = new ArrayList<Database>();
		    		DatabaseConnection dc = instance.getConnection();
		    		for (DatabaseDiscovery database : instance.getDatabases()){
		    			info( detailedDiscoveryMessage, database.getName());
		    			DatabaseDiscoveryWorker ddw = new DatabaseDiscoveryWorker(this.ctx, dc, database, true);
		    			try {
		    				ddw.run();
		    				Database tempDatabase = DatabaseFacade.translateForMetaData(ddw.getDatabaseDiscovery());
		    				tempDatabase.setDatabaseInstance(di);
		    				databases.add(tempDatabase);
		    			} catch (WorkerException ex) {
		    				// A database that fails discovery is alerted and left out, but its
		    				// instance is still recorded.
		    				assureAlertErrorWithException(ex, databasesDiscoveryFailedMessage, databaseDiscoveryFailedMessage, database.getName());
		    			}
		    		}
		    		
		    		// An instance whose databases all failed is still recorded, with an empty
		    		// database list.
		    		di.setDatabases(databases);
		    		databaseInstances.add(di);
		    	}
		    }
		    
		    // The new session key comes from the request worker and is handed to
		    // finishAddNewMember.
		    byte[] newSessionKey = bsw.getNewSessionKey();
		    
		    checkInterrupt();

		    // Block counts from the agent are written into the spec's file-system properties
		    // before startAddMember, so the member is created with them.
		    bs.getLastFileSystemProperties().setNumberOfBlocks( bsw.getFileSystemNumBlocks() );
		    bs.getLastFileSystemProperties().setAllocatedBlocks( bsw.getFileSystemNumAllocatedBlocks() );
		
		    // A seed device gets SEED, a device needing checksums gets CHECKSUM with a message
		    // that depends on forceMD5, and any other device gets CHANGE_TRACKING.
		    if (bs.getSeed()) {
		    	setRunningStatusAndLogInfo(initialReplicaMessage, devicePath);
		    	bs.setBackupType(RecoveryPointMembership.BackupType.SEED);
		    } else if ( bsw.getNeedMd5s() ){
		    	if (bs.getForceMD5()) {
		    		setRunningStatusAndLogInfo(fullScanForcedMessage, devicePath);
		    		bs.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
		    	} else {
		    		setRunningStatusAndLogInfo(fullScanCdpOutOfSyncMessage, devicePath);
		    		bs.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
		    	}
		    } else {
		    	setRunningStatusAndLogInfo(cdpReplicationMessage, devicePath);
		    	bs.setBackupType(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
		    }
		    
		    if (deviceStats != null) {
		        deviceStats.setBackupType( bs.getBackupType() );
		    }
		    BlockWriter blockWriter;
		    
		    setVerboseRunningStatus(addingDeviceMessage);
		    // If the member cannot be started, the method returns before finishAddNewMember; that
		    // return is also what makes blockWriter definitely assigned below.
		    try {
		        blockWriter = recoveryPoint.startAddMember(deviceId, bs.getDeviceType(), bs.getContentType(), bs.getLastDeviceSize(), bs.getLastDevicePath(), bs.getLastDiskInfo(), bs.getLastFileSystemProperties(), bs.getBackupType(), databaseInstances);
		    } catch (BlockStoreException ex) {
		        assureAlertErrorWithException(ex, devicesFailedReplicationMessage, deviceReplicationErrorMessage, devicePath, deviceId);
		        return;
		    }
		    
		    checkInterrupt();
		    EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, recoveryPoint));
		    saveTaskExecutionContext();	    
		
		    AgentBackupWorker backupWorker = null;
		    try {
		        RecoveryPointReader recoveryPointReader = null;
		        BlockReader blockReader = null;
		        try {
		        	// The previous recovery point's reader for this device may be null, for
		        	// example on a seed, and the backup worker then gets a null reader.
		        	blockReader = recoveryPoint.getLastRecoveryPointReader(deviceId, null);
		        	if (blockReader != null) {
		        		recoveryPointReader = blockReader.getRecoveryPointReader();
		        	}
		        	
		        	checkInterrupt();
		        	
		        	// The worker writes through the new member's writer and reads from the
		        	// previous point; the reader is closed in the finally block even if the worker
		        	// throws.
		        	backupWorker = new AgentBackupWorker(ctx, channel, BackupProto.BackupRequest.BackupMode.AllBlocks, bs, blockWriter.getRecoveryPointWriter(), recoveryPointReader, deviceStats);

		        	checkInterrupt();
		        	backupWorker.run();
		        } finally {
		        	if (blockReader != null) {
		        		blockReader.close();
		        	}
		        }
		    } catch (AgentWorkerException ex) {
		        // A hard quota hit on the server side sets hardQuotaReached, so backupDevices
		        // stops after this device; other agent failures are alerted as device errors.
		        if (ex.getCause() instanceof HardQuotaException) {
		        	assureAlertError(diskHardQuotaMessage, terminatingHardQuotaMessage);
		        	hardQuotaReached = true;
		        } else {
		            assureAlertErrorWithException(ex, devicesFailedReplicationMessage, deviceReplicationErrorMessage, devicePath, deviceId);
		        }
		    } catch (BlockStoreException ex) {
		        assureAlertErrorWithException(ex, devicesFailedReplicationMessage, deviceReplicationErrorMessage, devicePath, deviceId);
		    } finally {
		    	// backupWorker stays null when an exception occurred before it was built, and
		    	// managementSuccess then remains false.
		    	if (backupWorker != null) {
		    		managementSuccess = backupWorker.getWorkerState() == IAgentWorker.WorkerState.SUCCESS;
		    	}
		    	
		    	try {
		    		// Called for every started member, with its outcome and the new session key;
		    		// if finishing fails, the device counts as failed.
		    		recoveryPoint.finishAddNewMember(managementSuccess, deviceId, blockWriter, newSessionKey);
		    	} catch (BlockStoreException ex) {
		    		managementSuccess = false;
		    		assureAlertErrorWithException(ex, devicesFailedReplicationMessage, deviceReplicationErrorMessage, devicePath, deviceId);
		    	}
		        
		        EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, recoveryPoint));
		    }
		} finally {
			// Runs on every path, including early returns, so the device's stats always close with
			// its final outcome.
			if (deviceStats != null){
                deviceStats.finishedDevice(managementSuccess);
            }
            saveTaskExecutionContext();
		}
    }
    

}
