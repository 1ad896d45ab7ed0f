/*
 * Subclasses must call setUp first, because it copies the task instance, disk safe pointer and
 * agent out of the context, and every helper reads those fields. The status, log and alert helpers
 * all write into the one shared context. Alerts and merge steps also rewrite the context file in
 * the disk safe directory. openDiskSafe must succeed before doMerge or returnDiskSafe is called,
 * and returnDiskSafe clears the metadata handle afterwards. MergeRecoveryPointsTask therefore
 * calls returnDiskSafe once, in a finally block, after a successful open.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

// A task on one disk safe and its agent: the state it works on, its status, log and alerts (kept in the
// TaskExecutionContext), opening the disk safe, the agent connection, and merging (deleting) recovery points.
public abstract class BaseMergeTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(BaseMergeTask.class);

	/**
	 * Each constant is a message key, and the annotation gives its default text. The {n}
	 * placeholders are filled from the arguments passed along with the key.
	 */
	@I18NMessage("Opening disk safe {0}")
	public static final String OPENING_DISK_SAFE = "BaseMergeTask.opening-disk-safe";

	@I18NMessage("Could not open disk safe")
	public static final String OPEN_DISK_SAFE_FAILED = "BaseMergeTask.open-disk-safe-failed";

	@I18NMessage("Could not open disk safe {0}")
	public static final String OPEN_DISK_SAFE_ERROR = "BaseMergeTask.open-disk-safe-error";

	@I18NMessage("Could not save disk safe {0}")
	public static final String SAVE_DISK_SAFE_ERROR = "BaseMergeTask.save-disk-safe-error";

	/**
	 * The {1,number,#} pattern prints the port without grouping, so 8080 appears as 8080 and not
	 * 8,080.
	 */
	@I18NMessage("Connecting to agent {0}:{1,number,#}")
	public static final String CONNECTING = "BaseMergeTask.connecting";

	@I18NMessage("Could not connect to the agent")
	public static final String CONNECT_FAILED = "BaseMergeTask.connect-failed";

	@I18NMessage("Could not connect to agent {0}:{1,number,#}")
	public static final String CONNECT_ERROR = "BaseMergeTask.connect-error";

	@I18NMessage("Merging recovery point #{0}")
	public static final String MERGING = "BaseMergeTask.merging";

	@I18NMessage("Recovery point #{0} merged")
	public static final String MERGED = "BaseMergeTask.merged";

	@I18NMessage("Errors encountered while merging recovery points")
	public static final String MERGE_FAILED = "BaseMergeTask.merge-failed";

	@I18NMessage("Could not merge recovery point #{0}")
	public static final String MERGE_ERROR = "BaseMergeTask.merge-error";

	@I18NMessage("Could not save the task state to {0}")
	public static final String SAVE_CONTEXT_ERROR = "BaseMergeTask.save-context-error";

	/**
	 * The context file name is the task's simple class name plus this suffix, for example
	 * MergeRecoveryPointsTask.context.
	 */
	static final String CONTEXT_SUFFIX = ".context";

	protected TaskExecutionContext ctx;

	protected DiskSafeMetaData dsmd;

	protected DiskSafePointer diskSafePointer;

	protected Agent agent;

	/**
	 * This field is marked transient so that serializing a task never tries to write an open
	 * connection. It is null before connectAndAuthenticate and again after closeConnection.
	 */
	protected transient AgentChannel channel;

	/**
	 * Set by authenticate from the agent's reply, and left unchanged when connecting fails.
	 */
	protected CommonProto.SystemVersionInfo.OsFlags osFlags;

	protected TaskInstance diskSafeTaskInstance;

	public BaseMergeTask(TaskExecutionContext ctx) {
		this.ctx = ctx;
	}

	public abstract boolean scheduleable();

	public abstract void run() throws InterruptedException;

	/**
	 * Must run before any other helper, because openDiskSafe, connectAndAuthenticate and
	 * saveTaskExecutionContext read these fields.
	 */
	protected void setUp() {
		diskSafeTaskInstance = ctx.getTaskInstance();
		diskSafePointer = ctx.getDiskSafePointer();
		agent = ctx.getAgent();
	}

	/**
	 * Thread.interrupted clears the flag as it reads it, so after this throws, the thread is no
	 * longer marked interrupted. doMerge also passes this method to deleteRecoveryPoint, so a long
	 * delete can stop partway.
	 */
	protected void checkInterrupt() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	// Written beside the disk safe's metadata, for whoever shows the task's progress.
	protected void saveTaskExecutionContext() {
		// Every save replaces the whole file, because FileOutputStream truncates it.
		File file = new File(diskSafePointer.getDiskSafeFile(), getClass().getSimpleName() + CONTEXT_SUFFIX);
		// The whole ctx graph is written, including contextData values and alert lines. Any value
		// that is not Serializable makes writeObject throw NotSerializableException, which is an
		// IOException.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(ctx);
		} catch (IOException e) {
			// A failed save is only sent to the logger, not to ctx's log, and the task carries on.
			log.warn(e, SAVE_CONTEXT_ERROR, file);
		}
	}

	/**
	 * The value is written out at the next save, so it needs to be Serializable.
	 */
	protected void setContextData(String key, Object value) {
		ctx.getContextData().put(key, value);
	}

	/**
	 * The message is rendered with its arguments, and the result replaces the previous status.
	 */
	protected void setRunningStatus(String key, Object... args) {
		ctx.setStatus(Msg.createMsg(key, args).toString());
	}

	protected void setRunningStatusAndLogInfo(String key, Object... args) {
		setRunningStatus(key, args);
		info(key, args);
	}

	/**
	 * Unlike setRunningStatusAndLogInfo, this logs only at debug level and adds nothing to ctx's
	 * log.
	 */
	protected void setVerboseRunningStatus(String key, Object... args) {
		setRunningStatus(key, args);
		log.debug(key, args);
	}

	/**
	 * The logger returns the rendered message, and its text is appended to ctx's log, so it is
	 * saved with the context.
	 */
	protected void info(String key, Object... args) {
		ctx.getLog().add(log.info(key, args).toString());
	}

	protected void warn(String key, Object... args) {
		ctx.getLog().add(log.warn(key, args).toString());
	}

	protected void logError(String msg, Object... args) {
		ctx.getLog().add(log.error(msg, args).toString());
	}

	protected void logErrorException(Exception e, String key, Object... args) {
		ctx.getLog().add(log.error(e, key, args).toString());
	}

	/**
	 * The plain variants always add a new alert. The assure variants add a line to an existing
	 * alert with the same key, if there is one.
	 */
	protected void alertError(String alertKey, String msgKey, Object... args) {
		alert(false, TaskAlert.AlertLevel.ERROR, null, alertKey, msgKey, args);
	}

	protected void alertErrorWithException(Exception e, String alertKey, String msgKey, Object... args) {
		alert(false, TaskAlert.AlertLevel.ERROR, e, alertKey, msgKey, args);
	}

	protected void assureAlertError(String alertKey, String msgKey, Object... args) {
		alert(true, TaskAlert.AlertLevel.ERROR, null, alertKey, msgKey, args);
	}

	protected void assureAlertErrorWithException(Exception e, String alertKey, String msgKey, Object... args) {
		alert(true, TaskAlert.AlertLevel.ERROR, e, alertKey, msgKey, args);
	}

	protected void assureAlertWarn(String alertKey, String msgKey, Object... args) {
		alert(true, TaskAlert.AlertLevel.WARN, null, alertKey, msgKey, args);
	}

	protected void assureAlertWarnWithException(Exception e, String alertKey, String msgKey, Object... args) {
		alert(true, TaskAlert.AlertLevel.WARN, e, alertKey, msgKey, args);
	}

	// An assured line joins the alert of that key, which is raised once; any other line raises a new alert.
	// The context file is written again with it, so the alert that ends a run is kept.
	private void alert(boolean assure, TaskAlert.AlertLevel level, Exception e, String alertKey, String msgKey, Object... args) {
		// With assure false, no lookup is made, so each call starts its own alert even when one
		// with that key exists.
		TaskAlert alert = assure ? TaskFacade.containsAlertWithKey(ctx, alertKey) : null;
		if (alert == null) {
			// The title is rendered from the alert key with no arguments, so alert keys such as
			// MERGE_FAILED have no placeholders.
			alert = new TaskAlert(alertKey, Msg.createMsg(alertKey).toString(), level);
			ctx.getAlerts().add(alert);
		}
		// The line's level picks the logger level, and e may be null when no exception goes with
		// the line.
		Msg msg = level == TaskAlert.AlertLevel.ERROR ? log.error(e, msgKey, args) : log.warn(e, msgKey, args);
		// When an assured WARN alert later gets an ERROR line, it becomes an ERROR. For example,
		// assureAlertWarn then assureAlertErrorWithException with the same key leaves one ERROR
		// alert with two lines.
		alert.addLine(level, msg.toString(), args, e);
		ctx.getLog().add(msg.toString());
		saveTaskExecutionContext();
	}

	protected boolean openDiskSafe() throws InterruptedException {
		// Only the status is set here, without a log entry, so a successful open leaves no line in
		// ctx's log.
		setRunningStatus(OPENING_DISK_SAFE, diskSafePointer.getDiskSafePath());
		try {
			dsmd = DiskSafeFacade.openDiskSafe(diskSafePointer);
		} catch (MetaDataException e) {
			// On failure, dsmd keeps its earlier value, normally null, and false is returned. The
			// caller must then skip both doMerge and returnDiskSafe.
			alertErrorWithException(e, OPEN_DISK_SAFE_FAILED, OPEN_DISK_SAFE_ERROR, diskSafePointer.getDiskSafePath());
			return false;
		}
		return true;
	}

	protected void returnDiskSafe() {
		try {
			// A failed save is logged into ctx's log but raises no alert.
			dsmd.save();
		} catch (MetaDataException e) {
			logErrorException(e, SAVE_DISK_SAFE_ERROR, diskSafePointer.getDiskSafePath());
		}
		// The handle is cleared even when the save fails, so a second call without a new open
		// throws NullPointerException.
		dsmd = null;
	}

	protected boolean connectAndAuthenticate() throws InterruptedException {
		setRunningStatus(CONNECTING, agent.getHostname(), agent.getPortNumber());
		try {
			// The channel is assigned before authenticating. If authenticate throws, the field
			// still holds the channel, so closeConnection can close it.
			channel = new AgentChannel(agent.getHostname(), agent.getPortNumber());
			osFlags = channel.authenticate(agent.getAuthenticationKey());
		} catch (IOException e) {
			alertErrorWithException(e, CONNECT_FAILED, CONNECT_ERROR, agent.getHostname(), agent.getPortNumber());
			return false;
		}
		return true;
	}

	protected void closeConnection() {
		// Safe to call more than once or without a connection, because the field is cleared after
		// closing.
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	// Deletes each point from the block stores of its devices and then from the disk safe.
	protected void doMerge(List<Long> recoveryPointIds) throws InterruptedException {
		for (Long id : recoveryPointIds) {
			// Checked before each point, so an interrupt stops between points and leaves the
			// finished ones merged.
			checkInterrupt();
			setRunningStatusAndLogInfo(MERGING, id);
			try {
				// An InterruptedException from the callback leaves the loop at once, before the
				// save below.
				dsmd.deleteRecoveryPoint(id, this::checkInterrupt);
				info(MERGED, id);
			} catch (BlockStoreException e) {
				// Every failed point adds a line to the same MERGE_FAILED alert, and the loop goes
				// on. For ids [3, 5] where 5 fails, the result is one alert with one line for #5,
				// and #3 is still merged.
				assureAlertErrorWithException(e, MERGE_FAILED, MERGE_ERROR, id);
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, MERGE_FAILED, MERGE_ERROR, id);
			}
			// Saved after every point, whether it succeeded or not, so the file always shows
			// progress through the latest id.
			saveTaskExecutionContext();
		}
	}
}
