/*
 * Sends the backup request for one device, built from the mode and the spec, and keeps the agent's
 * reply. The getters read that reply, so they work only after run returns normally; before that,
 * response is null and they throw NullPointerException. A failed send or receive throws
 * AgentWorkerException with the IOException as its cause. An error text in the reply also throws
 * AgentWorkerException.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class AgentBackupRequestWorker {
	@I18NMessage("The agent refused the backup of device {0}: {1}")
	public static final String BACKUP_REFUSED = "AgentBackupRequestWorker.backup-refused";

	private final AgentChannel channel;

	private final BackupProto.BackupRequest.BackupMode mode;

	private final AgentBackupSpec spec;

	private final DataProtectionPolicyDeviceStats deviceStats;

	private BackupProto.BackupResponse response;

	public AgentBackupRequestWorker(TaskExecutionContext ctx, AgentChannel channel, BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec spec, DataProtectionPolicyDeviceStats deviceStats) {
		this.channel = channel;
		this.mode = mode;
		this.spec = spec;
		this.deviceStats = deviceStats;
	}

	public void run() throws AgentWorkerException {
		// The spec's seed and forceMD5 are Boolean objects, and the protobuf setters take
		// primitives. If either is null, unboxing throws NullPointerException before anything is
		// sent.
		BackupProto.BackupRequest.Builder request = BackupProto.BackupRequest.newBuilder()
				.setMode(mode)
				.setDeviceId(spec.getDeviceID())
				.setSeed(spec.getSeed())
				.setForceMd5(spec.getForceMD5());
		// The session key is optional. ByteString.copyFrom copies the bytes, so later changes to
		// the spec's array do not reach the request.
		if (spec.getLastSessionKey() != null) {
			request.setLastSessionKey(ByteString.copyFrom(spec.getLastSessionKey()));
		}
		try {
			channel.send(CommonProto.Request.newBuilder().setBackup(request).build());
			response = channel.receive(BackupProto.BackupResponse.parser());
		} catch (IOException e) {
			throw new AgentWorkerException(e, WorkerException.AGENT_CONNECTION_FAILED, e.getMessage());
		}
		// The reply is stored before this check, so after a refusal the getters still read the
		// refused reply.
		if (!response.getError().isEmpty()) {
			throw new AgentWorkerException(BACKUP_REFUSED, spec.getDeviceID(), response.getError());
		}
		// The stats are optional. Their total is the allocated block count, not the file system's
		// full block count.
		if (deviceStats != null) {
			deviceStats.setTotalBlocks(response.getFileSystemNumAllocatedBlocks());
		}
	}

	public List<String> getDefaultPathsExcluded() {
		return response.getDefaultPathsExcludedList();
	}

	/**
	 * Returns an empty array when the agent sent no new key, since a protobuf bytes field defaults
	 * to empty.
	 */
	public byte[] getNewSessionKey() {
		return response.getNewSessionKey().toByteArray();
	}

	/**
	 * A protobuf numeric field is never null, so these boxed values are 0 rather than null when
	 * the agent leaves them unset.
	 */
	public Long getFileSystemNumBlocks() {
		return response.getFileSystemNumBlocks();
	}

	public Long getFileSystemNumAllocatedBlocks() {
		return response.getFileSystemNumAllocatedBlocks();
	}

	/**
	 * Reports the reply's needChecksums flag.
	 */
	public boolean getNeedMd5s() {
		return response.getNeedChecksums();
	}
}
