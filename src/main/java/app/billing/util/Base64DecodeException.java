package app.billing.util;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecodeException extends Exception {

    public Base64DecodeException(Throwable cause) {
        super(cause);
    }
}
