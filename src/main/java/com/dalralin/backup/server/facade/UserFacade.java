/*
 * Hashes a password as SHA-256 over its UTF-8 bytes and returns the digest as 64 lowercase hex
 * characters.
 */
package com.dalralin.backup.server.facade;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class UserFacade {
   public static String hashPassword(String password) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
         return HexFormat.of().formatHex(digest);
      } catch (NoSuchAlgorithmException error) {
         // Every Java platform must provide SHA-256, so this branch is not expected to run.
         throw new IllegalStateException(error);
      }
   }
}
