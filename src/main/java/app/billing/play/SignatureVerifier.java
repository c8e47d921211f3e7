package app.billing.play;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import app.billing.Base64Codec;
import app.log.LogHelper;

/**
 * Checks that purchase data was signed by the store's key (X.509 RSA public key, SHA1withRSA).
 */
public class SignatureVerifier {
  private SignatureVerifier() {
  }

  /**
   * @return {@code true} only if every argument is non-empty and the signature matches.
   */
  public static boolean verify(String base64PublicKey, String signedData, String signature) {
    if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      return false;
    }
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode(base64PublicKey)));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(signedData.getBytes(StandardCharsets.UTF_8));
      return sig.verify(Base64Codec.decode(signature));
    } catch (Exception e) {
      LogHelper.info(SignatureVerifier.class, "verify failed: " + e);
      return false;
    }
  }
}
