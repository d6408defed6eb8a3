package com.belnovio.encrypt;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Keys for AES256Cipher.
 */
public class IMCryptoWrapper {

    /** The US-ASCII bytes of the text, cut or padded with 0x00 to 32 bytes. */
    public static byte[] get32BytesAsciiKey(String text) {
        // Characters outside ASCII become '?'. A 5-character text gets 27 trailing zero bytes.
        return Arrays.copyOf(text.getBytes(Charset.forName("US-ASCII")), 32);
    }
}
