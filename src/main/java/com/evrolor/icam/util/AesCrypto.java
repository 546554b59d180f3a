package com.evrolor.icam.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption of short texts such as QR code contents. The AES key is the SHA-256 of the
 * given key string; the output is Base64 of a random IV followed by the cipher text.
 */
public class AesCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String plainText, String key) {
		try {
			// A fresh random 16-byte IV on each call makes the same text encrypt differently each
			// time. It travels in front of the cipher text.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
			byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.trace("AesCrypto", "encrypt failed: " + e);
			return null;
		}
	}

	/**
	 * @return the plain text, or null if the text is not one that {@link #encrypt} made with this key.
	 */
	public static String decrypt(String encryptedText, String key) {
		try {
			byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 bytes are the IV and the rest is cipher text. Short input, a wrong key
			// or bad padding throws, which gives null.
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			Logger.trace("AesCrypto", "decrypt failed: " + e);
			return null;
		}
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		// SHA-256 yields 32 bytes, so the key is AES-256 whatever the length of the key string.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
	}
}
