/*
 * Shared constants: the base name of the message bundle for localized text and the default agent
 * type.
 */
package com.dalralin;

import mazz.i18n.Msg;

public class GlobalConstants {
   public static final Msg.BundleBaseName bundleBaseName = new Msg.BundleBaseName("messages");
   public static final String defaultAgentType = "local";
}
