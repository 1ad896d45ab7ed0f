/*
 * Checked exception that carries no message; its type alone tells the caller what happened.
 */
package com.dalralin.backup.server.exception;

public class HardQuotaException extends Exception {
	private static final long serialVersionUID = 1L;
}
