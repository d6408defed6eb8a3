package com.belnovio.encrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES/CBC/PKCS5Padding with a 32-byte key. The IV and the cipher text come back as Base64
 * without line breaks (an IV text is 24 characters); a null IV means a random one.
 */
public class AES256Cipher {

    public static AESObject encrypt(byte[] iv, byte[] key, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // A null IV gets 16 fresh random bytes, one AES block, which CBC needs. A new IV per call
        // keeps equal data under one key from giving equal cipher text.
        if (iv == null) {
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init throws InvalidKeyException unless the key is 16, 24 or 32 bytes, and
        // InvalidAlgorithmParameterException unless the IV is 16.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding always adds 1 to 16 bytes. For example, 20 bytes of data give 32 bytes,
        // which is 44 Base64 characters, and empty data gives 16 bytes.
        return new AESObject(Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP),
                Base64.encodeToString(iv, Base64.NO_WRAP));
    }
}
