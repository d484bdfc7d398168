/*
 * Turns strings into the comma-joined Base64 RSA blocks the server reads, and opens single blocks
 * the server returns. Both directions use one public key, parsed once and cached. encryptByPublic
 * cuts the UTF-8 text into pieces that each fit one RSA block, encrypts each with its own doFinal
 * and joins the results; decryptByPublic handles exactly one block. Both report failure by logging
 * and returning an empty string instead of throwing.
 */
package com.tornenex.tracker.datamanager;

import android.util.Base64;

import com.tornenex.tracker.utils.TrackerLog;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's 1024-bit public key (PKCS#1 v1.5 padding). A value is encrypted in blocks
 * of at most 117 UTF-8 bytes, cut between characters; each block is Base64 (no line breaks) and
 * the blocks are joined by ",". Short values (numbers, MD5 passwords, tokens) are one block.
 * Replies are signed the same way with the server's private key: decryptByPublic opens one such
 * block, and callers split a reply on "," first (DataSender.stringDecryptRSA).
 */
public class RSA {
	/**
	 * An X.509 SubjectPublicKeyInfo in Base64, decoded by getPublicKey.
	 */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRft7PFABte6cI+8fcRWh6DzyPyX7LajrATzDhp8cizRjGcaPBkye4qt9xhilePHJJr+5GhpxjJQc4JjQXo4YQCWvGuj4pv04uSCloARDSmKgquhSWRam+nYwvnERCeSGYbvx1+j+zI7oTfwVjupiBB4Xl8UPJBGUIpGuO8nK/QQIDAQAB";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final int MAX_BLOCK_BYTES = 117;	// 1024 / 8 - 11 bytes of padding
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static Key publicKey;

	/**
	 * synchronized, so concurrent first calls parse the key only once and all threads see the
	 * cached key.
	 */
	private static synchronized Key getPublicKey() throws GeneralSecurityException {
		if (publicKey == null) {
			byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		}
		return publicKey;
	}

	/**
	 * Returns null for null (RequestParams then leaves the field out) and "" if encryption fails.
	 */
	public static String encryptByPublic(String content) {
		if (content == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
			StringBuilder result = new StringBuilder();
			int start = 0;
			// A do-while, so even "" yields one encrypted block.
			do {
				int end = start;
				int bytes = 0;
				while (end < content.length()) {
					// Steps by code point, so a surrogate pair (4 UTF-8 bytes) is never split
					// across blocks. 200 ASCII characters give blocks of 117 and 83 bytes; 40
					// three-byte characters give blocks of 39 and 1 characters.
					int next = content.offsetByCodePoints(end, 1);
					int size = content.substring(end, next).getBytes(UTF8).length;
					if (bytes + size > MAX_BLOCK_BYTES) {
						break;
					}
					bytes += size;
					end = next;
				}
				// doFinal resets the cipher, so the same instance serves the next block.
				byte[] block = cipher.doFinal(content.substring(start, end).getBytes(UTF8));
				if (result.length() > 0) {
					result.append(',');
				}
				result.append(Base64.encodeToString(block, Base64.NO_WRAP));
				start = end;
			} while (start < content.length());
			return result.toString();
		} catch (GeneralSecurityException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "encrypt failed: " + e);
			return "";
		}
	}

	/**
	 * Opens one Base64 block made with the server's private key. Returns "" when the block is not
	 * Base64 or was not made with the matching key.
	 */
	public static String decryptByPublic(String content) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
			// content must not be null; surrounding whitespace is trimmed before Base64 decoding.
			return new String(cipher.doFinal(Base64.decode(content.trim(), Base64.NO_WRAP)), UTF8);
		} catch (GeneralSecurityException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "decrypt failed: " + e);
		} catch (IllegalArgumentException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "not Base64: " + e);
		}
		return "";
	}
}
