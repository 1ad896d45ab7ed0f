/*
 * run sets the state to RUNNING, streams and stores the device's blocks, and then ends in SUCCESS
 * or, on any exception, FAILED. One BlocksRequest is sent, and Blocks messages are read until one
 * is marked last. When a reader is given, each block is compared with the block of the same number
 * from it, and only new or differing data goes to the writer. Transfer counts go to the optional
 * device stats after each message. The first store failure is held until the whole stream is read.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.io.IOException;
import java.util.Arrays;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

// Receives the blocks of one device from the agent and writes those that differ from the previous recovery point.
public class AgentBackupWorker implements IAgentWorker {
	@I18NMessage("The agent stopped sending the blocks of device {0}: {1}")
	public static final String BLOCKS_REFUSED = "AgentBackupWorker.blocks-refused";

	@I18NMessage("Could not store the blocks of device {0}")
	public static final String WRITE_FAILED = "AgentBackupWorker.write-failed";

	@I18NMessage("Received {0} blocks of device {1}, wrote {2}")
	public static final String BLOCKS_RECEIVED = "AgentBackupWorker.blocks-received";

	private static final Logger log = LoggerFactory.getLogger(AgentBackupWorker.class);

	private final AgentChannel channel;

	private final BackupProto.BackupRequest.BackupMode mode;

	private final AgentBackupSpec spec;

	private final RecoveryPointWriter writer;

	private final RecoveryPointReader reader;

	private final DataProtectionPolicyDeviceStats deviceStats;

	/**
	 * Stays READY until run starts, and can be read through getWorkerState while a run is in
	 * progress.
	 */
	private WorkerState workerState = WorkerState.READY;

	public AgentBackupWorker(TaskExecutionContext ctx, AgentChannel channel, BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec spec, RecoveryPointWriter writer, RecoveryPointReader reader, DataProtectionPolicyDeviceStats deviceStats) {
		this.channel = channel;
		this.mode = mode;
		this.spec = spec;
		this.writer = writer;
		this.reader = reader;
		this.deviceStats = deviceStats;
	}

	public void run() throws AgentWorkerException {
		workerState = WorkerState.RUNNING;
		try {
			receiveBlocks();
			workerState = WorkerState.SUCCESS;
		} finally {
			// The finally block also catches runtime exceptions, so the state is never left
			// RUNNING once run exits.
			if (workerState != WorkerState.SUCCESS) {
				workerState = WorkerState.FAILED;
			}
		}
	}

	private void receiveBlocks() throws AgentWorkerException {
		String deviceId = spec.getDeviceID();
		// Only the first store failure is kept. After it, the remaining blocks are read and
		// counted but not compared or written.
		BlockStoreException writeFailure = null;
		long received = 0;
		long written = 0;
		try {
			channel.send(CommonProto.Request.newBuilder().setBlocks(BackupProto.BlocksRequest.newBuilder().setMode(mode).setDeviceId(deviceId)).build());
			BackupProto.Blocks blocks;
			do {
				blocks = channel.receive(BackupProto.Blocks.parser());
				// A refusal in any message throws at once, leaving the rest of the stream unread.
				if (!blocks.getError().isEmpty()) {
					throw new AgentWorkerException(BLOCKS_REFUSED, deviceId, blocks.getError());
				}
				// Counts the size of every block received in this message, including blocks
				// skipped after a store failure.
				long bytes = 0;
				// after a failed write the rest of the stream is still read, so the channel stays in step for the next device
				for (BackupProto.Block block : blocks.getBlocksList()) {
					byte[] data = block.getData().toByteArray();
					bytes += data.length;
					if (writeFailure != null) {
						continue;
					}
					try {
						// With no reader, every block is written. If the reader returns the same
						// bytes for block 7, block 7 is skipped. So with 100 blocks received and 3
						// differing, written ends at 3.
						if (reader == null || !Arrays.equals(reader.readBlock(block.getNumber()), data)) {
							writer.writeBlock(block.getNumber(), data);
							written++;
						}
					} catch (BlockStoreException e) {
						writeFailure = e;
					}
				}
				// received counts every block taken off the channel, whether it was written,
				// skipped as unchanged or skipped after a failure.
				received += blocks.getBlocksCount();
				if (deviceStats != null) {
					// Stats are updated once per message, so another thread reading them sees
					// progress advance message by message.
					deviceStats.addTransferred(blocks.getBlocksCount(), bytes);
				}
			} while (!blocks.getLast());
		} catch (IOException e) {
			// The IOException becomes the cause, and its message fills the connection-failure
			// text.
			throw new AgentWorkerException(e, WorkerException.AGENT_CONNECTION_FAILED, e.getMessage());
		}
		if (writeFailure != null) {
			// a write refused for the hard quota passes the quota on as the cause, for the task to stop on it
			Throwable cause = writeFailure.getCause() instanceof HardQuotaException ? writeFailure.getCause() : writeFailure;
			throw new AgentWorkerException(cause, WRITE_FAILED, deviceId);
		}
		// Logged only at debug level, and only after a stream with no store failure.
		log.debug(BLOCKS_RECEIVED, received, deviceId, written);
	}

	public WorkerState getWorkerState() {
		return workerState;
	}
}
