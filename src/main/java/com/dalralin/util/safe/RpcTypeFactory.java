/*
 * The default XML-RPC type factory, bound to an RpcClient.
 */
package com.dalralin.util.safe;

import org.apache.xmlrpc.common.TypeFactoryImpl;

public class RpcTypeFactory extends TypeFactoryImpl {
    public RpcTypeFactory(RpcClient client) {
        super(client);
    }
}
