/*
 * A JPA entity for one task run. The agent is a many-to-one relation, the task instance and disk
 * safe pointer are stored as large objects, and the status is a plain column. The run data, alerts
 * and log are marked @Transient, so JPA skips them. Java serialization still writes them, because
 * that annotation is not the transient keyword. The three collections are created at declaration
 * and have no setters, so callers change the lists and map returned by the getters in place.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.task.BaseMergeTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

// Persisted with its agent and task class; the run's data, alerts and log go to the file the task writes
// (BaseMergeTask.saveTaskExecutionContext, at its steps and at each alert).
@Entity
public class TaskExecutionContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the persistence provider and null until the entity is stored;
	 * DataProtectionPolicyStats copies it at construction.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private Class<? extends BaseMergeTask> taskClass;

	@ManyToOne
	private Agent agent;

	/**
	 * Kept inside this row as a large object instead of as a relation to its own table.
	 */
	@Lob
	private TaskInstance taskInstance;

	@Lob
	private DiskSafePointer diskSafePointer;

	/**
	 * Holds the rendered text of the latest running-status message. setRunningStatus replaces it
	 * at each step rather than appending.
	 */
	private String status;

	/**
	 * Values put here are written with the context by ObjectOutputStream, so each must be
	 * Serializable for the save to succeed.
	 */
	@Transient
	private Map<String, Object> contextData = new HashMap<String, Object>();

	@Transient
	private List<TaskAlert> alerts = new ArrayList<TaskAlert>();

	@Transient
	private List<String> log = new ArrayList<String>();

	public Long getId() {
		return id;
	}

	public Class<? extends BaseMergeTask> getTaskClass() {
		return taskClass;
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
