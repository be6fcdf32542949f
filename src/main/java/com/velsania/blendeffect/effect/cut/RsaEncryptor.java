/*
 * Encrypts a UTF-8 string with an RSA public key and returns the ciphertext as Base64. The key
 * arrives as Base64 text of an X.509 SubjectPublicKeyInfo encoding. Every checked failure from
 * decoding, key building or the cipher is thrown to the caller.
 */
package com.velsania.blendeffect.effect.cut;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor
{
    public static String encryptRsa(String value, String key)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // decode key
        byte[] publicKeyBytes = Base64.decode(key, Base64.DEFAULT);
        // create key
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The cast assumes that the decoded key spec describes an RSA key.
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        // encrypt
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding limits the input to the modulus size minus 11 bytes, for example 245
        // bytes for a 2048-bit key; longer input throws IllegalBlockSizeException.
        byte[] results = cipher.doFinal(value.getBytes("UTF-8"));
        // Base64.DEFAULT inserts line breaks into longer output.
        return Base64.encodeToString(results, Base64.DEFAULT);
    }
}
