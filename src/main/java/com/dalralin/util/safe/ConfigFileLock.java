/*
 * fileLock is the process-wide lock that LicenseManager holds while it reads the license file.
 * LicenseManager writes errorMessage and valid directly, and they are volatile so other threads
 * see the latest values. A non-null errorMessage means the last load failed, and isLocked reports
 * exactly that.
 */
package com.dalralin.util.safe;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/* Serialises writes of the config and license files and answers from the license state */
public class ConfigFileLock {
    public static final Lock fileLock = new ReentrantLock();

    private static final ConfigFileLock instance = new ConfigFileLock();

    volatile String errorMessage;

    volatile boolean valid;

    public static ConfigFileLock getInstance() {
        return instance;
    }

    public boolean isLocked() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isConfigured() {
        return LicenseManager.getInstance().getLicenseCount() > 0;
    }

    public boolean isSetupPending() {
        return LicenseManager.getInstance().getLicenseCount() == 0;
    }
}
