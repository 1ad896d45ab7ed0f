/*
 * Holds one public, mutable, static flag, defaultEnabled, which starts as false.
 */
package com.dalralin.util.safe;

public class SafeDefaults
  implements Activatable
{
  public static boolean defaultEnabled = false;
}
