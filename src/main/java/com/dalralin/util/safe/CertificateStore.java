/*
 * Looks up certificates and RSA public keys in a directory named by a system property, so callers
 * can check whether a certificate file is present and whether any stored key verifies a given
 * certificate. getCertDir resolves that directory again on every call, so a change to the property
 * takes effect at once. With PemRsaKeys.bypassFlag false, both lookups return false when the
 * directory is unset or missing. hasMatchingKey passes each directory entry through loadPublicKey
 * and then Certificate.verify, while verifyCertificate applies the same check to one key the
 * caller supplies.
 */
package com.dalralin.util.safe;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CertificateStore {
   private static Logger log;
   public static final String certDirProperty;
   public static boolean verbose;
   /**
    * Decoded log fragments, indexed by use: 0 for key load errors, 1 and 2 for verification
    * failure and success, 3 to 6 for the key-matching summary, and 7 to 9 for the file-name
    * lookup.
    */
   private static final String[] encodedStrings;

   /**
    * Compares certFileName with each directory entry using exact, case-sensitive String.equals and
    * returns true at the first match. With PemRsaKeys.bypassFlag false, a missing directory or a
    * full pass without a match gives false. A debug message is written on a match and on a miss.
    */
   public static boolean containsFileNamed(String certFileName) {
      boolean skipToNotFound = PemRsaKeys.bypassFlag;
      File certDir = getCertDir();
      if (!skipToNotFound && certDir == null) {
         return false;
      }

      String[] files = certDir.list();
      int i = 0;
      boolean match;

      while(true) {
         if (i < files.length) {
            match = files[i].equals(certFileName);
            if (skipToNotFound) {
               break;
            }

            if (match) {
               if (log.isDebugEnabled()) {
                  log.debug(encodedStrings[8] + certFileName + encodedStrings[9]);
               }

               return true;
            }

            ++i;
            continue;
         }

         // Reached when the entries run out, including for an empty directory; match is reused to
         // hold whether debug logging is on, so the not-found message is written only then.
         match = log.isDebugEnabled();
         break;
      }

      if (!skipToNotFound) {
         if (match) {
            log.debug(encodedStrings[8] + certFileName + encodedStrings[7]);
         }

         match = false;
      }

      return match;
   }

   /**
    * Tries each directory entry as a PEM public key and reports whether any of them verifies cert.
    * Directories and unreadable files load as null and are skipped. For example, with entries a, b
    * and c where only b verifies: a fails in verify, b sets validKey, and the pass at c sees
    * validKey and leaves the loop without loading c.
    */
   public static boolean hasMatchingKey(Certificate cert) {
      boolean skipToPublicKeys = PemRsaKeys.bypassFlag;
      boolean validKey = false;
      File certDir = getCertDir();
      if (!skipToPublicKeys && certDir == null) {
         return false;
      }

      File[] files = certDir.listFiles();
      PublicKey publicKey = null;
      int i = 0;
      boolean skipToNegative;

      while(true) {
         if (i < files.length) {
            skipToNegative = validKey;
            if (skipToPublicKeys) {
               break;
            }

            if (!validKey) {
               publicKey = loadPublicKey(files[i]);
               if (publicKey != null) {
                  try {
                     // Certificate.verify throws on a signature mismatch and on other errors; the
                     // empty catch treats all of these as not this key and moves on to the next
                     // file.
                     cert.verify(publicKey);
                     if (log.isDebugEnabled()) {
                        log.debug(encodedStrings[3]);
                     }

                     validKey = true;
                  } catch (Exception e) {
                  }
               }

               ++i;
               continue;
            }
         }

         // Reached once a key has matched or the entries run out; the flag now holds the
         // debug-enabled state and is overwritten with validKey before the method returns.
         skipToNegative = log.isDebugEnabled();
         break;
      }

      if (!skipToPublicKeys) {
         if (skipToNegative) {
            // The middle fragment is added only when no key matched, so success and failure share
            // one message.
            log.debug(encodedStrings[6] + (validKey ? "" : encodedStrings[5]) + encodedStrings[4]);
         }

         skipToNegative = validKey;
      }

      return skipToNegative;
   }

   /**
    * Checks one certificate against one key without scanning the directory; any exception from
    * verify, such as a wrong key or an unsupported algorithm, gives false instead of propagating.
    */
   public static boolean verifyCertificate(X509Certificate cert, PublicKey pubKey) {
      boolean skipLoop = PemRsaKeys.bypassFlag;

      try {
         cert.verify(pubKey);
         boolean result = log.isDebugEnabled();
         if (!skipLoop) {
            if (result) {
               log.debug(encodedStrings[2]);
            }

            result = true;
         }

         return result;
      } catch (Exception e) {
         boolean result = log.isDebugEnabled();
         if (!skipLoop) {
            if (result) {
               log.debug(encodedStrings[1]);
            }

            result = false;
         }

         return result;
      }
   }

   /**
    * If getCertDir returns null, File(File, String) treats keyName as a path on its own, so it is
    * resolved against the working directory instead.
    */
   public static PublicKey loadPublicKeyNamed(String keyName) {
      return loadPublicKey(new File(getCertDir(), keyName));
   }

   /**
    * Returns null for a missing path or a directory, and also when PemRsaKeys.readPublicKeyFile
    * throws; that error is logged, not rethrown, so callers cannot tell a bad file from an absent
    * one.
    */
   public static PublicKey loadPublicKey(File file) {
      boolean fileExists = file.exists();
      boolean skipFileCheck = PemRsaKeys.bypassFlag;
      boolean isFile = fileExists;
      if (!skipFileCheck) {
         if (!fileExists) {
            return null;
         }

         isFile = file.isFile();
      }

      if (isFile) {
         PublicKey keyFromFile = null;

         try {
            keyFromFile = PemRsaKeys.readPublicKeyFile(file.getAbsolutePath());
         } catch (Exception e) {
            log.error(encodedStrings[0], e);
         }

         return keyFromFile;
      } else {
         return null;
      }
   }

   /**
    * Nothing is cached here; null means the property is unset or its path is not an existing
    * directory.
    */
   public static File getCertDir() {
      boolean skipFlag = PemRsaKeys.bypassFlag;
      File certDir = null;
      String certDirPath = getCertDirProperty();
      if (certDirPath == null) {
         return null;
      }

      File file = new File(certDirPath);
      if (skipFlag || file.exists() && file.isDirectory()) {
         certDir = file;
      }

      return certDir;
   }

   public static String getCertDirProperty() {
      return System.getProperty(certDirProperty);
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String data) {
      // Each character is XORed with one of five fixed values picked by its index modulo 5, so
      // index 7 uses the case-2 value; running the same cycle twice restores the input.
      char[] b = data.toCharArray();

      for(int j = 0; b.length > j; ++j) {
         char c = b[j];
         switch(j % 5) {
         case 0:
            c = (char)(c ^ 32);
            break;
         case 1:
            c = (char)(c ^ 113);
            break;
         case 2:
            c = (char)(c ^ 45);
            break;
         case 3:
            c = (char)(c ^ 16);
            break;
         default:
            c = (char)(c ^ 4);
         }

         b[j] = c;
      }

      return (new String(b)).intern();
   }

   static {
      String[] array = new String[10];
      certDirProperty = decode("");
      array[0] = decode("");
      array[1] = decode("");
      array[2] = decode("");
      array[3] = decode("");
      array[4] = decode("");
      array[5] = decode("");
      array[6] = decode("");
      array[7] = decode("");
      array[8] = decode("");
      array[9] = decode("");
      encodedStrings = array;
      // The logger is assigned last, so no logging method may run from earlier steps of this
      // initializer.
      log = Logger.getLogger(CertificateStore.class.getName());
   }
}
