/*
 * Holds one alert raised during a task run: a key, a title, a level and an ordered list of lines.
 * Each line keeps its message text, its arguments as strings and, when an exception is given, that
 * exception's cause chain joined into one string. Lines are only added through addLine. addLine
 * can raise the level to ERROR but never lowers it back to WARN.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// An alert of a task run: its lines say what failed, with the message's arguments and the error behind it.
public class TaskAlert implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum AlertLevel {
		WARN, ERROR
	}

	public static class Line implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String text;

		private final List<String> args = new ArrayList<String>();

		private final String error;

		/**
		 * args must not be null, since the loop walks the array. Null elements become the text
		 * "null" through String.valueOf.
		 */
		Line(String text, Object[] args, Exception e) {
			this.text = text;
			for (Object arg : args) {
				this.args.add(String.valueOf(arg));
			}
			StringBuilder chain = new StringBuilder();
			// Walks from the exception to its root cause, putting " <- " between entries. An
			// IOException caused by an EOFException gives "java.io.IOException: a <-
			// java.io.EOFException: b".
			for (Throwable t = e; t != null; t = t.getCause()) {
				chain.append(chain.length() > 0 ? " <- " : "").append(t);
			}
			// The chain is empty only when e is null, and then error stays null rather than
			// holding an empty string.
			this.error = e == null ? null : chain.toString();
		}

		public List<String> getArgs() {
			return args;
		}

		public String getError() {
			return error;
		}
	}

	private String key;

	private String title;

	private AlertLevel level;

	private List<Line> lines = new ArrayList<Line>();

	/**
	 * The level given here is only a starting point, because a later ERROR line can raise it.
	 */
	public TaskAlert(String key, String title, AlertLevel level) {
		this.key = key;
		this.title = title;
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public AlertLevel getLevel() {
		return level;
	}

	public List<Line> getLines() {
		return lines;
	}

	// An error line makes the whole alert an error.
	public void addLine(AlertLevel lineLevel, String text, Object[] args, Exception e) {
		if (lineLevel == AlertLevel.ERROR) {
			level = AlertLevel.ERROR;
		}
		lines.add(new Line(text, args, e));
	}
}
