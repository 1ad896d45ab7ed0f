/*
 * An empty class that the HTTPS transport factory constructor takes.
 */
package com.dalralin.util.safe;

public class RpcTransportListener {
}
