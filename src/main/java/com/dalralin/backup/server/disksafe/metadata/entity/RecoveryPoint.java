/*
 * Keeps one recovery point of a disk safe and drives the backup of each device into it. A device
 * joins through startAddMember, which opens its block store and returns a writer sized in blocks,
 * or through startAddPartitionTableMember, which returns a sector writer. A member is finished
 * through finishAddNewMember or memberComplete, which move it from ADDING to COMPLETE or FAILED.
 * Block writers that were started but not finished stay in a transient list until close() releases
 * them. The point itself goes from BACKINGUP to AVAILABLE through backupFinished, and save()
 * stores the whole disk safe's metadata.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.DiskSafeBlockStore;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;
import com.dalralin.backup.server.disksafe.metadata.BlockReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.SectorWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class RecoveryPoint implements Comparable<RecoveryPoint>, Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(RecoveryPoint.class);

	@I18NMessage("Could not close the block store of device {0}")
	public static final String CLOSE_MEMBER_ERROR = "RecoveryPoint.close-member-error";

	public enum RecoveryPointState {
		BACKINGUP, AVAILABLE, LOCKED, DELETING
	}

	private DiskSafeMetaData diskSafe;

	private Long id;

	/**
	 * Milliseconds since the epoch, taken when the point is constructed. compareTo orders points
	 * by this value first.
	 */
	private Long createdOnTimestamp = System.currentTimeMillis();

	private OSType osType;

	private RecoveryPointState state = RecoveryPointState.BACKINGUP;

	private List<RecoveryPointMembership> memberships = new ArrayList<RecoveryPointMembership>();

	/**
	 * Transient, so it is absent after deserialization. readResolve rebuilds it as an empty list
	 * so that close() and the member methods can still use it.
	 */
	private transient List<BlockWriter> openWriters = new ArrayList<BlockWriter>();

	public RecoveryPoint(DiskSafeMetaData diskSafe, Long id, OSType osType) {
		this.diskSafe = diskSafe;
		this.id = id;
		this.osType = osType;
	}

	/**
	 * Runs after deserialization and swaps the missing writer list for an empty one. Without it,
	 * openWriters would be null and close() would throw.
	 */
	private Object readResolve() {
		openWriters = new ArrayList<BlockWriter>();
		return this;
	}

	public Long getId() {
		return id;
	}

	public Long getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public RecoveryPointState getState() {
		return state;
	}

	public void setState(RecoveryPointState state) {
		this.state = state;
	}

	public List<RecoveryPointMembership> getRecoveryPointMemberships() {
		return memberships;
	}

	/**
	 * Returns the first membership whose ID equals uniqueID. A null memberState matches any state.
	 * Returns null when nothing matches.
	 */
	public RecoveryPointMembership getMembership(String uniqueID, RecoveryPointMembership.MemberState memberState) {
		for (RecoveryPointMembership rpm : memberships) {
			if (rpm.getUniqueID().equals(uniqueID) && (memberState == null || rpm.getState() == memberState)) {
				return rpm;
			}
		}
		return null;
	}

	public void backupFinished() {
		state = RecoveryPointState.AVAILABLE;
	}

	public void save() throws MetaDataException {
		diskSafe.save();
	}

	// Closes the block stores of members that were started and never finished.
	public void close() {
		for (BlockWriter writer : openWriters) {
			// A writer that fails to close is only logged. The loop goes on, so the remaining
			// writers are still closed and the list is cleared afterwards.
			try {
				writer.close();
			} catch (BlockStoreException e) {
				log.warn(e, CLOSE_MEMBER_ERROR, id);
			}
		}
		openWriters.clear();
	}

	public Boolean wouldNewDeviceBeSeed(String uniqueID) {
		// True when the disk safe has no earlier point in which this device completed. In that
		// case a new member would start from nothing.
		return diskSafe.getLastCompletePoint(uniqueID, this) == null;
	}

	public byte[] getLastSessionKey(String uniqueID) {
		RecoveryPoint last = diskSafe.getLastCompletePoint(uniqueID, this);
		// Null when no earlier complete point exists. Otherwise the key is taken from that point's
		// COMPLETE membership for the device.
		return last == null ? null : last.getMembership(uniqueID, RecoveryPointMembership.MemberState.COMPLETE).getSessionKey();
	}

	public SectorWriter startAddPartitionTableMember(String uniqueID, Device.DeviceType deviceType, Device.ContentType contentType, Long deviceSize, String devicePath, DiskInfo diskInfo, FileSystemProperties fileSystemProperties, RecoveryPointMembership.BackupType backupType) {
		// The membership gets no database instances. The returned sector writer is not added to
		// openWriters, so close() does not release it.
		memberships.add(new RecoveryPointMembership(uniqueID, deviceType, contentType, deviceSize, devicePath, diskInfo, fileSystemProperties, backupType, null));
		return new SectorWriter(diskSafe.getSectorFile(id, uniqueID));
	}

	public void memberComplete(boolean success, String uniqueID, byte[] sessionKey) {
		// The device must still have a membership in ADDING; the first such membership is updated.
		// The session key is stored on failure too.
		RecoveryPointMembership rpm = getMembership(uniqueID, RecoveryPointMembership.MemberState.ADDING);
		rpm.setState(success ? RecoveryPointMembership.MemberState.COMPLETE : RecoveryPointMembership.MemberState.FAILED);
		rpm.setSessionKey(sessionKey);
	}

	// Opens the device's block store and adds this point to it; the member is recorded once the store took it.
	public BlockWriter startAddMember(String uniqueID, Device.DeviceType deviceType, Device.ContentType contentType, Long deviceSize, String devicePath, DiskInfo diskInfo, FileSystemProperties fileSystemProperties, RecoveryPointMembership.BackupType backupType, List<DatabaseInstance> databaseInstances) throws BlockStoreException {
		DiskSafeBlockStore store = diskSafe.openBlockStore(uniqueID);
		BlockWriter writer;
		try {
			long blockSize = diskInfo.getBlockSize();
			// The block count rounds up. For example, 10000 bytes with a 4096-byte block size
			// gives (10000+4095)/4096 = 3 blocks.
			writer = new BlockWriter(store, RecoveryPointWriter.open(store, id, (deviceSize + blockSize - 1) / blockSize));
		} catch (BlockStoreException e) {
			// The store is closed when the point can't be opened in it, so it isn't left open. No
			// membership is recorded in that case.
			store.close();
			throw e;
		}
		// The membership is added only after the writer exists. The writer is tracked so that
		// close() can release it if the member is never finished.
		memberships.add(new RecoveryPointMembership(uniqueID, deviceType, contentType, deviceSize, devicePath, diskInfo, fileSystemProperties, backupType, databaseInstances));
		openWriters.add(writer);
		return writer;
	}

	// The reader over the newest earlier point in which the device completed; null when there is none. The task passes null as the second argument.
	public BlockReader getLastRecoveryPointReader(String uniqueID, Object unused) throws BlockStoreException {
		RecoveryPoint last = diskSafe.getLastCompletePoint(uniqueID, this);
		if (last == null) {
			return null;
		}
		// The store is opened only when an earlier complete point exists. The caller owns the
		// returned reader, which is not tracked in openWriters.
		DiskSafeBlockStore store = diskSafe.openBlockStore(uniqueID);
		try {
			return new BlockReader(store, RecoveryPointReader.open(store, last.getId()));
		} catch (BlockStoreException e) {
			store.close();
			throw e;
		}
	}

	public void finishAddNewMember(boolean success, String uniqueID, BlockWriter writer, byte[] newSessionKey) throws BlockStoreException {
		// The membership state is set before the writer closes, so it is already recorded even if
		// close throws. Removing the writer first keeps close() from closing it a second time.
		memberComplete(success, uniqueID, newSessionKey);
		openWriters.remove(writer);
		writer.close();
	}

	@Override
	public int compareTo(RecoveryPoint other) {
		// Ties on the timestamp fall back to the id. For example, two points made in the same
		// millisecond with ids 4 and 7 sort 4 first.
		int order = createdOnTimestamp.compareTo(other.createdOnTimestamp);
		return order != 0 ? order : id.compareTo(other.id);
	}
}
