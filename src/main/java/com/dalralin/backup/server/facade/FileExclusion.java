/*
 * Serializable exclusion rule: a path, whether it applies recursively, and whether matching
 * ignores case. Only the constructor sets these fields.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

public class FileExclusion implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;

	private boolean recursive;

	private boolean ignoreCase;

	public FileExclusion(String path, boolean recursive, boolean ignoreCase) {
		this.path = path;
		this.recursive = recursive;
		this.ignoreCase = ignoreCase;
	}
}
