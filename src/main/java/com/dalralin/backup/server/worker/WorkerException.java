package com.dalralin.backup.server.worker;

import com.dalralin.util.LocalizedException;

public class WorkerException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public WorkerException(String key, Object... args) {
		super(key, args);
	}

	public WorkerException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}
