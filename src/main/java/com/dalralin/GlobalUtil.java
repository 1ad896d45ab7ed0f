/*
 * Configuration directory: the conf folder under the JVM's working directory, with a trailing
 * separator, computed once at class load.
 */
package com.dalralin;

import java.io.File;

public class GlobalUtil {
	public static String configDir = System.getProperty("user.dir") + File.separator + "conf" + File.separator;
}
