package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskAlert implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum AlertLevel {
		ERROR, WARN
	}

	private String key;

	private AlertLevel level;

	private List<String> lines = new ArrayList<String>();

	public TaskAlert(String key, AlertLevel level) {
		this.key = key;
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public AlertLevel getLevel() {
		return level;
	}

	public List<String> getLines() {
		return lines;
	}
}
