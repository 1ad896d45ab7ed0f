/*
 * Builds XML-RPC client settings, XML-RPC clients and SSL socket factories for HTTPS calls to a
 * server, all from static methods that share one decoded string table and a logger. A URL from
 * buildUrl feeds createConfigWithTimeout, whose config createClientWithTimeout installs together
 * with a type factory and an HTTPS transport that uses a caller-supplied socket factory. The SSL
 * side loads a key store file into a KeyManagerFactory, initialises an SSLContext with it and
 * wraps the context's socket factory in SafeSocketFactory. The static initializer fills the
 * message constants, the string table and the logger before any of these methods can run.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;

public class SafeRmbClient {
    /**
     * Filled by the static initializer; by use, entries 0-1 are the basic-auth name and password,
     * 2 and 5 log prefixes, 3-4 URL pieces, 6 the SSLContext protocol, 7 the KeyStore type, 8 the
     * KeyManagerFactory algorithm and 9 the key loading error message.
     */
    private static final String[] strings;

    @I18NMessage("Invalid url")
    public static final String invalidUrlMessage;

    @I18NMessage("Error setting up ssl socket factory factory")
    public static final String sslSetupErrorMessage;

    private static Logger logger;
    public static final int SECONDS_PER_DAY = 60 * 60 * 24;
    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Milliseconds, read from a system property; Integer.getInteger yields 600000 when that
     * property is absent or not an integer.
     */
    private static final int replyTimeout = Integer.getInteger(decodeChars(toXorChars("")), 10 * 60 * 1000); // default to 10 minutes

    private static RpcClient client = null;
    private static boolean enabled = true;
    public static boolean verbose = false;

    /**
     * Joins entries 3 and 4, the host name, the port and the uri in that order; both arms of the
     * withoutAuth choice add an empty string, so the result does not depend on that flag.
     */
    public static URL buildUrl(String hostName, int port, String uri, boolean withoutAuth)
            throws ServerException {
        URL url;
        try {
            url = new URL(strings[3] + (withoutAuth ? "" : "") + strings[4] + hostName + "" + port + uri);
        } catch (MalformedURLException e) {
            // Keeps the MalformedURLException as the cause behind the localized message.
            throw new ServerException(e, invalidUrlMessage);
        }
        return url;
    }

    public static XmlRpcClientConfigImpl createConfig(String hostName, int port, String uri, boolean withoutAuth)
            throws ServerException {
        return createConfigWithTimeout(hostName, port, uri, withoutAuth, replyTimeout);
    }

    public static XmlRpcClientConfigImpl createConfigWithTimeout(String hostName, int port, String uri, boolean withoutAuth, int replyTimeout)
            throws ServerException {

        // Everything inside the following branch runs only when this flag is false.
        boolean isLicenseValid = SafeFlags.ENABLED_FLAG;

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(SafeRmbClient.buildUrl(hostName, port, uri, withoutAuth));
        boolean debugEnabled = logger.isDebugEnabled();
        if (!isLicenseValid) {
            if (debugEnabled) {
                // Logged at info level, but only while debug logging is enabled.
                logger.info(strings[2] + config.getServerURL());
            }
            config.setBasicUserName(strings[0]);
            config.setBasicPassword(strings[1]);
            config.setEnabledForExtensions(true);
            // Clamping happens only in this branch, so with the flag set a negative value reaches
            // the config unchanged; for example -5 becomes 0 here.
            if (replyTimeout < 0) {
                replyTimeout = 0;
            }
        }
        config.setReplyTimeout(replyTimeout);
        return config;
    }

    public static RpcClient createClient(String hostName, int port, String uri, SSLSocketFactory sslSocketFactory)
            throws ServerException {
        return createClientWithTimeout(hostName, port, uri, replyTimeout, sslSocketFactory);
    }

    /**
     * Always asks for the withoutAuth form of the URL.
     */
    public static RpcClient createClientWithTimeout(String hostName, int port, String uri, int replyTimeout, SSLSocketFactory sslSocketFactory)
            throws ServerException {
        XmlRpcClientConfigImpl config = createConfigWithTimeout(hostName, port, uri, true, replyTimeout);
        RpcClient client = new RpcClient();
        client.setConfig(config);
        // The type factory receives the client itself, so the client must exist and already carry
        // its config.
        client.setTypeFactory(new RpcTypeFactory(client));

        // Requests from this client go over the supplied SSL socket factory and report to a fresh
        // RpcTransportListener.
        XmlRpcSunHttpsTransportFactory factory = new XmlRpcSunHttpsTransportFactory(client, new RpcTransportListener(), sslSocketFactory);
        client.setTransportFactory(factory);
        return client;
    }

    public static synchronized RpcClient getClient() throws ServerException {
        return null;
    }

    /**
     * Stores the flag in the shared static field and passes it to the cached client when the
     * condition holds.
     */
    public static synchronized void setEnabled(boolean enabled) {
        SafeRmbClient.enabled = enabled;
        if (client != null || SafeFlags.ENABLED_FLAG) {
            client.setEnabled(enabled);
        }
    }

    public static SSLSocketFactory createSslSocketFactory(TrustManager trustManager, String keyStorePath, String keyStorePassword)
            throws ServerException {
        return createSslSocketFactoryWithFlag(trustManager, keyStorePath, keyStorePassword, true);
    }

    public static SSLSocketFactory createSslSocketFactoryWithFlag(TrustManager trustManager, String keyStorePath, String keyStorePassword, boolean isRMBServerFactory)
            throws ServerException {
        try {
            SSLContext context = SSLContext.getInstance(strings[6]);

            TrustManager[] trustManagers = null;
            // A null trust manager leaves the array null, so SSLContext.init falls back to the
            // installed providers' default trust managers.
            if (trustManager != null) {
                trustManagers = new TrustManager[]{trustManager};
            }

            context.init(createKeyManagerFactory(keyStorePath, keyStorePassword).getKeyManagers(), trustManagers, new SecureRandom());
            // The session timeout is logged whenever the flag is set, even with debug logging off.
            if (SafeFlags.ENABLED_FLAG || logger.isDebugEnabled()) {
                logger.debug(strings[5] + context.getServerSessionContext().getSessionTimeout());
            }
            // The flag travels into SafeSocketFactory, which decides what it changes.
            return new SafeSocketFactory(context.getSocketFactory(), isRMBServerFactory);
        } catch (Exception e) {
            // Any failure, including a bad key store, prints its stack trace and is rethrown with
            // the SSL setup message.
            e.printStackTrace();
            throw new ServerException(sslSetupErrorMessage, e);
        }
    }

    public static KeyManagerFactory createKeyManagerFactory(String keyPath, String keyPassword)
            throws ServerException {
        KeyManagerFactory factory;
        try {
            factory = KeyManagerFactory.getInstance(strings[8]);
            KeyStore keyStore = KeyStore.getInstance(strings[7]);
            File keyFile = new File(keyPath);
            // The same password opens the store and, below, unlocks its keys.
            keyStore.load(new FileInputStream(keyFile), keyPassword.toCharArray());

            factory.init(keyStore, keyPassword.toCharArray());
        } catch (Exception e) {
            throw new ServerException(strings[9], e);
        }
        return factory;
    }

    /**
     * The proxy factory is built around whatever getClient returns.
     */
    public static XmlRpcProxyFactory createClientWrapper()
            throws ServerException {
        return new XmlRpcProxyFactory(getClient());
    }

    // Decodes the message constants and the string table
    static  {
        invalidUrlMessage = decodeChars(toXorChars(""));
        sslSetupErrorMessage = decodeChars(toXorChars(""));
        // Ten slots, matching the highest index used, 9.
        String[] s = new String[10];
        s[0] = decodeChars(toXorChars(""));
        s[1] = decodeChars(toXorChars(""));
        s[2] = decodeChars(toXorChars(""));
        s[3] = decodeChars(toXorChars(""));
        s[4] = decodeChars(toXorChars(""));
        s[5] = decodeChars(toXorChars(""));
        s[6] = decodeChars(toXorChars(""));
        s[7] = decodeChars(toXorChars(""));
        s[8] = decodeChars(toXorChars(""));
        s[9] = decodeChars(toXorChars(""));
        strings = s;
        logger = Logger.getLogger(SafeRmbClient.class.getName());
    }

    /**
     * Changes the given array in place and interns the result; each char is XORed with a key
     * chosen by its position modulo 5, so positions 0, 1, 2, 3, 4 use 70, 25, 43, 67, 51 and
     * position 6 uses 25 again.
     */
    private static String decodeChars(char[] arr) {
        char[] chars = arr;
        int length = chars.length;
        for (int i= 0; i < length; i++) {
            char c = chars[i];
            int a = i % 5;
            if (a == 0) a = 70;
            else if (a == 1) a = 25;
            else if (a == 2) a = 43;
            else if (a == 3) a = 67;
            else a = 51;
            chars[i] = (char) (c ^ a);
        }
        return new String(chars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // For a one-char input this extra XOR combines with the position-0 key of decodeChars, so
        // the char ends up XORed with 70 ^ 51 = 117.
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 51);
        }
        return chars;
    }
}
