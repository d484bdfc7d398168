/*
 * Symmetric encryption of stored strings. The constructor builds one DES key. Encrypt and decrypt
 * each create a cipher per call, passing text through UTF-8 and Base64. If the key could not be
 * built, every call returns null.
 */
package com.tornenex.tracker.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import android.util.Base64;

/**
 * DES (ECB, PKCS5 padding) for values kept in the preferences; the first 8 bytes of the key
 * string are the DES key. Cipher text is Base64 without line breaks.
 */
public class DESCoder {

	private SecretKey key;

	public DESCoder(String keyString) {
		try {
			// DESKeySpec throws for fewer than 8 key bytes. The failure is logged and key stays
			// null.
			key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyString.getBytes("UTF-8")));
		} catch (Exception e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "bad DES key: " + e.getMessage());
		}
	}

	/** Base64 of the DES cipher text of the UTF-8 text; null on failure. */
	public String ebotongEncrypto(String text) {
		if (text == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// NO_WRAP gives the whole result on one line with no trailing newline.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "encrypt failed: " + e.getMessage());
			return null;
		}
	}

	/** The text ebotongEncrypto was given; null for empty or undecodable input. */
	public String ebotongDecrypto(String encoded) {
		if (encoded == null || encoded.isEmpty() || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// A wrong key or damaged text usually fails the padding check, which ends in null
			// rather than wrong text.
			return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "decrypt failed: " + e.getMessage());
			return null;
		}
	}
}
