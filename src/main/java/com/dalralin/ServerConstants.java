/*
 * Server-wide defaults; the HTTP values come from system properties.
 */
package com.dalralin;

public class ServerConstants {
   public static Boolean ENABLE_CONSOLE_LOGGING = Boolean.TRUE;
   public static final String HTTP_ADDRESS = System.getProperty("cdp.http.address", "127.0.0.1");
   /**
    * A missing or non-numeric cdp.http.port gives 8080.
    */
   public static final int HTTP_PORT = Integer.getInteger("cdp.http.port", 8080);
}
