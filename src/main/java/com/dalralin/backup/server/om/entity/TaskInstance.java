/*
 * Serializable holder for a task's named data values. getDataValues returns the live map, so
 * callers change it in place.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaskInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> dataValues = new HashMap<String, Object>();

	public Map<String, Object> getDataValues() {
		return dataValues;
	}
}
