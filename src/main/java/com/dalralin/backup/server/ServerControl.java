/*
 * Makes sure the server's RSA private key file exists in the configuration directory, creating the
 * directory and writing a new key in PEM form on first use. It then points PemRsaKeys at that file
 * through a system property and loads the key pair.
 */
package com.dalralin.backup.server;

import com.dalralin.util.safe.CryptoException;
import com.dalralin.util.safe.PemRsaKeys;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

public class ServerControl {
   private static final String privateKeyFileName = "server-key.pem";

   public static void initializePrivateKeyFile(File configDir) throws CryptoException, IOException {
      File keyFile = new File(configDir, privateKeyFileName);
      // An existing file is reused as it is; nothing here checks or regenerates its content.
      if (!keyFile.exists()) {
         KeyPair keyPair = PemRsaKeys.generateDefaultKeyPair();
         Files.createDirectories(configDir.toPath());
         // PEM is ASCII text; Files.write creates the file or truncates it before writing.
         Files.write(keyFile.toPath(), PemRsaKeys.encodePrivateKeyPem(keyPair.getPrivate()).getBytes(StandardCharsets.US_ASCII));
      }

      // Set on every call, whether the file was just written or already existed, and before
      // loadDefaultKeyPair is called.
      System.setProperty(PemRsaKeys.keyPathProperty, keyFile.getPath());
      PemRsaKeys.loadDefaultKeyPair();
   }
}
