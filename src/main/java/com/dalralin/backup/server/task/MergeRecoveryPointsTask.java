/*
 * run loads the context fields and reads the ids stored under recoveryPointIds in the task
 * instance data. It merges them only when the disk safe opens. returnDiskSafe runs in a finally
 * block, so the metadata is saved even when doMerge is interrupted or a point fails.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.util.List;

// Merges (deletes) the recovery points that its task instance lists, on the disk safe of its context.
public class MergeRecoveryPointsTask extends BaseMergeTask {
	private static final long serialVersionUID = 1L;

	/**
	 * The key under which the task instance data holds the ids to merge.
	 */
	static final String RECOVERY_POINT_IDS = "recoveryPointIds";

	public MergeRecoveryPointsTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public boolean scheduleable() {
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() throws InterruptedException {
		setUp();
		// The cast is unchecked. A stored list holding anything other than Long fails with
		// ClassCastException only when doMerge reads an element, and a missing list fails there
		// with NullPointerException.
		List<Long> recoveryPointIds = (List<Long>) TaskFacade.getTaskInstanceDataValue(diskSafeTaskInstance, RECOVERY_POINT_IDS);
		if (openDiskSafe()) {
			try {
				doMerge(recoveryPointIds);
			} finally {
				returnDiskSafe();
			}
		}
	}
}
