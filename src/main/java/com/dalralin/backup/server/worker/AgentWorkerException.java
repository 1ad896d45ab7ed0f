/*
 * A WorkerException subtype whose constructors hand the message key and arguments straight to
 * WorkerException.
 */
package com.dalralin.backup.server.worker;

public class AgentWorkerException extends WorkerException {
	private static final long serialVersionUID = 1L;

	public AgentWorkerException(String key, Object... args) {
		super(key, args);
	}

	public AgentWorkerException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}
