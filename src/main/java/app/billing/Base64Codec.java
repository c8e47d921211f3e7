package app.billing;

import android.util.Base64;

/**
 * Base64 text for the obfuscated licence values and the billing public key.
 */
public class Base64Codec {
  private Base64Codec() {
  }

  public static String encode(byte[] data) {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  public static byte[] decode(String text) throws Base64DecoderException {
    try {
      return Base64.decode(text, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      throw new Base64DecoderException("bad base-64: " + e.getMessage());
    }
  }
}
