package app.billing.util;

import android.util.Base64;

/**
 * Decodes the Base64 of keys and signatures that come with a purchase.
 */
public class Base64Decoder {

    public static byte[] decode(String s) throws Base64DecodeException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodeException(e);
        }
    }
}
