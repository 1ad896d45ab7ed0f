/*
 * Localized exception built from a message key and its arguments, with or without a cause.
 */
package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

public class StartupException extends LocalizedException {
   public StartupException(String key, Object... args) {
      super(key, args);
   }

   public StartupException(Throwable cause, String key, Object... args) {
      super(cause, key, args);
   }
}
