/*
 * Serves every proxy made by XmlRpcProxyFactory. Each call on the proxied interface is sent
 * through the factory's XmlRpcClient as a remote method named from the interface and the method.
 * The reply is then converted to the Java method's return type by the factory's
 * TypeConverterFactory, and remote faults surface as ServerException.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeConverter;

class XmlRpcInvocationHandler implements InvocationHandler
{
    private static final String FAULT_MESSAGE = unmask("");

    /**
     * Shared with the factory, which supplies the client, the converter factory and the verbose
     * flag.
     */
    final XmlRpcProxyFactory factory;

    final Class proxyClass;

    // Reverses the XOR masking applied to the message key
    private static String unmask(String masked)
    {
        // Each character is XORed with a key that repeats every five positions.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    XmlRpcInvocationHandler(XmlRpcProxyFactory pFactory, Class pClass)
    {
        factory = pFactory;
        proxyClass = pClass;
    }

    @Override
    public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable
    {
        // In verbose mode, methods declared by Object run on this handler instead of the server.
        // While bypassFlag is set, that local branch is taken for every method.
        if (factory.isVerbose())
        {
            Class theClass = pMethod.getDeclaringClass();
            if (PemRsaKeys.bypassFlag || theClass.equals(Object.class))
            {
                return pMethod.invoke(this, pArgs);
            }
        }
        // The class name and the method name are joined with nothing between them. For example,
        // interface a.b.Api with method ping yields "a.b.Apiping".
        String method = proxyClass.getName() + "";

        method += pMethod.getName();

        Object result = null;


        try
        {
            // Invoke the XMLRPC server
            result = factory.client.execute(method, pArgs);
        }
        catch (XmlRpcException xre)
        {
            // A remote fault is rethrown as a ServerException built from it and FAULT_MESSAGE.
            throw new ServerException(xre, FAULT_MESSAGE);
        }

        // Convert the result to expected return type
        TypeConverter typeConverter = factory.typeConverterFactory.getTypeConverter(pMethod.getReturnType());
        // A converter is chosen for each return type, so an interface method returning int gets a
        // value converted from the raw XML-RPC result.
        return typeConverter.convert(result);
    }
}
