/*
 * Each fire method hands the event service a task that logs a debug message. The message names the
 * disk safe path and, for recovery points, the point id and state. The message keys carry the
 * localized text.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.EventServiceWrapper;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

// The server's event log of changed disk safes and recovery points.
public class EventFacade {
	private static final Logger log = LoggerFactory.getLogger(EventFacade.class);

	@I18NMessage("Disk safe {0} updated")
	public static final String DISK_SAFE_UPDATED = "EventFacade.disk-safe-updated";

	@I18NMessage("Recovery point #{1} created in disk safe {0}")
	public static final String RECOVERY_POINT_CREATED = "EventFacade.recovery-point-created";

	@I18NMessage("Recovery point #{1} in disk safe {0} updated: {2}")
	public static final String RECOVERY_POINT_UPDATED = "EventFacade.recovery-point-updated";

	public static void fireDiskSafeUpdated(DiskSafePointer diskSafePointer) {
		// The path is read when the dispatched task runs, not when this method is called.
		EventServiceWrapper.getInstance().dispatch(() -> log.debug(DISK_SAFE_UPDATED, diskSafePointer.getDiskSafePath()));
	}

	public static void fireRecoveryPointCreated(RecoveryPointInfo info) {
		// RecoveryPointInfo holds the id and state copied when it was built, so later changes to
		// the point don't show in the message.
		EventServiceWrapper.getInstance().dispatch(() -> log.debug(RECOVERY_POINT_CREATED, info.getDiskSafePointer().getDiskSafePath(), info.getRecoveryPointId()));
	}

	public static void fireRecoveryPointUpdated(RecoveryPointInfo info) {
		EventServiceWrapper.getInstance().dispatch(() -> log.debug(RECOVERY_POINT_UPDATED, info.getDiskSafePointer().getDiskSafePath(), info.getRecoveryPointId(), info.getState()));
	}
}
