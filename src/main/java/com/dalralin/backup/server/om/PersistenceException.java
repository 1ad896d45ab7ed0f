/*
 * Localized exception built from a cause, a message key and the key's arguments.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.LocalizedException;

public class PersistenceException extends LocalizedException {
   public PersistenceException(Throwable cause, String key, Object... args) {
      super(cause, key, args);
   }
}
