/*
 * Answers SafeSettings queries from one LicenseInfo. A license is enabled and active when it has
 * at least one name. Features are found by a linear search, with null when absent, and the
 * interval is fixed at one day in milliseconds. The timestamp records when this object was
 * created. The settings are always read-only, and the locked state is the global ConfigFileLock
 * one, not a per-license one.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

/* The settings of one installed license */
class LicenseSettings implements SafeSettings {
    private final LicenseInfo info;

    private final long timestamp = System.currentTimeMillis();

    LicenseSettings(LicenseInfo info) {
        this.info = info;
    }

    public boolean isEnabled() {
        return !info.getNames().isEmpty();
    }

    public CDP3Feature getFeature(long featureId) {
        for (CDP3Feature feature : info.getFeatures()) {
            if (feature.getId() == featureId) {
                return feature;
            }
        }
        return null;
    }

    public long getInterval() {
        return SafeRmbClient.SECONDS_PER_DAY * 1000L;
    }

    public UUID getUuid() {
        return info.getUuid();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return isEnabled();
    }

    public boolean isLocked() {
        return ConfigFileLock.getInstance().isLocked();
    }

    public boolean isReadOnly() {
        return true;
    }
}
