/*
 * One mutable global flag, false until something sets it.
 */
package com.dalralin.util.safe;

public class SafeFlags
{
    public static boolean ENABLED_FLAG = false;
}
