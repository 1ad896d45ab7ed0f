/*
 * True only if all bits of flag are set, so 6 with 3 gives false.
 */
package com.dalralin.util.safe;

public class BitFlags
{
    public static boolean hasFlag(int flags, int flag)
    {
        return (flags & flag) == flag;
    }
}
