/*
 * Checks several license helpers. It covers LicenseKey's data round trip and edition-code lookup,
 * CryptoException from LicenseInfo on zeroed bytes, and an activation refused with
 * IllegalArgumentException. It also checks what LicenseManager and ConfigFileLock report when no
 * license is installed, Util's unsigned big-endian reads, and MacAddressHelper failing during
 * class initialization.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import org.junit.Test;

public class LicenseTest {
    @Test
    public void licenseKeyDataRoundTripsThroughBase64() {
        LicenseKey key = new LicenseKey(LicenseKey.editionCodes[0], null);
        byte[] bytes = new byte[200];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps, e.g. i = 40 gives 280, stored as 24, and i = 20 gives 140, stored as
            // -116, so the 200 bytes mix positive and negative values.
            bytes[i] = (byte) (i * 7);
        }
        key.setDataBytes(bytes);
        // Equal contents are required, not the same array instance.
        assertArrayEquals(bytes, key.getDataBytes());
        // Spaces and '!' are outside the Base64 alphabet, and decodeBase64 must then give an empty
        // array rather than throw.
        assertArrayEquals(new byte[0], LicenseKey.decodeBase64("not base64!"));
    }

    @Test
    public void onlyTheEditionCodesAreListed() {
        for (long code : LicenseKey.editionCodes) {
            assertTrue(LicenseKey.isListed(code));
        }
        // A code outside editionCodes must be reported as not listed.
        assertFalse(LicenseKey.isListed(3974881765L));
    }

    @Test
    public void licenseDataIsRefusedWithoutTheBuiltInKeys() {
        // Sixty-four zero bytes, taken from offset 0 for length 64, must be refused with
        // CryptoException.
        assertThrows(CryptoException.class, () -> new LicenseInfo(new byte[64], 0, 64));
    }

    @Test
    public void noLicenseIsInstalledSoEveryCheckStaysInForce() {
        // Expects zero installed licenses, with ConfigFileLock invalid and its setup still
        // pending.
        assertEquals(0, LicenseManager.getInstance().getLicenseCount());
        assertFalse(ConfigFileLock.getInstance().isValid());
        assertTrue(ConfigFileLock.getInstance().isSetupPending());
    }

    @Test
    public void activationStopsAtTheHiddenKeystoreProperty() {
        // These arguments must make activate throw IllegalArgumentException instead of returning.
        assertThrows(IllegalArgumentException.class,
                () -> new LicenseActivator().activate("00000000-0000-0000-0000-000000000001", "key", 13L));
    }

    @Test
    public void licenseFieldsAreReadBigEndianAndNotPastTheEnd() throws Exception {
        byte[] data = { (byte) 0xEC, (byte) 0xEB, (byte) 0xE5, (byte) 0xF9 };
        // EC EB E5 F9 read big-endian is 236·2^24 + 235·2^16 + 229·2^8 + 249 = 3974882809, above
        // Integer.MAX_VALUE, so the unsigned 32-bit read has to return a long.
        assertEquals(3974882809L, Util.readUnsigned32(data, 0));
        assertEquals(0xE5F9, Util.readUnsigned16(data, 2));
        // Offset 3 would need bytes 3 and 4 of a four-byte array, so the 16-bit read must throw
        // UtilException instead of reading past the end.
        assertThrows(UtilException.class, () -> Util.readUnsigned16(data, 3));
    }

    @Test
    public void macLookupFailsInItsStaticInitializer() {
        // ExceptionInInitializerError means MacAddressHelper's static initialization threw before
        // main's body could run.
        assertThrows(ExceptionInInitializerError.class, () -> MacAddressHelper.main(new String[0]));
    }
}
