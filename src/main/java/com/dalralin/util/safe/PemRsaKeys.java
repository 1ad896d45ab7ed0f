package com.dalralin.util.safe;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.util.Base64;

public class PemRsaKeys {

    public static final int ENCRYPTION_NONE = 0;
    public static final int ENCRYPTION_PASSPHRASE = 1;
    public static final int IV_LENGTH = 16;
    public static final int SHA1_DIGEST_LENGTH = 20;
    public static final int DEFAULT_KEY_SIZE = 2048;
    public static final int BLOCK_SIZE_64 = 64;
    public static final int AES_KEY_SIZE = 32;
    public static final int BLOWFISH_MAX_KEY_BITS = 448;
    
    public static final int ENCRYPTION_CODE_8 = 8;

    public final static String reservedTextOne;
    public static final String reservedTextTwo;
    public static final String keyPathProperty;
    public final static String pbeAlgorithm;
    public final static String reservedTextSeven;
    public final static String reservedTextEight;

    public final static String keyAlgorithm;
    public final static String digestAlgorithm;

    public final static String reservedTextThree;
    public final static String symmetricCipherTransformation;
    public final static String publicKeyword;
    public final static String privateKeyword;

    public final static String reservedTextFour;
    public final static String reservedTextFive;
    public final static String reservedTextSix;

    public final static String beginMarkerPrefix;

    public final static String pemDelimiter;

    public final static String endMarkerPrefix;
    public final static String traditionalRsaBeginMarker;
    public final static String traditionalRsaEndMarker;

    private static KeyPair cachedDefaultKeyPair;

    @I18NMessage("Error generating new key pair: key size ({0}) invalid.")
    public final static String keySizeError;

    @I18NMessage("Internal error generating new key pair.")
    public final static String keyPairGenerationError;

    /* Format errors when parsing */
    @I18NMessage("Invalid key, failed decoding. Invalid header.")
    public final static String headerMissingError;

    @I18NMessage("Invalid key, failed decoding. Invalid footer.")
    public final static String footerMissingError;

    @I18NMessage("Invalid key, failed decoding.")
    public final static String base64DecodeError;

    @I18NMessage("Internal error decoding key.")
    public final static String keyFactoryError;

    @I18NMessage("Invalid key, failed pkcs8 decoding.")
    public final static String pkcs8DecodeError;

    @I18NMessage("Invalid key, failed PEM decoding.")
    public final static String pemDecodeError;

    @I18NMessage("Internal error encoding key.")
    public final static String keyEncodeError;

    @I18NMessage("Internal error encrypting bytes.")
    public final static String encryptError;

    @I18NMessage("Internal error decrypting bytes.")
    public final static String decryptError;

    @I18NMessage("Failed passphrase.")
    public final static String passphraseError;

    @I18NMessage("Key path ({0}) not found.")
    public final static String keyPathNotFoundError;

    @I18NMessage("File name is null.")
    public final static String fileNameNullError;

    @I18NMessage("Failed to open ({0}).")
    public final static String fileOpenError;

    @I18NMessage("Error reading key from file ({0}).")
    public final static String keyReadError;

    @I18NMessage("Error reading key msg from file ({0}).")
    public final static String keyMessageReadError;

    @I18NMessage("Internal error initializing blowfish cipher.")
    public final static String blowfishInitError;

    @I18NMessage("Internal error getting RSA key.")
    public final static String rsaKeyError;

    @I18NMessage("Encryption type unknown.")
    public final static String encryptionTypeError;

    @I18NMessage("Error generating public key from private key")
    public final static String publicFromPrivateError;

    @I18NMessage("Unsupported Private Key Format")
    public final static String unsupportedKeyFormatError;

    @I18NMessage("Invalid key, failed traditional RSA decoding")
    public final static String traditionalRsaDecodeError;

    @I18NMessage("Internal error generating key.")
    public final static String keyGenerationError;

    public final static byte[] PBE_SALT;

    public final static int PBE_ITERATION_COUNT = 25;

    public static boolean bypassFlag;

