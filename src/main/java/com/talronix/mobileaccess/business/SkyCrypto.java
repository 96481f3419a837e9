package com.talronix.mobileaccess.business;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved passwords with AES-GCM. The text form is Base64 of a random 12-byte IV
 * followed by the ciphertext and its tag, so anything that is not encrypt's output fails the tag
 * check in decrypt.
 */
public class SkyCrypto
{
    private static final String transformation = "AES/GCM/NoPadding";
    private static final int ivLength = 12;
    private static final int tagBits = 128;

    /**
     * The AES-256 key is the SHA-256 hash of a fixed phrase.
     */
    private static SecretKeySpec getKey() throws Exception
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("mobileaccess.connection.password".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /**
     * A null value throws NullPointerException.
     */
    public static String encrypt(String value) throws Exception
    {
        byte[] iv = new byte[ivLength];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(tagBits, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[ivLength + encrypted.length];
        System.arraycopy(iv, 0, data, 0, ivLength);
        System.arraycopy(encrypted, 0, data, ivLength, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Throws on bad Base64, on input shorter than the IV, and on a failed tag check (which covers
     * "" and any text not made by encrypt).
     */
    public static String decrypt(String value) throws Exception
    {
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(tagBits, data, 0, ivLength));
        return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
    }
}
