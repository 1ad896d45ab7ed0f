/*
 * Runs one license activation end to end and stores the result. It gets an Activation proxy from
 * LicenseActivationClient and sends the license key along with the machine's identity: a UUID
 * built from the given name, all MAC addresses, and the default key pair's public key. The
 * returned bytes are written to the license file in the configuration directory under
 * ConfigFileLock.fileLock, and then LicenseManager is asked to refresh. Every failure reaches the
 * caller as a ServerException carrying the activation-failed message, and getRootCauseMessage
 * extracts the underlying reason from such chains.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.key.Activation;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivator {
   private static final Logger log;
   @I18NMessage(
      value = "Activation Failed."
   )
   public static final String msgActivationFailed;
   private static String lastMessage;
   public static boolean verbose;
   private static final String[] encodedStrings;

   public static String getLastMessage() {
      return lastMessage;
   }

   /**
    * Returns true or throws; it never returns false. The first activate call turns a
    * CryptoException from proxy setup into a ServerException before any identity data is gathered,
    * and the second call repeats the setup to obtain the proxy that is actually used.
    */
   public boolean activate(String name, String keyString, long licenseTypeId) throws ServerException {
      lastMessage = "";

      try {
         LicenseActivationClient.getInstance().activate();
      } catch (CryptoException e) {
         throw new ServerException(e, msgActivationFailed);
      }

      UUID uuid = new UUID(name);
      Activation client = null;
      KeyPair keyPair = null;

      // All four handlers wrap the error the same way; the KeyException, ServerException and
      // CryptoException branches behave exactly like the general one.
      try {
         Activation actClient = LicenseActivationClient.getInstance().activate();
         String macAddress = MacAddressHelper.getAllMacs();
         keyPair = PemRsaKeys.loadDefaultKeyPair();
         long licenseTypeReserved = 65793L;
         String activationArg = encodedStrings[0];
         byte[] b = actClient.activateV3(uuid.toString(), macAddress, keyPair.getPublic(), keyString, licenseTypeReserved, activationArg, licenseTypeId);
         // A null reply leaves the existing license file as it is, yet activation still counts as
         // successful.
         saveLicenseFile(b);
      } catch (KeyException e) {
         throw new ServerException(e, msgActivationFailed);
      } catch (ServerException e) {
         throw new ServerException(e, msgActivationFailed);
      } catch (CryptoException e) {
         throw new ServerException(e, msgActivationFailed);
      } catch (Exception e) {
         throw new ServerException(e, msgActivationFailed);
      }

      // Runs only after the file has been written, so the refresh sees the new file.
      LicenseManager.getInstance().refresh();
      return true;
   }

   /**
    * Follows getCause from thrown until it reaches an exception whose class name ends with
    * encodedStrings[2], and returns that exception's localized message. For example, a
    * ServerException wrapping an IOException wrapping such an exception yields the innermost one's
    * message. Returns an empty string for null input or when nothing in the chain matches, and may
    * return null when the matching exception has no message.
    */
   public static String getRootCauseMessage(Throwable thrown) {
      String msg = "";
      if (thrown == null) {
         return msg;
      } else {
         Throwable cause;

         // walk the cause chain up to the first exception of the wanted type
         for(cause = thrown; cause != null && !cause.getClass().getName().endsWith(encodedStrings[2]); cause = cause.getCause()) {
         }

         if (cause != null) {
            msg = cause.getLocalizedMessage();
         }

         return msg;
      }
   }

   /**
    * Overwrites the whole license file with b while holding ConfigFileLock.fileLock; a null array
    * is ignored. Close errors are swallowed and the lock is released in the finally block even
    * when the write fails, while the write's own IOException still reaches the caller.
    */
   public static void saveLicenseFile(byte[] b) throws IOException {
      boolean skipCheck = PemRsaKeys.bypassFlag;
      if (b == null) {
         return;
      }

      File f = getLicenseFile();
      OutputStream out = null;
      // Taken before the try, so the finally block never unlocks a lock this thread failed to
      // acquire.
      ConfigFileLock.fileLock.lock();

      try {
         out = new FileOutputStream(f);
         out.write(b);
      } finally {
         try {
            if (skipCheck || out != null) {
               out.close();
            }
         } catch (IOException e) {
         }

         ConfigFileLock.fileLock.unlock();
      }
   }

   /**
    * Resolved from GlobalUtil.configDir on each call, so it follows any change to that directory.
    */
   static File getLicenseFile() {
      File targetDir = new File(GlobalUtil.configDir);
      return new File(targetDir, encodedStrings[1]);
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String data) {
      // Five-value XOR cycle chosen by index modulo 5, with values specific to this class;
      // applying it twice restores the input.
      char[] b = data.toCharArray();

      for(int j = 0; b.length > j; ++j) {
         char c = b[j];
         switch(j % 5) {
         case 0:
            c = (char)(c ^ 59);
            break;
         case 1:
            c = (char)(c ^ 51);
            break;
         case 2:
            c = (char)(c ^ 60);
            break;
         case 3:
            c = (char)(c ^ 75);
            break;
         default:
            c = (char)(c ^ 74);
         }

         b[j] = c;
      }

      return (new String(b)).intern();
   }

   static {
      String[] array = new String[3];
      msgActivationFailed = decode("");
      array[0] = decode("");
      array[1] = decode("");
      array[2] = decode("");
      encodedStrings = array;
      log = LoggerFactory.getLogger(LicenseActivator.class);
      lastMessage = "";
   }
}
