/*
 * Lifecycle contract each server component here follows: start, shutdown, a started check and a
 * display name.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

public interface Wrapper {
   void start() throws StartupException;

   void shutdown() throws ShutdownException;

   boolean isStarted();

   String getName();
}
