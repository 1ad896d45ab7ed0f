/*
 * Lookup helpers for a task instance's data values and for an execution context's alerts.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

public class TaskFacade {
	public static Object getTaskInstanceDataValue(TaskInstance taskInstance, String key) {
		// Null when the key is absent.
		return taskInstance.getDataValues().get(key);
	}

	public static TaskAlert containsAlertWithKey(TaskExecutionContext ctx, String alertKey) {
		// Returns the first alert whose key equals alertKey, or null when none does.
		for (TaskAlert alert : ctx.getAlerts()) {
			if (alert.getKey().equals(alertKey)) {
				return alert;
			}
		}
		return null;
	}
}
