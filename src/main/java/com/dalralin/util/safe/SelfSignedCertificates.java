/*
 * Creates, stores, loads and checks key pairs with self-signed X.509 version 1 certificates in a
 * file-based KeyStore. To create one, createKeyStoreForSubject takes a key pair, or obtains a
 * default pair from PemRsaKeys, builds a certificate with generateCertificateForName and writes
 * both with storeKeyWithPassword. The import and store methods parse or accept a key and
 * certificate and then go through the same write step, which first checks that the certificate's
 * public key matches the private key. The load methods read the file back with the same store type
 * and password. Aliases, passwords, the store type, the file name and message text are fixed when
 * the class loads.
 */
package com.dalralin.util.safe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;

import java.util.Base64;

public class SelfSignedCertificates
{
  private static Logger logger = Logger.getLogger(SelfSignedCertificates.class.getName());

  private static final String defaultPassword;

  public static final String defaultAlias;

  public static final String keyStoreType;

  public static final String keyStoreFileName;

  public static final String certificateHeader;

  public static final String certificateFooter;

  public static int retryCount;

  /**
   * Property, message and algorithm names, looked up by position: index 0 names the system
   * property that holds the keystore directory, 5 the signature algorithm and 6 the certificate
   * factory type.
   */
  private static final String[] strings;

  /**
   * Runs once when the class loads, so every constant is set before any method runs; strings must
   * keep its 16 slots in this order because the methods index it by position.
   */
  static
  {
    defaultAlias = decode("");
    certificateHeader = decode("");
    certificateFooter = decode("");
    defaultPassword = decode("");
    keyStoreFileName = decode("");
    keyStoreType = decode("");
    strings = new String[] {
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
    };
  }

  // Strings are stored XOR-masked with a repeating five-step mask.
  private static String decode(String encoded)
  {
    // Each character is XORed with the mask chosen by its index modulo 5; since XOR undoes itself,
    // the same call turns masked text into plain text and plain text into masked text.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 64;
        break;
      case 1:
        mask = 44;
        break;
      case 2:
        mask = 86;
        break;
      case 3:
        mask = 23;
        break;
      default:
        mask = 64;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning lets equal decoded constants share one String instance.
    return new String(chars).intern();
  }

  public static String getKeyStorePath()
  {
    // The property value and the file name are joined with no separator added, so the property
    // must already end with one; an unset property yields the literal prefix null.
    return System.getProperty(strings[0]) + keyStoreFileName;
  }

  public static void createDefaultKeyStore()
  {
    // Passing a null key pair makes createKeyStoreForSubject generate a fresh default pair.
    createKeyStore(defaultAlias, getKeyStorePath(), null);
  }

  public static void createKeyStore(String keyStoreAlias, String keyStorePath, KeyPair keyPair)
  {
    createKeyStoreWithPassword(keyStoreAlias, keyStorePath, keyPair, defaultPassword);
  }

  public static void createKeyStoreWithPassword(String keyStoreAlias, String keyStorePath, KeyPair keyPair, String password)
  {
    // A null subject name leaves the caller-supplied part out of the certificate names.
    createKeyStoreForSubject(keyStoreAlias, keyStorePath, keyPair, password, null);
  }

  public static void createKeyStoreForSubject(String keyStoreAlias, String keyStorePath, KeyPair keyPair, String password, String strSubjectName)
  {
    logger.warn(strings[8] + keyStoreAlias);
    try {
      KeyPair internalKeyPair = keyPair;
      // A supplied key pair is used as given; a default pair is generated only when none was
      // passed and bypassFlag is false.
      if (!(PemRsaKeys.bypassFlag)) {
        if (internalKeyPair == null) {
          internalKeyPair = PemRsaKeys.generateDefaultKeyPair();
        }
      }
      PrivateKey privateKey = internalKeyPair.getPrivate();

      X509Certificate certificate = generateCertificateForName(internalKeyPair.getPublic(), privateKey, strSubjectName);

      // Logs the encoded certificate text at debug level.
      logger.debug(encodeCertificate(certificate));

      storeKeyWithPassword(privateKey, certificate, keyStoreAlias, keyStorePath, password);
    }
    catch (Exception e) {
      // Any failure, from key generation through writing the file, is logged as fatal and
      // swallowed, so callers get no exception and cannot tell from this call whether the file was
      // written.
      logger.fatal(strings[7], e);
    }
  }

  public static void importKeyPairToDefault(String privateKeyStr, String certificateStr)
    throws CertificateException, KeyStoreException, NoSuchAlgorithmException, CryptoException, IOException
  {
    importKeyPair(privateKeyStr, certificateStr, defaultAlias, getKeyStorePath());
  }

  public static void importKeyPair(String privateKeyStr, String certificateStr, String keyStoreAlias, String keyStorePath)
    throws CryptoException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException
  {
    // A parse failure of either the key or the certificate text propagates before anything is
    // written.
    PrivateKey privateKey = PemRsaKeys.parsePrivateKey(privateKeyStr);
    X509Certificate certificate = parseCertificate(certificateStr);
    storeKey(privateKey, certificate, keyStoreAlias, keyStorePath);
  }

