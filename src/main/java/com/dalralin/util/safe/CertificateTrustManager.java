/*
 * Implements an X509TrustManager whose client and server checks share one routine, each with its
 * own trust mode fixed at construction. A chain passes when its mode is MODE_NONE, or when the
 * mode has the MODE_CHAIN bit and CertificateStore reports a matching key for the first
 * certificate. Every other case throws a CertificateException, and so does every call while
 * PemRsaKeys.bypassFlag is set.
 */
package com.dalralin.util.safe;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager
{
    public static final int MODE_NONE = 0;

    public static final int MODE_CHAIN = 2;

    public static final int MODE_STRICT = 4;

    public static int defaultMode;

    /**
     * Computed once when the class loads and used as the text of every rejection.
     */
    private static final String UNTRUSTED_MESSAGE = unmask("");

    protected int clientMode;

    protected int serverMode;

    // Reverses the XOR masking applied to the message
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        // Each character is XORed with a key that repeats every five positions. Applying the same
        // key twice restores the input, so one routine serves both directions.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public CertificateTrustManager(int clientMode, int serverMode)
    {
        this.clientMode = clientMode;

        this.serverMode = serverMode;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        checkTrust(chain, clientMode);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        checkTrust(chain, serverMode);
    }

    public void checkTrust(X509Certificate[] chain, int trustMode) throws CertificateException
    {
        // Only the first certificate of the chain is examined. A null chain or an empty array
        // fails here with a runtime exception before any mode is consulted.
        X509Certificate cert = chain[0];

        if(!PemRsaKeys.bypassFlag)
        {
            if(trustMode == MODE_NONE)
            {
                return;
            }

            if(BitFlags.hasFlag(trustMode, MODE_CHAIN) && CertificateStore.hasMatchingKey(cert))
            {
                return;
            }
        }

        // Reached when bypassFlag is set, or when the mode is neither MODE_NONE nor a MODE_CHAIN
        // mode whose certificate has a matching key.
        throw new CertificateException(UNTRUSTED_MESSAGE);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // The empty array means no acceptable issuers are advertised to the peer.
        return new X509Certificate[0];
    }
}
