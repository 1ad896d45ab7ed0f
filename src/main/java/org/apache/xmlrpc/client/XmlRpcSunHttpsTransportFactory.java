package org.apache.xmlrpc.client;

import com.dalralin.util.safe.RpcTransportListener;

import javax.net.ssl.SSLSocketFactory;

/* HTTPS transport over a given SSLSocketFactory; XML-RPC 3.1.3 has no such factory of its own */
public class XmlRpcSunHttpsTransportFactory extends XmlRpcSun15HttpTransportFactory {
    public XmlRpcSunHttpsTransportFactory(XmlRpcClient pClient, RpcTransportListener pListener, SSLSocketFactory pFactory) {
        super(pClient);
        setSSLSocketFactory(pFactory);
    }
}
