package com.solberix.tracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved account password with an AES key of the app's own. The key is made once and
 * kept in a private preferences file of the app; the encrypted text is Base64 of the IV followed
 * by the AES/GCM output.
 */
public class KeyStoreManager {

	private static final String PREFS_FILE = "com.solberix.tracker.utils.KeyStoreManager";
	private static final String KEY_PASSWORD_KEY = "password_key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static KeyStoreManager instance;

	public static synchronized KeyStoreManager getInstance() {
		if (instance == null) {
			instance = new KeyStoreManager();
		}
		return instance;
	}

	/**
	 * Returns null when the password cannot be encrypted; the caller then keeps it as plain text.
	 */
	public String getEncryptPassword(String password) {
		try {
			// A fresh random 12-byte IV per call, so the same password encrypts differently each
			// time. GCM must never reuse an IV under one key.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] encrypted = cipher.doFinal(password.getBytes(UTF8));

			// Layout: 12 IV bytes, then the ciphertext and a 16-byte tag. A 5-byte password gives
			// 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns "" when the text was not made by getEncryptPassword with this app's key, so the
	 * user is asked for the password again rather than sent a wrong one.
	 */
	public String getDecryptPassword(String encryptedPassword) {
		try {
			byte[] data = Base64.decode(encryptedPassword, Base64.NO_WRAP);

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The IV comes from the first 12 bytes. A different key, altered text or data that is
			// too short throws, giving "".
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(decrypted, UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Made on first use and kept from then on.
	 */
	private synchronized SecretKey getKey() throws Exception {
		SharedPreferences preferences = ApplicationPeriodTrackerLite.getSharedPreferencesOfFile(PREFS_FILE, Context.MODE_PRIVATE);
		String storedKey = preferences.getString(KEY_PASSWORD_KEY, null);

		if (storedKey == null) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(256);
			SecretKey key = keyGenerator.generateKey();
			// Committed at once so that stored passwords still decrypt after a restart. Without
			// this key they only give "".
			preferences.edit().putString(KEY_PASSWORD_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
			return key;
		}

		return new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
	}
}
