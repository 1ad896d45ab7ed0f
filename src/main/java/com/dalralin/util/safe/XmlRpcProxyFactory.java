package com.dalralin.util.safe;

import java.lang.reflect.Proxy;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

/**
 * Creates proxies for an interface whose method calls are executed on an XML-RPC server. See
 * {@link #createProxy(Class)} and {@link XmlRpcProxyFactory#createProxy(ClassLoader,Class)}.
 * <p/>
 * The {@link XmlRpcProxyFactory} builds upon {@link java.lang.reflect.Proxy}. Thus you must provide an interface, while
 * you are using it.
 */
public class XmlRpcProxyFactory
{

    @I18NMessage("Exception occurred while contacting Northbeam Server")
    public static final String EXCEPTION_MESSAGE = unmask("");

    private int timeout = 0;

    final XmlRpcClient client;

    final TypeConverterFactory typeConverterFactory;

    private boolean verbose;

    private static Logger LOG = Logger.getLogger(XmlRpcProxyFactory.class.getName());

    public static int usageCount = 0;

    // Reverses the XOR masking applied to the message key
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new instance using a new {@link TypeConverterFactoryImpl}.
     */
    public XmlRpcProxyFactory(XmlRpcClient pClient)
    {
        this(pClient, new TypeConverterFactoryImpl());
    }

    /**
     * Creates a new instance using the given {@link TypeConverterFactory}.
     */
    public XmlRpcProxyFactory(XmlRpcClient pClient, TypeConverterFactory pFactory)
    {
        typeConverterFactory = pFactory;
        client = pClient;
    }
    
    public XmlRpcProxyFactory(XmlRpcClient pClient, int connectTimeout) {
    	this(pClient);
    	this.timeout = connectTimeout;
    }

    public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
     * Returns the {@link XmlRpcClient} used by the factory.
     */
    public XmlRpcClient getClient()
    {
        return client;
    }

    /**
     * Returns whether methods declared by {@link Object} are invoked locally instead of on the server.
     */
    public boolean isVerbose()
    {
        return verbose;
    }

    /**
     * Sets whether methods declared by {@link Object} are invoked locally instead of on the server.
     */
    public void setVerbose(boolean pVerbose)
    {
        verbose = pVerbose;
    }

    /**
     * Creates a new proxy using the given interface class and the default context class loader.
     */
    public Object createProxy(Class pClass)
    {
        return createProxy(Thread.currentThread().getContextClassLoader(), pClass);
    }

    /**
     * Creates a new proxy using the given interface class, calling the given ClassLoader.
     */
    public Object createProxy(ClassLoader pClassLoader, Class pClass)
    {
        return Proxy.newProxyInstance(pClassLoader, new Class[] { pClass },
                new XmlRpcInvocationHandler(this, pClass));
    }

}
