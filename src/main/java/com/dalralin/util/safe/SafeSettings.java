/*
 * Declares a read-only settings contract: several boolean state checks, a feature lookup by
 * numeric id, and identity, timing and interval values.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

public abstract interface SafeSettings
{
  public abstract boolean isEnabled();

  public abstract CDP3Feature getFeature(long featureId);

  public abstract long getInterval();

  public abstract UUID getUuid();

  public abstract long getTimestamp();

  public abstract boolean isActive();

  public abstract boolean isLocked();

  public abstract boolean isReadOnly();
}
