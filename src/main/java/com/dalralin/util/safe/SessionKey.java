/*
 * The constructor decrypts the given slice of the message, keeps its first BLOCK_SIZE_64 / 8 bytes
 * as the IV and the rest as the symmetric key. Any decryption failure becomes a CryptoException.
 */
package com.dalralin.util.safe;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SessionKey {

    private final byte[] iv;

    private final Key secretKey;

    /* The message holds, RSA-encrypted with our public key, the IV followed by the key bytes */
    public SessionKey(PrivateKey ownKey, byte[] msg, int offset, int length)
            throws CryptoException {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance(PemRsaKeys.keyAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, ownKey);
            plain = cipher.doFinal(msg, offset, length);
        } catch (GeneralSecurityException gse) {
            throw new CryptoException(gse, PemRsaKeys.decryptError);
        }
        int ivLength = PemRsaKeys.BLOCK_SIZE_64 / 8;
        iv = Arrays.copyOfRange(plain, 0, ivLength);
        // The algorithm is the part of symmetricCipherTransformation before the first slash,
        // because SecretKeySpec wants a bare algorithm name and not a full transformation.
        secretKey = new SecretKeySpec(plain, ivLength, plain.length - ivLength,
                PemRsaKeys.symmetricCipherTransformation.split("/")[0]);
    }

    public byte[] getIv() {
        return iv;
    }

    public Key getSecretKey() {
        return secretKey;
    }
}
