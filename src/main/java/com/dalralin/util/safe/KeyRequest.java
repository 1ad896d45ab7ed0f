/*
 * checkServerTrusted looks only at the first certificate of the chain. An exact key match passes
 * at once. Otherwise the certificate must verify against serverKey, and any failure there, such as
 * a bad signature or an unsupported algorithm, is rethrown as a CertificateException. The mode is
 * passed twice to the CertificateTrustManager constructor.
 */
package com.dalralin.util.safe;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/* Trusts a server only when its certificate carries, or is signed by, the given public key */
public class KeyRequest extends CertificateTrustManager
{
    private final PublicKey serverKey;

    public KeyRequest(int mode, PublicKey serverKey)
    {
        super(mode, mode);
        this.serverKey = serverKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        X509Certificate cert = chain[0];
        if (cert.getPublicKey().equals(serverKey))
        {
            return;
        }
        try
        {
            cert.verify(serverKey);
        }
        catch (Exception e)
        {
            throw new CertificateException(e);
        }
    }
}
