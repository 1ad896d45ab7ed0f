/*
 * Builds the client used to activate a license over SSL, as a lazily created singleton. Before an
 * activation it makes sure the configuration directory holds a keystore with a private key and a
 * self-signed certificate, and creates a new one if loading fails. activate then wires that
 * keystore, an embedded RSA public key and host settings read from system properties into an SSL
 * socket factory, and returns an XML-RPC proxy typed as Activation. The keystore check is skipped
 * once the static initialized flag is set, and it reports problems through the log instead of
 * throwing.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Activation;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivationClient {
   protected static Logger log;
   public static final String defaultKeystorePath;
   public static final int defaultPort = 443;
   public static final String certFileName;
   public static final String certAlias;
   public static final String keyStoreType;
   /**
    * The same password both creates and opens the keystore, so the two uses must stay identical or
    * every later load fails.
    */
   private static final String keyPassword;
   @I18NMessage(
      value = "License Activation Client: SSL Certificate verification was successful"
   )
   public static final String msgVerifySuccess;
   @I18NMessage(
      value = "License Activation Client: SSL Certificate verification failed: Certificate and Private Key do not match"
   )
   public static final String msgKeyMismatch;
   @I18NMessage(
      value = "License Activation Client: Error loading SSL Certificate"
   )
   public static final String msgLoadError;
   @I18NMessage(
      value = "License Activation Client: Generating Self-Signed SSL Certificate"
   )
   public static final String msgGenerating;
   @I18NMessage(
      value = "License Activation Client: Error initializing SSL Certificate"
   )
   public static final String msgInitError;
   private static final String keyAlgorithm;
   private static LicenseActivationClient instance;
   /**
    * Set before the keystore check runs, not after it succeeds, so a failed check is not retried
    * in the same process.
    */
   private static volatile boolean initialized;
   public static boolean forceRegenerate;
   private static final String[] encodedStrings;

   private LicenseActivationClient() {
   }

   /**
    * Holder-class idiom: the JVM creates the instance when InstanceHolder is first used, and class
    * initialization makes that step thread-safe.
    */
   public static LicenseActivationClient getInstance() {
      return LicenseActivationClient.InstanceHolder.instance;
   }

   /**
    * Calls verifySslCertificate first so the keystore at getCertFilePath exists before the socket
    * factory reads it. The factory pairs that keystore, opened with keyPassword, with the embedded
    * key from getPublicKey. Each call builds a new factory and proxy.
    */
   public Activation activate() throws ServerException, CryptoException {
      verifySslCertificate();
      XmlRpcProxyFactory factory = new XmlRpcProxyFactory(SafeRmbClient.createClient(getKeystorePath(), getPort(), encodedStrings[2], SafeRmbClient.createSslSocketFactory(new KeyRequest(0, getPublicKey()), getCertFilePath(), keyPassword)));
      factory.setTimeout(1);
      Activation activation = (Activation)factory.createProxy(Activation.class);
      return activation;
   }

   /**
    * Loads the private key from the keystore; on any failure it generates a key pair and writes a
    * fresh keystore under certAlias, then loads again to confirm. On that second load, a
    * SignatureException is logged as a key mismatch and anything else as a load error. Nothing is
    * thrown, so activate goes ahead either way.
    */
   public static void verifySslCertificate() {
      boolean skipKeyGeneration = initialized;
      if (!PemRsaKeys.bypassFlag) {
         if (skipKeyGeneration) {
            return;
         }

         initialized = true;
         skipKeyGeneration = false;
      }

      // Starts false on the normal path; only a failed first load switches it to true.
      boolean generateNewCertificate = skipKeyGeneration;

      try {
         SelfSignedCertificates.loadPrivateKeyWithPassword(certAlias, getCertFilePath(), keyPassword);
      } catch (Exception e) {
         log.warn(e, msgKeyMismatch, new Object[0]);
         generateNewCertificate = true;
      }

      if (generateNewCertificate) {
         try {
            log.warn(msgGenerating, new Object[0]);
            KeyPair existingKeyPair = null;
            KeyPair generatedKeyPair = PemRsaKeys.parsePkcs8PrivateKey(keyAlgorithm);
            SelfSignedCertificates.createKeyStoreWithPassword(certAlias, getCertFilePath(), generatedKeyPair, keyPassword);
         } catch (Exception e) {
            log.error(e, msgInitError, new Object[0]);
         }
      }

      try {
         // Confirms the newly generated keystore, or checks the original one again when no new
         // keystore was needed.
         SelfSignedCertificates.loadPrivateKeyWithPassword(certAlias, getCertFilePath(), keyPassword);
         log.info(msgVerifySuccess, new Object[0]);
      } catch (SignatureException e) {
         log.error(msgKeyMismatch, new Object[0]);
      } catch (Exception e) {
         log.error(e, msgLoadError, new Object[0]);
      }
   }

   public static String getKeystorePath() {
      return System.getProperty(encodedStrings[0], defaultKeystorePath);
   }

   public static int getPort() {
      // Integer.getInteger returns 443 both when the property is absent and when its value does
      // not parse as an integer.
      return Integer.getInteger(encodedStrings[3], 443);
   }

   public static String getCertFilePath() {
      // Plain concatenation with no separator added, so GlobalUtil.configDir must end with one for
      // the keystore to land inside that directory.
      return GlobalUtil.configDir + certFileName;
   }

   /**
    * The PEM text is a constant held in encodedStrings[1], so every install uses the same key;
    * parse failures come out as CryptoException.
    */
   public static PublicKey getPublicKey() throws CryptoException {
      String publicKeyPem = encodedStrings[1];
      return PemRsaKeys.parseX509PublicKey(publicKeyPem);
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String data) {
      // Same five-value XOR cycle by index modulo 5 as the other decoders, with its own values;
      // running it twice restores the input.
      char[] b = data.toCharArray();

      for(int j = 0; b.length > j; ++j) {
         char c = b[j];
         switch(j % 5) {
         case 0:
            c = (char)(c ^ 22);
            break;
         case 1:
            c = (char)(c ^ 20);
            break;
         case 2:
            c = (char)(c ^ 52);
            break;
         case 3:
            c = (char)(c ^ 102);
            break;
         default:
            c = (char)(c ^ 3);
         }

         b[j] = c;
      }

      return (new String(b)).intern();
   }

   static {
      String[] array = new String[4];
      msgLoadError = decode("");
      keyStoreType = decode("");
      defaultKeystorePath = decode("");
      keyPassword = decode("");
      certAlias = decode("");
      msgGenerating = decode("");
      msgKeyMismatch = decode("");
      keyAlgorithm = decode("");
      msgVerifySuccess = decode("");
      msgInitError = decode("");
      certFileName = decode("");
      array[0] = decode("");
      array[1] = decode("");
      array[2] = decode("");
      array[3] = decode("");
      encodedStrings = array;
      log = LoggerFactory.getLogger(LicenseActivationClient.class);
      initialized = false;
   }

   public static class InstanceHolder {
      public static LicenseActivationClient instance = new LicenseActivationClient();
      public static boolean ready;
   }
}
