/*
 * The error raised by the workers, with its message localised from an i18n key and arguments.
 * AGENT_CONNECTION_FAILED takes one argument, the underlying I/O error text, which fills {0}.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.util.LocalizedException;

import mazz.i18n.annotation.I18NMessage;

public class WorkerException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	@I18NMessage("The connection to the agent failed: {0}")
	public static final String AGENT_CONNECTION_FAILED = "WorkerException.agent-connection-failed";

	public WorkerException(String key, Object... args) {
		super(key, args);
	}

	public WorkerException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}
