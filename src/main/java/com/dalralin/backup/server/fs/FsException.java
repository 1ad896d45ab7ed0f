/*
 * IOException whose message is the localized text for a key and its arguments, built at
 * construction.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;

import mazz.i18n.Msg;

public class FsException extends IOException {
	public FsException(String key, Object... args) {
		super(Msg.createMsg(key, args).toString());
	}
}
