/*
 * getInstance lazily creates the single instance and loads it once, storing a load failure in
 * ConfigFileLock's errorMessage instead of throwing it. refresh resets the licenses, the checks
 * and both ConfigFileLock fields, then reads the whole file while holding ConfigFileLock.fileLock.
 * It parses the data as one LicenseInfo, runs an expiration check for each license, and sets valid
 * if any license is licensed. A missing file leaves zero licenses, no error and valid false.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/* Holds the installed licenses, read from the license file that LicenseActivator writes */
public class LicenseManager {
    @I18NMessage("Error reading the license file {0}")
    public static final String READ_ERROR = "LicenseManager.read-error";

    @I18NMessage("The license file {0} is not valid")
    public static final String PARSE_ERROR = "LicenseManager.parse-error";

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    private static LicenseManager instance;

    private final List<LicenseInfo> licenses = new ArrayList<LicenseInfo>();

    private final List<LicenseExpirationCheck> checks = new ArrayList<LicenseExpirationCheck>();

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
            try {
                instance.refresh();
            } catch (ServerException e) {
                ConfigFileLock.getInstance().errorMessage = e.getMessage();
            }
        }
        return instance;
    }

    public synchronized void refresh() throws ServerException {
        ConfigFileLock lock = ConfigFileLock.getInstance();
        // Clearing first means each early return below leaves an empty state and never the
        // previous licenses.
        licenses.clear();
        checks.clear();
        lock.errorMessage = null;
        lock.valid = false;

        File file = LicenseActivator.getLicenseFile();
        if (!file.isFile()) {
            return;
        }
        byte[] data;
        ConfigFileLock.fileLock.lock();
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new ServerException(e, READ_ERROR, file);
        } finally {
            ConfigFileLock.fileLock.unlock();
        }

        try {
            licenses.add(new LicenseInfo(data, 0, data.length));
        } catch (CryptoException e) {
            log.warn(e, PARSE_ERROR, file);
            lock.errorMessage = e.getMessage();
            return;
        }

        for (LicenseInfo info : licenses) {
            // SECONDS_PER_DAY * 1000 is one day in milliseconds, and the second duration is seven
            // such days. The license uuid labels the check.
            LicenseExpirationCheck check = new LicenseExpirationCheck(new LicenseSettings(info),
                    SafeRmbClient.SECONDS_PER_DAY * 1000L, 7L * SafeRmbClient.SECONDS_PER_DAY * 1000L, info.getUuid().toString());
            check.check();
            checks.add(check);
            lock.valid |= check.isLicensed();
        }
    }

    public int getLicenseCount() {
        return licenses.size();
    }

    public synchronized List<LicenseInfo> getLicenses() {
        // Returns a copy made under the lock, so callers can iterate while another thread
        // refreshes.
        return new ArrayList<LicenseInfo>(licenses);
    }
}
