/*
 * A rate-limited license check shared by the concrete license types. check runs the subclass's
 * checkExpiration at most once per solidElapsedTime milliseconds, records when it last succeeded,
 * and logs any failure instead of rethrowing it. checkFallback then lets callers treat a failed
 * check as good while the last success is within gracePeriod milliseconds.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class LicenseBase {
    @I18NMessage("License check {0} failed")
    public static final String CHECK_FAILED = "LicenseBase.check-failed";

    protected static final Logger log = LoggerFactory.getLogger(LicenseBase.class);

    private final SafeSettings settings;

    private final long solidElapsedTime;

    private final long gracePeriod;

    private final String testInfo;

    private long lastCheck;

    private long lastSuccess;

    public LicenseBase(SafeSettings settings, long solidElapsedTimeTest, long gracePeriodTest, String testInfo) {
        this.settings = settings;
        this.solidElapsedTime = solidElapsedTimeTest;
        this.gracePeriod = gracePeriodTest;
        this.testInfo = testInfo;
    }

    public SafeSettings getSettings() {
        return settings;
    }

    public abstract boolean isLicensed();

    protected abstract void checkExpiration() throws ServerException, CryptoException;

    protected abstract void logResult();

    /* A failed check still counts while the last good one is within the grace period */
    boolean checkFallback() {
        return lastSuccess > 0 && System.currentTimeMillis() - lastSuccess <= gracePeriod;
    }

    /* Runs the check unless the last one is more recent than the solid elapsed time */
    public void check() {
        long now = System.currentTimeMillis();
        // lastCheck is set before the check runs, so a failing check also waits out the interval.
        // For example, with solidElapsedTime 1000, calls at 0, 500 and 1200 ms run the check only
        // at 0 and 1200.
        if (lastCheck > 0 && now - lastCheck < solidElapsedTime) {
            return;
        }
        lastCheck = now;
        try {
            checkExpiration();
            lastSuccess = now;
            logResult();
        } catch (Exception e) {
            log.warn(e, CHECK_FAILED, testInfo);
        }
    }
}
