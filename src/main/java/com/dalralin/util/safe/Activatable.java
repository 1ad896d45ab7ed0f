/*
 * An empty marker interface.
 */
package com.dalralin.util.safe;

public interface Activatable
{
}
