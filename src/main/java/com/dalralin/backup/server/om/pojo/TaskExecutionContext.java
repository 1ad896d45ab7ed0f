package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskExecutionContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Agent agent;

	private TaskInstance taskInstance;

	private DiskSafePointer diskSafePointer;

	private String status;

	private Map<String, Object> contextData = new HashMap<String, Object>();

	private List<TaskAlert> alerts = new ArrayList<TaskAlert>();

	private List<String> log = new ArrayList<String>();

	public Long getId() {
		return id;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Map<String, Object> getContextData() {
		return contextData;
	}

	public List<TaskAlert> getAlerts() {
		return alerts;
	}

	public List<String> getLog() {
		return log;
	}
}
