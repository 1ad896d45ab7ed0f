/*
 * Localized exception built from a cause, a message key and the key's arguments.
 */
package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

public class ShutdownException extends LocalizedException {
   public ShutdownException(Throwable cause, String key, Object... args) {
      super(cause, key, args);
   }
}
