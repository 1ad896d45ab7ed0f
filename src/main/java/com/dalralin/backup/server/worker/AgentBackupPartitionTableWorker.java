/*
 * Asks the agent, over an already open channel, for the partition table of one device. The
 * returned sectors are kept as sector number to bytes, sorted by number. Each run makes one
 * request and reads one reply. A transport failure or an error text in the reply throws
 * WorkerException. successful becomes true only after every sector is stored.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import mazz.i18n.annotation.I18NMessage;

public class AgentBackupPartitionTableWorker {
	@I18NMessage("The agent could not read the partition table of device {0}: {1}")
	public static final String PARTITION_TABLE_REFUSED = "AgentBackupPartitionTableWorker.partition-table-refused";

	private final AgentChannel channel;

	private final String deviceId;

	private boolean successful;

	/**
	 * The TreeMap keeps sectors in ascending order. If the reply repeats a sector number, the data
	 * that came last is kept.
	 */
	private final Map<Long, byte[]> sectorDataMap = new TreeMap<Long, byte[]>();

	public AgentBackupPartitionTableWorker(TaskExecutionContext ctx, AgentChannel channel, String deviceId) {
		this.channel = channel;
		this.deviceId = deviceId;
	}

	public void run() throws WorkerException {
		BackupProto.PartitionTable table;
		try {
			channel.send(CommonProto.Request.newBuilder().setPartitionTable(BackupProto.PartitionTableRequest.newBuilder().setDeviceId(deviceId)).build());
			table = channel.receive(BackupProto.PartitionTable.parser());
		} catch (IOException e) {
			// The IOException becomes the cause, and its message fills the connection-failure
			// text.
			throw new WorkerException(e, WorkerException.AGENT_CONNECTION_FAILED, e.getMessage());
		}
		// A non-empty error text means the agent refused the request, so no sectors are stored and
		// successful stays false.
		if (!table.getError().isEmpty()) {
			throw new WorkerException(PARTITION_TABLE_REFUSED, deviceId, table.getError());
		}
		for (BackupProto.Sector sector : table.getSectorsList()) {
			// toByteArray copies each sector's bytes, so the map's arrays do not share storage
			// with the received message.
			sectorDataMap.put(sector.getSector(), sector.getData().toByteArray());
		}
		successful = true;
	}

	public boolean getSuccessful() {
		return successful;
	}

	public Map<Long, byte[]> getSectorDataMap() {
		return sectorDataMap;
	}
}
