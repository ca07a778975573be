/*
 * Derives one AES key at construction and reuses it for every call. encrypt draws a fresh random
 * IV each time, so equal text encrypts differently on each call, and decrypt reads that IV back
 * from the first 16 bytes. Crypto and encoding failures surface as IllegalStateException.
 */
package com.obnomex.helpers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with AES, keyed by the SHA-256 of the app's signature hash. The
 * cipher text is Base64 of a random IV followed by the encrypted UTF-8 bytes.
 */
public class CipherHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private final SecretKeySpec key;

    public CipherHelper(String signatureHash) {
        try {
            // SHA-256 yields 32 bytes, so the key is AES-256, and the same signature hash always
            // gives the same key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureHash.getBytes("UTF-8"));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            // e.g. 5 UTF-8 bytes pad to one 16-byte block, so output is 32 bytes and the Base64
            // text 44 characters.
            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String cipherText) {
        try {
            byte[] input = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Decoded input shorter than 16 bytes makes IvParameterSpec throw
            // IllegalArgumentException, which is not wrapped; a wrong key usually fails padding
            // and becomes IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(input, 0, IV_LENGTH));
            return new String(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
