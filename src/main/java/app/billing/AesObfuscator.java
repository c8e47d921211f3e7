/*
 * Encrypts and decrypts strings with AES-CBC under a key derived from a caller-supplied salt and
 * password, and carries the ciphertext as Base64 text. encrypt puts a fixed marker in front of the
 * plaintext before encrypting. decrypt requires that marker at position 0 and strips it, so a
 * wrong password, a wrong salt or foreign data ends in a RuntimeException rather than garbage
 * text. Each call rebuilds the key and the cipher; the two methods share only the fixed IV.
 */
package app.billing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesObfuscator {
  /**
   * Fixed IV used by both methods; text encrypted with one set of bytes decrypts only with the
   * same set.
   */
  private static final byte[] iv = new byte[] { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };

  public AesObfuscator() {
  }

  // PBK encryption method
  public static String encrypt(byte[] salt, String appKeyForEncrypt, String original) {
    if (original == null) {
      return null;
    } else {
      try {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
        // Derives a 256-bit key from the password characters and the salt in 1024 iterations; the
        // same salt and password always give the same key, which is what lets decrypt reverse
        // encrypt.
        SecretKey secretKey = factory.generateSecret(new PBEKeySpec(appKeyForEncrypt.toCharArray(), salt, 1024, 256));
        // Only the raw key bytes are kept and rewrapped as a plain AES key, so the generic AES/CBC
        // cipher below can use them.
        SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, key, new IvParameterSpec(iv));
        byte[] bytes = cipher.doFinal(("AESObfuscator|" + original).getBytes(StandardCharsets.UTF_8));
        return Base64Codec.encode(bytes);
      }
      catch (GeneralSecurityException e) {
        throw new RuntimeException("Invalid environment", e);
      }
    }
  }

  // PBK decryption method
  public static String decrypt(byte[] salt, String appKeyForEncrypt, String encrypted) {
    if (encrypted == null) {
      return null;
    } else {
      try {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
        SecretKey secretKey = factory.generateSecret(new PBEKeySpec(appKeyForEncrypt.toCharArray(), salt, 1024, 256));
        SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, key, new IvParameterSpec(iv));
        String result = new String(cipher.doFinal(Base64Codec.decode(encrypted)), StandardCharsets.UTF_8);
        // The marker must sit exactly at index 0; if it is missing or appears later, the key or
        // the data did not match.
        if (result.indexOf("AESObfuscator|") != 0) {
          throw new RuntimeException("Invalid environment");
        } else {
          return result.substring("AESObfuscator|".length(), result.length());
        }
      }
      catch (Base64DecoderException e) {
        // Malformed Base64 and crypto failures both become unchecked exceptions whose message
        // carries the input text.
        throw new RuntimeException(e.getMessage() + ":" + encrypted);
      }
      catch (GeneralSecurityException e) {
        throw new RuntimeException(e.getMessage() + ":" + encrypted);
      }
    }
  }
}
