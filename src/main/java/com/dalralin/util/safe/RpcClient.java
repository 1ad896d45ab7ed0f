/*
 * An XML-RPC client that can be switched off. While it is disabled, every execute throws a
 * localised XmlRpcException before any request is sent. The flag is volatile, so a switch made on
 * one thread reaches calls on other threads.
 */
package com.dalralin.util.safe;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;

public class RpcClient extends XmlRpcClient {
    @I18NMessage("The RPC client is disabled")
    public static final String DISABLED_MESSAGE = "RpcClient.disabled";

    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object execute(XmlRpcRequest pRequest) throws XmlRpcException {
        if (!enabled) {
            throw new XmlRpcException(Msg.createMsg(DISABLED_MESSAGE).toString());
        }
        return super.execute(pRequest);
    }
}