  public static void storeKeyToDefault(PrivateKey privateKey, X509Certificate certificate)
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    storeKey(privateKey, certificate, defaultAlias, getKeyStorePath());
  }

  public static void storeKey(PrivateKey privateKey, X509Certificate certificate, String keyStoreAlias, String keyStorePath)
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    storeKeyWithPassword(privateKey, certificate, keyStoreAlias, keyStorePath, defaultPassword);
  }

  public static void storeKeyWithPassword(PrivateKey privateKey, X509Certificate certificate, String keyStoreAlias, String keyStorePath, String password)
    throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    // Reads the shared flag once, so the whole call acts on one value.
    boolean releaseFlag = PemRsaKeys.bypassFlag;
    FileOutputStream fout = null;
    try {
      // Refuses to store a key whose certificate holds a different public key: that
      // SignatureException is rethrown as KeyStoreException, while a CryptoException raised while
      // deriving the public key is only logged and the store goes ahead.
      verifyKeyMatch(certificate, privateKey);
    }
    catch (SignatureException e) {
      logger.error(strings[12]);
      if (!releaseFlag) {
        if (logger.isDebugEnabled())
          logger.debug(e);
      }
      else {
        logger.debug(e);
      }
      throw new KeyStoreException(e);
    }
    catch (CryptoException e) {
      logger.error(strings[15], e);
    }

    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
    // load(null, null) starts an empty keystore in memory without reading any file, so the file
    // written below holds only this one entry and replaces whatever was at keyStorePath.
    keyStore.load(null, null);

    // The entry's key password is the same as the store password, which the load methods rely on.
    keyStore.setKeyEntry(keyStoreAlias, privateKey, password.toCharArray(), new Certificate[] { certificate });
    File keyPairFile = new File(keyStorePath);
    try {
      fout = new FileOutputStream(keyPairFile);
      keyStore.store(fout, password.toCharArray());
    }
    finally {
      if (!releaseFlag) {
        if (fout != null) {
          try {
            fout.close();
          }
          catch (Exception ignored) {
          }
        }
      }
    }
    // After writing, logs the absolute path and then only warns, without failing, when the
    // certificate is expired or not yet valid.
    if (!releaseFlag) {
      logger.warn(strings[10] + keyStoreAlias + strings[14] + keyPairFile.getAbsoluteFile().getAbsolutePath());
      try
      {
        certificate.checkValidity();
      }
      catch (CertificateExpiredException e)
      {
        logger.warn(strings[11]);
      }
      catch (CertificateNotYetValidException e) {
        logger.warn(strings[13]);
      }
    }
  }

  public static Certificate loadDefaultCertificate()
    throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException
  {
    return loadCertificate(defaultAlias, getKeyStorePath());
  }

  public static Certificate loadCertificate(String keyStoreAlias, String keyStorePath)
    throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
  {
    return loadCertificateFromStore(keyStoreAlias, keyStorePath, defaultPassword);
  }

  public static Certificate loadCertificateFromStore(String keyStoreAlias, String keyStorePath, String password)
    throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
  {
    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
    File keyPairFile = new File(keyStorePath);
    // A wrong password or a damaged file makes load throw IOException; getCertificate returns null
    // when the alias is absent.
    keyStore.load(new FileInputStream(keyPairFile), password.toCharArray());
    return keyStore.getCertificate(keyStoreAlias);
  }

  public static void loadDefaultPrivateKey()
    throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, IOException, CryptoException
  {
    loadPrivateKey(defaultAlias, getKeyStorePath());
  }

  public static void loadPrivateKey(String keyStoreAlias, String keyStorePath)
    throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, CryptoException
  {
    loadPrivateKeyWithPassword(keyStoreAlias, keyStorePath, defaultPassword);
  }

  /**
   * Loads the entry only to check it and returns nothing: the call succeeds when the stored
   * certificate's public key equals the one derived from the stored private key, and otherwise
   * throws SignatureException.
   */
  public static void loadPrivateKeyWithPassword(String keyStoreAlias, String keyStorePath, String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, CryptoException
  {
    boolean releaseFlag = PemRsaKeys.bypassFlag;
    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
    File keyPairFile = new File(keyStorePath);
    FileInputStream fin = new FileInputStream(keyPairFile);
    try {
      if (!releaseFlag)
        keyStore.load(fin, password.toCharArray());
    }
    finally {
      if (!releaseFlag) {
        if (fin != null) {
          try {
            fin.close();
          }
          catch (Exception ignored) {
          }
        }
      }
    }
    X509Certificate certificate = (X509Certificate)keyStore.getCertificate(keyStoreAlias);
    // The key is recovered with the store password, because storeKeyWithPassword protects the
    // entry with that same password.
    PrivateKey privateKey = (PrivateKey)keyStore.getKey(keyStoreAlias, password.toCharArray());
    verifyKeyMatch(certificate, privateKey);
  }

  public static void verifyKeyMatch(X509Certificate certificate, PrivateKey privateKey) throws SignatureException, CryptoException
  {
    // Rebuilds the public key from the private key through PemRsaKeys and compares it with the
    // certificate's key using equals.
    PublicKey publicKey = PemRsaKeys.derivePublicKey(privateKey);
    if (!(publicKey.equals(certificate.getPublicKey())))
      throw new SignatureException(strings[9]);
  }

  public static X509Certificate generateCertificate(PublicKey publicKey, PrivateKey privateKey)
    throws Exception
  {
    return generateCertificateForName(publicKey, privateKey, null);
  }

  /**
   * Builds a version 1 certificate signed with the given private key, whose issuer and subject
   * names are fixed text plus the optional subject name.
   */
  public static X509Certificate generateCertificateForName(PublicKey publicKey, PrivateKey privateKey, String subjectName) throws Exception {
    boolean releaseFlag = PemRsaKeys.bypassFlag;
    X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();

    String cssn = subjectName;
    if (!(releaseFlag)) {
      // With bypassFlag false, a non-null name is wrapped between strings[3] and strings[2] for
      // the issuer, and a null name adds nothing; with the flag true, the name is appended as
      // given.
      cssn = (cssn != null) ? strings[3] + subjectName + strings[2] : "";
    }
    String certOrg = strings[4] + cssn;
    String subjectSuffix = subjectName;
    if (!(releaseFlag)) {
      subjectSuffix = (subjectSuffix != null) ? strings[3] + subjectName : "";
    }
    String subject = strings[1] + subjectSuffix;

    // The current time in milliseconds is cast to int, which keeps only the low 32 bits, and then
    // made non-negative: 4294967296123 ms becomes serial 123, and certificates made in the same
    // millisecond share a serial.
    v1CertGen.setSerialNumber((BigInteger.valueOf((int)Calendar.getInstance().getTimeInMillis()).abs()));
    v1CertGen.setIssuerDN(new X509Principal(certOrg));

    Calendar c = Calendar.getInstance();
    // Validity runs from one year before now to 100 years after, so a machine whose clock is up to
    // a year behind still accepts the certificate.
    c.add(Calendar.YEAR, -1);
    v1CertGen.setNotBefore(c.getTime());
    c = Calendar.getInstance();
    c.add(Calendar.YEAR, 100);
    v1CertGen.setNotAfter(c.getTime());
    v1CertGen.setSubjectDN(new X509Principal(subject));
    v1CertGen.setPublicKey(publicKey);
    // The algorithm name must suit the key type, or signing fails below.
    v1CertGen.setSignatureAlgorithm(strings[5]);

    X509Certificate cert = v1CertGen.generateX509Certificate(privateKey);
    // Fails with an exception unless the certificate is valid now and its signature checks out
    // with the supplied public key, so a public key that does not belong to the private key is
    // rejected here.
    cert.checkValidity();
    cert.verify(publicKey);

    return cert;
  }

  public static X509Certificate parseCertificate(String certificate)
    throws CertificateException
  {
    // The cast holds only when the factory returns an X509Certificate; any other certificate type
    // throws ClassCastException.
    return (X509Certificate)parseCertificateWithType(certificate, strings[6]);
  }

  public static Certificate parseCertificateWithType(String certificate, String type) throws CertificateException {
	  boolean releaseFlag = PemRsaKeys.bypassFlag;
	  
    CertificateFactory factory = CertificateFactory.getInstance(type);
    Certificate cert = null;
    ByteArrayInputStream certIn = null;
    try
    {
      certIn = new ByteArrayInputStream(certificate.getBytes());
      // generateCertificate reads one certificate from the stream and throws CertificateException
      // on unparsable input, so cert is never returned as null from a failed parse.
      cert = factory.generateCertificate(certIn);
    } finally {
      if (!(releaseFlag)) {
        if (certIn != null) {
          try {
            certIn.close();
          }
          catch (Exception ignored)
          {
          }
        }
      }
    }
    return cert;
  }

  public static String encodeCertificate(X509Certificate certificate)
    throws CertificateEncodingException
  {
    // The MIME encoder wraps the Base64 body into lines of 76 characters separated by a single
    // newline and adds no trailing newline, which is why one is appended explicitly below.
    Base64.Encoder base = Base64.getMimeEncoder(76, new byte[] {'\n'});

    // Output is header, newline, wrapped body, newline, footer, with no final newline; a 114-byte
    // encoding gives 152 Base64 characters on two 76-character lines.
    StringBuffer buffer = new StringBuffer(certificateHeader).append("\n");
    buffer.append(base.encodeToString(certificate.getEncoded())).append("\n");
    buffer.append(certificateFooter);

    return buffer.toString();
  }
}