    /**
     * Generate an RSA key pair
     *
     * @param keySize the number of bits in the modulus
     *
     * @return a new KeyPair
     *
     */
    public static KeyPair generateKeyPair(int keySize)
            throws CryptoException {
        KeyPairGenerator keyGen = null;

        try {
            keyGen = KeyPairGenerator.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyPairGenerationError);
        }

        try {
            keyGen.initialize(keySize);
        } catch (InvalidParameterException ipe) {
            throw new CryptoException(ipe, keySizeError, keySize);
        }

        return keyGen.generateKeyPair();
    }

    /**
     * Generate an RSA key pair with 2048 bit key size
     *
     * @return a new KeyPair
     *
     */
    public static KeyPair generateDefaultKeyPair()
            throws CryptoException {
        return generateKeyPair(DEFAULT_KEY_SIZE);
    }

    /**
     * Extract the contents from a block of text from the first begin marker to
     * the first end marker
     *
     * @param block the block of text
     * @param beginMarker the exact string expected at the begining
     * @param endMarker the exact string expected at the end
     *
     * @return an array of bytes with the BASE64 decoded bytes from that range
     *
     */
    private static byte[] extractBase64Block(String block, String beginMarker,
                                             String endMarker)
            throws CryptoException {
        Base64.Decoder base64Decoder = Base64.getMimeDecoder();

        int beginInd = block.indexOf(beginMarker);
        int dataInd = (beginInd < 0) ?
            beginInd : beginInd + beginMarker.length();
        int endInd = block.indexOf(endMarker, dataInd);
        byte[] data = null;

        if (beginInd < 0)
            throw new CryptoException(headerMissingError);

        if (endInd <= dataInd)
            throw new CryptoException(footerMissingError);

        try {
            data = base64Decoder.decode(block.substring(dataInd, endInd));
        } catch (IllegalArgumentException ioe) {
            throw new CryptoException(ioe, base64DecodeError);
        }

        return data;
    }

    /**
     * Parse a PKCS8 formatted key pair
     *
     * @param keyPair the key pair encoded in pkcs8 format
     *
     * @return a new KeyPair
     *
     */
    public static KeyPair parsePkcs8PrivateKey(String keyPair)
            throws CryptoException {
        KeyFactory keyFactory = null;
        KeyPair kp = null;

        String privateBeginMarker = null;
        String privateEndMarker = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        sb.append(beginMarkerPrefix).append(privateKeyword).
            append(pemDelimiter);
        sb2.append(endMarkerPrefix).append(privateKeyword).
            append(pemDelimiter);

        privateBeginMarker = sb.toString();
        privateEndMarker = sb2.toString();

        byte[] privateKey = extractBase64Block(keyPair,
                                               privateBeginMarker,
                                               privateEndMarker);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);

        try {
            keyFactory = KeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyFactoryError);
        }

        try {
            PrivateKey keyOne = keyFactory.generatePrivate(keySpec);

            RSAPrivateCrtKeySpec keySpecRsa =
                keyFactory.getKeySpec(keyOne, RSAPrivateCrtKeySpec.class);

            RSAPublicKeySpec publicKeySpec =
                new RSAPublicKeySpec(keySpecRsa.getModulus(),
                                     keySpecRsa.getPublicExponent());

            PublicKey keyTwo = keyFactory.generatePublic(publicKeySpec);

            kp = new KeyPair(keyTwo, keyOne);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, pkcs8DecodeError);
        }

        return kp;
    }

    /**
     * Parse a SubjectPublicKeyInfo formatted public key
     *
     * @param x509key the X509 spki formatted key
     *
     * @return a new PublicKey
     *
     */
    public static PublicKey parseX509PublicKey(String x509key)
            throws CryptoException {
        KeyFactory keyFactory = null;
        PublicKey publicKey = null;

        String beginMarker = null;
        String endMarker = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        sb.append(beginMarkerPrefix).append(publicKeyword).
            append(pemDelimiter);
        sb2.append(endMarkerPrefix).append(publicKeyword).
            append(pemDelimiter);

        beginMarker = sb.toString();
        endMarker = sb2.toString();

        /* Extract bytes from key string */
        byte[] pubKeyBytes = extractBase64Block(x509key,
                                                beginMarker,
                                                endMarker);
        /* Use X509 key spec to create PublicKey */
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);

        try {
            keyFactory = KeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyFactoryError);
        }

        try {
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, pemDecodeError);
        }

        return publicKey;
    }

    /**
     * Encode bytes as BASE64
     *
     * @param bytes the bytes to encode
     *
     * @return a new String of BASE64 encoded text
     *
     */
    public static String encodeBase64(byte[] bytes) {
        Base64.Encoder base64encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});
        return base64encoder.encodeToString(bytes);
    }

    /**
     * Create a block from bytes including begin and end markers
     *
     * @param bytes the bytes to encode
     * @param beginMarker the line placed before the encoded bytes
     * @param endMarker the line placed after the encoded bytes
     *
     * @return a new String holding the PEM block
     *
     */
    public static String wrapPemBlock(byte[] bytes,
                                      String beginMarker, String endMarker) {
        StringBuffer sb = new StringBuffer();

        String base64Key = encodeBase64(bytes);

        sb.append(beginMarker).append("\n");
        sb.append(base64Key);
        sb.append("\n").append(endMarker);

        return sb.toString();
    }

    /**
     * Encode private key as PEM string
     *
     * @param ownKey the private key to encode
     *
     * @return a new String holding the PEM block
     *
     */
    public static String encodePrivateKeyPem(PrivateKey ownKey)
            throws CryptoException {
        // Get private key spec and encoded bytes
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        sb.append(beginMarkerPrefix).append(privateKeyword).
            append(pemDelimiter);
        sb2.append(endMarkerPrefix).append(privateKeyword).
            append(pemDelimiter);

        KeyFactory keyFactory = null;

        try {
            keyFactory = KeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyEncodeError);
        }

        PKCS8EncodedKeySpec ownKeySpec = null;

        try {
            ownKeySpec = keyFactory.getKeySpec(ownKey,
                                               PKCS8EncodedKeySpec.class);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, keyEncodeError);
        }

        return wrapPemBlock(ownKeySpec.getEncoded(),
                            sb.toString(), sb2.toString());
    }

    /**
     * Encode public key as a base64 encoded X509 spki encoded key.
     *
     * @param ownKey the public key to encode
     *
     * @return a new String holding the base64 encoded text
     *
     */
    public static String encodePublicKeyBase64(PublicKey ownKey)
            throws CryptoException {
        // Get the X509 encoded bytes of the public key
        byte[] publicKeyBytes = getX509Encoded(ownKey);

        return encodeBase64(publicKeyBytes);
    }

    public static byte[] getX509Encoded(PublicKey ownKey)
            throws CryptoException {
        KeyFactory keyFactory = null;

        try {
            keyFactory = KeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyEncodeError);
        }

        X509EncodedKeySpec ownKeySpec;

        try {
            ownKeySpec = keyFactory.getKeySpec(ownKey,
                                               X509EncodedKeySpec.class);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, keyEncodeError);
        }

        return ownKeySpec.getEncoded();
    }

    /**
     * Encode public key as an X509 spki encoded key wrapped in a PEM block.
     *
     * @param ownKey the public key to encode
     *
     * @return a new String holding the PEM block
     *
     */
    public static String encodePublicKeyPem(PublicKey ownKey)
            throws CryptoException {
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        sb.append(beginMarkerPrefix).append(publicKeyword).
            append(pemDelimiter);
        sb2.append(endMarkerPrefix).append(publicKeyword).
            append(pemDelimiter);

        byte[] encodedBytes = getX509Encoded(ownKey);

        return wrapPemBlock(encodedBytes, sb.toString(), sb2.toString());
    }

    /**
     * Encrypt a string using a passphrase
     *
     * @param cleanText the text to encrypt
     * @param passphrase the password used to encrypt it
     *
     * @return an array of encrypted bytes
     *
     */
    public static byte[] encryptWithPassphrase(String cleanText,
                                               char[] passphrase)
            throws CryptoException {
        byte[] encryptedKey = null;
        Cipher cipher = null;

        PBEParameterSpec psp = new PBEParameterSpec(PBE_SALT,
                                                    PBE_ITERATION_COUNT);

        try {
            PBEKeySpec ks = new PBEKeySpec(passphrase);
            SecretKeyFactory skf =
                SecretKeyFactory.getInstance(pbeAlgorithm);

            SecretKey key = skf.generateSecret(ks);

            // Get Cipher from factory
            cipher = Cipher.getInstance(pbeAlgorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, psp);

            encryptedKey = cipher.doFinal(cleanText.getBytes());
        } catch (GeneralSecurityException gse) {
            throw new CryptoException(gse, encryptError);
        }

        return encryptedKey;
    }

    /**
     * Decrypt a string using a passphrase
     *
     * @param encKey the text to decrypt
     * @param passphrase the password used to decrypt it
     *
     * @return the clean text
     *
     */
    public static String decryptWithPassphrase(byte[] encKey,
                                               char[] passphrase)
            throws CryptoException {
        String cleanTextString = null;
        Cipher cipher = null;

        PBEParameterSpec psp = new PBEParameterSpec(PBE_SALT,
                                                    PBE_ITERATION_COUNT);

        try {
            PBEKeySpec keySpec = new PBEKeySpec(passphrase);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(pbeAlgorithm);

            SecretKey key = skf.generateSecret(keySpec);

            // Get Cipher from factory
            cipher = Cipher.getInstance(pbeAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, psp);
        } catch(GeneralSecurityException gse) {
            throw new CryptoException(gse, decryptError);
        }

        /*
         * Separate try statement because cipher.doFinal can throw
         * GeneralSecurityExceptions that are actually caused by an
         * failed passphrase
         */
        try {
            byte[] cleanKey = cipher.doFinal(encKey);

            cleanTextString = new String(cleanKey);
        } catch(GeneralSecurityException gse) {
            throw new CryptoException(passphraseError);
        }

        return cleanTextString;
    }

    /**
     * Encrypt a key using a passphrase
     *
     * @param ownKey the key to encrypt
     * @param passphrase the password used to encrypt it
     *
     * @return an array of encrypted bytes
     *
     */
    public static byte[] encryptPrivateKey(PrivateKey ownKey,
                                           char[] passphrase)
            throws CryptoException {
        String pem = encodePrivateKeyPem(ownKey);
        return encryptWithPassphrase(pem, passphrase);
    }

    /**
     * Decrypt a key using a passphrase
     *
     * @param encKey the encrypted key to decrypt
     * @param passphrase the password used to decrypt it
     *
     * @return a decrypted KeyPair
     *
     */
    public static KeyPair decryptKeyPair(byte[] encKey, char[] passphrase)
            throws CryptoException {
        String pem = decryptWithPassphrase(encKey, passphrase);
        return parsePkcs8PrivateKey(pem);
    }

    /**
     * Load the system key pair from the path specified by a
     * system property
     *
     * @return the system KeyPair
     *
     */
    public static KeyPair loadDefaultKeyPair()
            throws CryptoException {
        String keyStr = null;
        File encFile = null;
        FileInputStream fis = null;

        /* Use cached value if available */
        if (cachedDefaultKeyPair != null)
            return cachedDefaultKeyPair;

        String keyPath = System.getProperty(keyPathProperty);
        if (keyPath == null)
            throw new CryptoException(keyPathNotFoundError,
                                              keyPathProperty);

        try {
            encFile = new File(keyPath);
        } catch (NullPointerException npe) {
            throw new CryptoException(npe, fileNameNullError);
        }

        try {
            /* Open file */
            try {
                fis = new FileInputStream(encFile);
            } catch (FileNotFoundException fnfe) {
                throw new CryptoException(fnfe, fileOpenError, keyPath);
            } catch (SecurityException se) {
                throw new CryptoException(se, fileOpenError, keyPath);
            }

            /* Read key */
            try {
                byte[] skBin = new byte[fis.available()];

                fis.read(skBin);

                keyStr = new String(skBin);
            } catch (IOException ioe) {
                throw new CryptoException(ioe, keyReadError,
                                                  keyPath);
            }

            /* Store for later use */
            cachedDefaultKeyPair = parsePkcs8PrivateKey(keyStr);
        } finally {
            Util.closeStream(fis);
        }

        return cachedDefaultKeyPair;
    }

    /**
     * Given an existing keypair, read a session key from the supplied
     * filename
     *
     * @param ownKeyPair a keypair that can be used to decrypt the session key
     * @param sessKeyFileName the filename to read from
     *
     * @return a new SessionKey with the key and iv for later use
     *
     */
    public static SessionKey readKeyFile(KeyPair ownKeyPair,
                                         String sessKeyFileName)
            throws CryptoException {
        File encFile = null;
        FileInputStream fis = null;

        try {
            encFile = new File(sessKeyFileName);
        } catch (NullPointerException npe) {
            throw new CryptoException(npe, fileNameNullError);
        }

        byte[] skBin = null;

        try {
            /* Open file */
            try {
                fis = new FileInputStream(encFile);
            } catch (FileNotFoundException fnfe) {
                throw new CryptoException(fnfe, fileOpenError,
                                                  sessKeyFileName);
            } catch (SecurityException se) {
                throw new CryptoException(se, fileOpenError,
                                                  sessKeyFileName);
            }

            /* Read key msg */
            try {
                skBin = new byte[fis.available()];

                /* Not checking the number of bytes read */
                fis.read(skBin);
            } catch (IOException ioe) {
                throw new CryptoException(ioe, keyMessageReadError,
                                                  sessKeyFileName);
            }
        } finally {
            Util.closeStream(fis);
        }

        return new SessionKey(ownKeyPair.getPrivate(), skBin,
                              0, skBin.length);
    }

    /**
     * Create a symmetric key cipher from the secret key and IV held by a
     * session key.
     *
     * @param sessionKey the SessionKey'ed key material
     * @param doEncryption encrypt or decrypt
     *
     * @return a new Cipher that can be used to encrypt or decrypt
     *
     */
    public static Cipher createKeyCipher(SessionKey sessionKey, boolean doEncryption)
            throws CryptoException {
        Cipher cipher = null;
        int encMode;
        boolean b = bypassFlag;

        try {
            cipher = Cipher.getInstance(symmetricCipherTransformation);

            IvParameterSpec ips = new IvParameterSpec(sessionKey.getIv());

            if (!b) {
                encMode = ((doEncryption) ?
                        Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
            } else {
                encMode = (doEncryption) ? 1 : 0;
            }

            /* Initialize cipher */
            cipher.init(encMode, sessionKey.getSecretKey(), ips);
        } catch(GeneralSecurityException gse) {
            throw new CryptoException(gse, blowfishInitError);
        }

        return cipher;
    }

    public static RSAPublicKeySpec getRsaPublicKeySpec(PublicKey publicKey)
            throws CryptoException {
        KeyFactory clientKeyFact = null;

        try {
            clientKeyFact = KeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyFactoryError);
        }

        try {
            return clientKeyFact.getKeySpec(publicKey, RSAPublicKeySpec.class);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, rsaKeyError);
        }
    }

    public static PublicKey toPublicKey(RSAPublicKeySpec spec)
        throws CryptoException
    {
        KeyFactory clientKeyFact = null;

        try {
            clientKeyFact = KeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyFactoryError);
        }

        try {
            return clientKeyFact.generatePublic(spec);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, rsaKeyError);
        }
    }

    public static PublicKey createPublicKey(BigInteger modulus, long exponent)
        throws CryptoException
    {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus,
                BigInteger.valueOf(exponent));
        return toPublicKey(spec);
    }

    /**
     * Given an encryption type return the corresponding numeric cipher code
     *
     * @param encryption the encryption type
     *
     * @return an integer code for the given encryption type
     *
     * @throws InvalidArgumentException if the encryption type is not known
     */
    public static final int toCipherCode(int encryption)
            throws InvalidArgumentException {
        int cipherCode = encryption;
        boolean b = bypassFlag;

        if (!b) {
            if (encryption == ENCRYPTION_NONE) {
                return ENCRYPTION_NONE;
            }

            if (encryption != ENCRYPTION_PASSPHRASE) {
                throw new InvalidArgumentException(encryptionTypeError);
            }
            cipherCode = ENCRYPTION_CODE_8;
        }

        return cipherCode;
    }

    /**
     * Given a private RSA Key -- return the associated PublicKey
     *
     * @param myPrivateKey the private key
     *
     * @return the public key associated with the given private key
     *
     */
    public static PublicKey derivePublicKey(PrivateKey myPrivateKey) throws CryptoException {
        KeyFactory keyFactory = null;
        RSAPrivateCrtKeySpec privateSpecRsa;
        RSAPublicKeySpec publicKeySpec;
        PublicKey publicKey = null;

        try {
            keyFactory = KeyFactory.getInstance(keyAlgorithm);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, publicFromPrivateError);
        }

        try {
            privateSpecRsa = keyFactory.getKeySpec(myPrivateKey,
                                                   RSAPrivateCrtKeySpec.class);

            publicKeySpec = new RSAPublicKeySpec(privateSpecRsa.getModulus(),
                                                 privateSpecRsa.
                                                 getPublicExponent());
            publicKey = keyFactory.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, publicFromPrivateError);
        }

        return publicKey;
    }

    public static KeyPair parseTraditionalRsaKey(String keyPair)
        throws CryptoException
    {
        KeyFactory keyFactory = null;
        PrivateKey privateKey = null;
        PublicKey publicKey = null;

        try {
            byte[] keyBytes = extractBase64Block(keyPair,
                                                 traditionalRsaBeginMarker,
                                                 traditionalRsaEndMarker);

            ASN1InputStream input = new ASN1InputStream(new ByteArrayInputStream(keyBytes));
            RSAPrivateKeyStructure privateKeyStructure = new RSAPrivateKeyStructure((ASN1Sequence)input.readObject());

            RSAPrivateCrtKeySpec keySpecRsa = new RSAPrivateCrtKeySpec(
                    privateKeyStructure.getModulus(),
                    privateKeyStructure.getPublicExponent(),
                    privateKeyStructure.getPrivateExponent(),
                    privateKeyStructure.getPrime1(),
                    privateKeyStructure.getPrime2(),
                    privateKeyStructure.getExponent1(),
                    privateKeyStructure.getExponent2(),
                    privateKeyStructure.getCoefficient());
            keyFactory = KeyFactory.getInstance(keyAlgorithm);
            privateKey = keyFactory.generatePrivate(keySpecRsa);

            // the public key is derived from the private key
            publicKey = derivePublicKey(privateKey);
        } catch (IOException ioe) {
            String msg = ioe.getMessage();
            if (!bypassFlag) if (msg == null) msg = "";
            throw new CryptoException(ioe, keyFactoryError);
        } catch (InvalidKeySpecException ikse) {
            throw new CryptoException(ikse, traditionalRsaDecodeError);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException(nsae, keyFactoryError);
        }

        return new KeyPair(publicKey, privateKey);
    }
    /**
     * Parse out PrivateKey PEM formatted string.  either format:
     * PKCS8 or Standard RSA
     *
     *  @param privateKey
     *  @return PrivateKey
     *
     */
    public static PrivateKey parsePrivateKey(String privateKey) throws CryptoException
    {
        boolean b = bypassFlag;
        boolean b2 = privateKey.startsWith(stringTable[2]);

        if (!b) {
            if (b2) {
                return parsePkcs8PrivateKey(privateKey).getPrivate();
            }
            b2 = privateKey.startsWith(traditionalRsaBeginMarker);
        }

        if (!b2) {
            throw new CryptoException(unsupportedKeyFormatError);
        }
        return parseTraditionalRsaKey(privateKey).getPrivate();
    }

    public static PublicKey loadBuiltInPublicKey(int keyNum) {
        PublicKey publicKey = null;
        try {
            String publicKeyStr = null;
            if (keyNum == 0) {
                publicKeyStr = stringTable[0];
            } else {
                publicKeyStr = stringTable[1];
            }
            publicKey = PemRsaKeys.parseX509PublicKey(publicKeyStr);
        } catch (CryptoException ce) {
            ce.printStackTrace();
        }
        return publicKey;
    }

    public static PublicKey loadDefaultPublicKey() {
        PublicKey publicKey = null;
        try {
            publicKey = PemRsaKeys.parseX509PublicKey(stringTable[0]);
        } catch (CryptoException ce) {
            ce.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Read a public key from the supplied filename
     *
     * @param sessKeyFileName the filename to read from
     *
     * @return PublicKey
     *
     */
    public static PublicKey readPublicKeyFile(String sessKeyFileName)
            throws CryptoException {
        File encFile = null;
        InputStream is = null;
        PublicKey publicKey = null;
        try {
            encFile = new File(sessKeyFileName);
        } catch (NullPointerException npe) {
            throw new CryptoException(npe, fileNameNullError);
        }

        try {
            /* Open file */
            try {
                is = new FileInputStream(encFile);
            } catch (FileNotFoundException fnfe) {
                throw new CryptoException(fnfe, fileOpenError,
                                                  sessKeyFileName);
            } catch (SecurityException se) {
                throw new CryptoException(se, fileOpenError,
                                                  sessKeyFileName);
            }

            /* Read key */
            try {
                // write the inputStream to a byte array
                byte[] bytes = new byte[is.available()];
                is.read(bytes, 0, bytes.length);
                String keyStr = new String(bytes);
                publicKey = parseX509PublicKey(keyStr);
            } catch (IOException ioe) {
                throw new CryptoException(ioe, keyMessageReadError,
                                                  sessKeyFileName);
            }
        } finally {
            Util.closeStream(is);
        }

        return publicKey;
    }

    public static byte[] digestPublicKey( PublicKey publicKey ) throws CryptoException {
        // create MessageDigest from factory
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance( digestAlgorithm );
        } catch (GeneralSecurityException gse) {
            throw new CryptoException(gse, keyGenerationError);
        }

        md.reset();
        md.update( publicKey.getEncoded() );
        return md.digest();
    }

    public static boolean matchesDigest( PublicKey publicKey, byte[] publicKeyDigest ) throws CryptoException {
        byte[] digestedValue = digestPublicKey( publicKey );

        return Arrays.equals( digestedValue, publicKeyDigest );
    }

    private static final String[] stringTable;

    static {
        keyPairGenerationError = decodeString("");
        reservedTextEight = decodeString("");
        pkcs8DecodeError = decodeString("");
        passphraseError = decodeString("");
        reservedTextSeven = decodeString("");
        keyPathProperty = decodeString("");
        reservedTextTwo = decodeString("");
        keyMessageReadError = decodeString("");
        endMarkerPrefix = decodeString("");
        digestAlgorithm = decodeString("");
        reservedTextFive = decodeString("");
        keyReadError = decodeString("");
        privateKeyword = decodeString("");
        keyPathNotFoundError = decodeString("");
        headerMissingError = decodeString("");
        keySizeError = decodeString("");
        encryptError = decodeString("");
        pbeAlgorithm = decodeString("");
        footerMissingError = decodeString("");
        unsupportedKeyFormatError = decodeString("");
        traditionalRsaEndMarker = decodeString("");
        keyGenerationError = decodeString("");
        pemDecodeError = decodeString("");
        rsaKeyError = decodeString("");
        blowfishInitError = decodeString("");
        encryptionTypeError = decodeString("");
        decryptError = decodeString("");
        reservedTextOne = decodeString("");
        reservedTextThree = decodeString("");
        fileOpenError = decodeString("");
        fileNameNullError = decodeString("");
        pemDelimiter = decodeString("");
        publicFromPrivateError = decodeString("");
        keyFactoryError = decodeString("");
        traditionalRsaDecodeError = decodeString("");
        publicKeyword = decodeString("");
        base64DecodeError = decodeString("");
        keyEncodeError = decodeString("");
        reservedTextFour = decodeString("");
        reservedTextSix = decodeString("");
        keyAlgorithm = decodeString("");
        traditionalRsaBeginMarker = decodeString("");
        symmetricCipherTransformation = decodeString("");
        beginMarkerPrefix = decodeString("");

        String[] strings = new String[3];
        strings[0] = decodeString("");
        strings[1] = decodeString("");
        strings[2] = decodeString("");
        stringTable = strings;
        cachedDefaultKeyPair = null;
        PBE_SALT = new byte[]{};
    }

    /* Reverses the repeating five-value XOR mask applied to embedded strings */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 104;
                break;
            case 1:
                mask = 23;
                break;
            case 2:
                mask = 21;
                break;
            case 3:
                mask = 42;
                break;
            default:
                mask = 87;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
