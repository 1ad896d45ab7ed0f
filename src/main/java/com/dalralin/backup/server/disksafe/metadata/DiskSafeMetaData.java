/*
 * Java serialization writes the whole object graph, devices and recovery points included, into one
 * file in the disk safe directory. Adding or removing a recovery point saves at once, but device
 * changes through mergeDevice or setters wait for an explicit save(). Deleting a point first
 * removes its blocks from each member device's block store, opened per device through
 * openBlockStore. Only then does it drop the point and any partition table sector files.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.DiskSafeBlockStore;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionVault;
import com.dalralin.backup.server.disksafe.blockstore.InterruptChecker;
import com.dalralin.backup.server.disksafe.blockstore.SqliteBlockStore;
import com.dalralin.backup.server.disksafe.metadata.entity.CompressionLevel;
import com.dalralin.backup.server.disksafe.metadata.entity.CompressionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.OSType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

// The devices, recovery points and settings of a disk safe, kept serialized in the disk safe's folder;
// each device's blocks live in its own block store file beside it.
public class DiskSafeMetaData implements Serializable {
	private static final long serialVersionUID = 1L;

	@I18NMessage("Could not read the disk safe metadata in {0}")
	public static final String READ_ERROR = "DiskSafeMetaData.read-error";

	@I18NMessage("Could not write the disk safe metadata in {0}")
	public static final String WRITE_ERROR = "DiskSafeMetaData.write-error";

	@I18NMessage("Recovery point #{0} is not in the disk safe")
	public static final String RECOVERY_POINT_NOT_FOUND = "DiskSafeMetaData.recovery-point-not-found";

	static final String METADATA_FILE = "disksafe.metadata";

	/**
	 * A device's block store file is its unique ID plus this suffix; for example, ID abc gives
	 * abc.blockstore.
	 */
	public static final String BLOCK_STORE_SUFFIX = ".blockstore";

	/**
	 * Sector files are named per point and device, for example 7-abc.sectors for point 7 and
	 * device abc.
	 */
	static final String SECTORS_SUFFIX = ".sectors";

	static final int BLOCK_STORE_CACHE_SIZE = 2000;

	/**
	 * Not serialized: deserialization leaves it null, and load() sets it again.
	 */
	private transient File diskSafeDir;

	/**
	 * These defaults apply to new objects; a loaded object takes the saved values instead.
	 */
	private boolean backupAllFoundDevices = true;

	private boolean backupUnmountedDevices;

	private boolean backupPartitionTables = true;

	private EncryptionType encryptionType = EncryptionType.NONE;

	private CompressionType compType = CompressionType.NONE;

	private CompressionLevel compLevel = CompressionLevel.LOW;

	/**
	 * Only ever incremented, so ids stay unique even after points are deleted; it is saved with
	 * the rest of the state.
	 */
	private long nextRecoveryPointId = 1;

	private List<Device> devices = new ArrayList<Device>();

	private List<RecoveryPoint> recoveryPoints = new ArrayList<RecoveryPoint>();

	public DiskSafeMetaData(File diskSafeDir) {
		this.diskSafeDir = diskSafeDir;
	}

	/**
	 * Any I/O or class resolution failure becomes a MetaDataException that names the directory.
	 */
	public static DiskSafeMetaData load(File diskSafeDir) throws MetaDataException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(diskSafeDir, METADATA_FILE)))) {
			DiskSafeMetaData dsmd = (DiskSafeMetaData) in.readObject();
			// Must be restored before any file path is built, since the field comes back null.
			dsmd.diskSafeDir = diskSafeDir;
			return dsmd;
		} catch (IOException | ClassNotFoundException e) {
			throw new MetaDataException(e, READ_ERROR, diskSafeDir);
		}
	}

	/**
	 * Creates the directory if it is missing, then overwrites the metadata file with the full
	 * serialized state.
	 */
	public synchronized void save() throws MetaDataException {
		diskSafeDir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(diskSafeDir, METADATA_FILE)))) {
			out.writeObject(this);
		} catch (IOException e) {
			throw new MetaDataException(e, WRITE_ERROR, diskSafeDir);
		}
	}

	public boolean getBackupAllFoundDevices() {
		return backupAllFoundDevices;
	}

	public void setBackupAllFoundDevices(boolean backupAllFoundDevices) {
		this.backupAllFoundDevices = backupAllFoundDevices;
	}

	public boolean getBackupUnmountedDevices() {
		return backupUnmountedDevices;
	}

	public boolean getBackupPartitionTables() {
		return backupPartitionTables;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public CompressionType getCompType() {
		return compType;
	}

	public CompressionLevel getCompLevel() {
		return compLevel;
	}

	/**
	 * Returns the live list, so a caller's changes show up in the next save.
	 */
	public List<Device> getAllDevices() {
		return devices;
	}

	public List<Device> getNonremovedDevices() {
		List<Device> nonremoved = new ArrayList<Device>();
		for (Device device : devices) {
			if (device.getState() != Device.DeviceState.REMOVED) {
				nonremoved.add(device);
			}
		}
		return nonremoved;
	}

	/**
	 * Also true when there are no non-removed devices at all.
	 */
	public boolean allSelectedDevicesDisabled() {
		for (Device device : getNonremovedDevices()) {
			if (device.isEnabled()) {
				return false;
			}
		}
		return true;
	}

	// The agent's view of a device replaces the stored one; whether it is enabled stays the disk safe's choice.
	public void mergeDevice(Device device) {
		// indexOf goes through Device.equals, which compares only unique IDs, so a device with a
		// known ID replaces the stored entry in place.
		int index = devices.indexOf(device);
		if (index < 0) {
			// A new device is appended with whatever enabled flag it arrived with.
			devices.add(device);
		} else {
			device.setEnabled(devices.get(index).isEnabled());
			devices.set(index, device);
		}
	}

	/**
	 * Takes the next id, appends the point and saves. If the save throws, the point stays in
	 * memory and the id stays used.
	 */
	public synchronized RecoveryPoint newRecoveryPoint(OSType osType) throws MetaDataException {
		RecoveryPoint recoveryPoint = new RecoveryPoint(this, nextRecoveryPointId++, osType);
		recoveryPoints.add(recoveryPoint);
		save();
		return recoveryPoint;
	}

	public List<RecoveryPoint> getNondeletedRecoveryPoints() {
		return new ArrayList<RecoveryPoint>(recoveryPoints);
	}

	// The newest point before the given one in which the device completed.
	public RecoveryPoint getLastCompletePoint(String uniqueID, RecoveryPoint before) {
		// Ordered by RecoveryPoint.compareTo. For example, if A < B < C, the device completed in A
		// and B, and before is C, the result is B. With no match the result is null.
		RecoveryPoint last = null;
		for (RecoveryPoint rp : recoveryPoints) {
			if (rp.compareTo(before) < 0 && rp.getMembership(uniqueID, RecoveryPointMembership.MemberState.COMPLETE) != null && (last == null || rp.compareTo(last) > 0)) {
				last = rp;
			}
		}
		return last;
	}

	// Drops the point when no device (partition tables aside) completed in it.
	public synchronized boolean cleanupRecoveryPoint(Long id, boolean deleteIncomplete) throws MetaDataException {
		RecoveryPoint recoveryPoint = getRecoveryPoint(id);
		for (RecoveryPointMembership rpm : recoveryPoint.getRecoveryPointMemberships()) {
			// A complete member that is not a partition table keeps the point, whatever
			// deleteIncomplete is.
			if (rpm.getState() == RecoveryPointMembership.MemberState.COMPLETE && rpm.getBackupType() != RecoveryPointMembership.BackupType.PARTITION_TABLE) {
				return false;
			}
		}
		// With no completed members, the point is still kept unless deleteIncomplete is true; true
		// means it was removed.
		if (!deleteIncomplete) {
			return false;
		}
		removeRecoveryPoint(recoveryPoint);
		return true;
	}

	// Deletes the point's blocks from each device's block store, then the point itself.
	public void deleteRecoveryPoint(Long id, InterruptChecker checker) throws BlockStoreException, MetaDataException, InterruptedException {
		// Throws MetaDataException for an unknown id. DELETING is set only in memory, and the
		// previous state is kept to restore on failure.
		RecoveryPoint recoveryPoint = getRecoveryPoint(id);
		RecoveryPoint.RecoveryPointState previousState = recoveryPoint.getState();
		recoveryPoint.setState(RecoveryPoint.RecoveryPointState.DELETING);
		boolean deleted = false;
		try {
			for (RecoveryPointMembership rpm : recoveryPoint.getRecoveryPointMemberships()) {
				// Partition table members have no block store; removeRecoveryPoint deletes their
				// sector files.
				if (rpm.getBackupType() != RecoveryPointMembership.BackupType.PARTITION_TABLE) {
					BlockStore store = openBlockStore(rpm.getUniqueID());
					try {
						// Passes no cipher and no progress listener, only the interrupt checker.
						store.deleteRecoveryPoint(id, null, checker, null);
					} finally {
						store.close();
					}
				}
			}
			// Reached only when every store delete returned. Any exception or interrupt skips it,
			// so the finally block restores the previous state and the point is not removed.
			deleted = true;
		} finally {
			if (!deleted) {
				recoveryPoint.setState(previousState);
			}
		}
		removeRecoveryPoint(recoveryPoint);
	}

	/**
	 * Compares ids with equals, since they are Long objects; an unknown id throws instead of
	 * returning null.
	 */
	private RecoveryPoint getRecoveryPoint(Long id) throws MetaDataException {
		for (RecoveryPoint rp : recoveryPoints) {
			if (rp.getId().equals(id)) {
				return rp;
			}
		}
		throw new MetaDataException(null, RECOVERY_POINT_NOT_FOUND, id);
	}

	/**
	 * Deletes each partition table member's sector file, then drops the point from the list and
	 * saves.
	 */
	private synchronized void removeRecoveryPoint(RecoveryPoint recoveryPoint) throws MetaDataException {
		for (RecoveryPointMembership rpm : recoveryPoint.getRecoveryPointMemberships()) {
			if (rpm.getBackupType() == RecoveryPointMembership.BackupType.PARTITION_TABLE) {
				getSectorFile(recoveryPoint.getId(), rpm.getUniqueID()).delete();
			}
		}
		recoveryPoints.remove(recoveryPoint);
		save();
	}

	public DiskSafeBlockStore openBlockStore(String uniqueID) throws BlockStoreException {
		// Each call opens a separate store with incremental vacuum, which the caller must close.
		// The vault holds no pass and version 0, only the disk safe's encryption type.
		return DiskSafeBlockStore.open(new File(diskSafeDir, uniqueID + BLOCK_STORE_SUFFIX), BLOCK_STORE_CACHE_SIZE, SqliteBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, new EncryptionVault(null, 0, encryptionType));
	}

	public File getSectorFile(Long recoveryPointId, String uniqueID) {
		return new File(diskSafeDir, recoveryPointId + "-" + uniqueID + SECTORS_SUFFIX);
	}
}
