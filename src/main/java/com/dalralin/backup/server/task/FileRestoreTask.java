package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

// Only its class is named (by the task scheduler and Main): the smallest task of the hierarchy, it loads its context.
public class FileRestoreTask extends BaseMergeTask {
	private static final long serialVersionUID = 1L;

	public FileRestoreTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public boolean scheduleable() {
		return false;
	}

	@Override
	public void run() throws InterruptedException {
		setUp();
	}
}
