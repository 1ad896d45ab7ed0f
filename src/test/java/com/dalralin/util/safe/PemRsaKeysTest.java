/*
 * Checks the numeric codes PemRsaKeys gives its two encryption constants and the PEM text that
 * wrapPemBlock builds. It also checks that key pair generation and X.509 public key parsing both
 * end in CryptoException in this test setup.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalralin.util.InvalidArgumentException;

import java.util.Base64;

import org.junit.Test;

public class PemRsaKeysTest {
    @Test
    public void cipherCodes() throws Exception {
        assertEquals(0, PemRsaKeys.toCipherCode(PemRsaKeys.ENCRYPTION_NONE));
        assertEquals(8, PemRsaKeys.toCipherCode(PemRsaKeys.ENCRYPTION_PASSPHRASE));
        assertThrows(InvalidArgumentException.class, () -> PemRsaKeys.toCipherCode(2));
    }

    @Test
    public void wrapPemBlockPutsBase64LinesBetweenTheMarkers() {
        // 100 bytes encode to 4 * ceil(100 / 3) = 136 Base64 characters, split into a 76-character
        // line and a 60-character line.
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        String[] lines = PemRsaKeys.wrapPemBlock(bytes, "BEGIN", "END").split("\n");
        assertEquals("BEGIN", lines[0]);
        assertEquals(76, lines[1].length());
        assertEquals("END", lines[lines.length - 1]);
        assertArrayEquals(bytes, Base64.getMimeDecoder().decode(lines[1] + lines[2]));
    }

    @Test
    public void stepsNeedingTheHiddenAlgorithmNamesEndInCryptoException() {
        // Both the default-size key pair and the parse of an arbitrary string must fail with
        // CryptoException.
        assertThrows(CryptoException.class, () -> PemRsaKeys.generateKeyPair(PemRsaKeys.DEFAULT_KEY_SIZE));
        assertThrows(CryptoException.class, () -> PemRsaKeys.parseX509PublicKey("any"));
    }
}
