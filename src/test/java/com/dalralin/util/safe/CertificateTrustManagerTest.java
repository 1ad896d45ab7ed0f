/*
 * Checks that a CertificateTrustManager built with MODE_NONE twice lets a server chain through,
 * while one built with MODE_STRICT twice rejects a client chain with CertificateException.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateTrustManagerTest {
    /**
     * Its one entry is null, so neither test hands over a real certificate.
     */
    private final X509Certificate[] chain = new X509Certificate[1];

    @Test
    public void modeNoneTrustsAnyChain() throws Exception {
        // Passes only if checkServerTrusted returns without throwing; there is no assertion.
        new CertificateTrustManager(CertificateTrustManager.MODE_NONE, CertificateTrustManager.MODE_NONE)
                .checkServerTrusted(chain, "RSA");
    }

    @Test
    public void strictModeRefuses() {
        CertificateTrustManager manager = new CertificateTrustManager(CertificateTrustManager.MODE_STRICT,
                CertificateTrustManager.MODE_STRICT);
        assertThrows(CertificateException.class, () -> manager.checkClientTrusted(chain, "RSA"));
    }
}
