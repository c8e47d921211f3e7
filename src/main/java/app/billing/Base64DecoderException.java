package app.billing;

/**
 * Thrown when text is not valid base-64.
 */
public class Base64DecoderException extends Exception {
  public Base64DecoderException(String message) {
    super(message);
  }
}
