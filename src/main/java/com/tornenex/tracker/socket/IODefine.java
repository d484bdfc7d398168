/*
 * Constants of the watch channel: packet type bytes and status codes, plus two helpers that pack
 * digit strings into packed BCD and print packed BCD back out as ASCII. The two helpers are
 * inverses for digit strings, apart from padding. Packing "123" into 2 bytes gives 12 3F, and
 * printing those 2 bytes gives "123F".
 */
package com.tornenex.tracker.socket;

/**
 * Packed BCD as the watch protocol uses it for phone numbers and IMEIs: two digits per byte, the
 * first digit in the high nibble, an unused nibble set to 0xF; and the watch channel's packet
 * types and statuses.
 */
public class IODefine {

	/*
	 * Packet types of the watch channel (DataCommand): as signed bytes they are the package types
	 * IOPackageStatusManagerQueue tracks (-59 locate, -57 voice, -56 command, -50 message).
	 */
	/** App to server, first on a connection: text "<user ID>,<MD5 password>"; a wrong one ends it. */
	public static final byte PACKAGE_LOGIN = (byte) 0xC0;
	/** Locate a watch: body the mode (0 quick, 0x22, 0x33 GPS); answered RECEIVED, then FINISHED. */
	public static final byte PACKAGE_LOCATE = (byte) 0xC5;
	/** A chat voice, either way: body the AMR file; a sent one is answered RECEIVED. */
	public static final byte PACKAGE_VOICE = (byte) 0xC7;
	/** A command for a watch: body the command (12 find, 13 power off, 15 listen) and its value. */
	public static final byte PACKAGE_COMMAND = (byte) 0xC8;
	/**
	 * A transparent message: body the query type (0x80 charge, 0x81 traffic, 0x82 custom text), a
	 * 32-byte number field and any text; answered RECEIVED (body the query type), then FINISHED
	 * with the query type and the reply text in UTF-16LE.
	 */
	public static final byte PACKAGE_MESSAGE = (byte) 0xCE;

	/**
	 * Statuses (those of IOPackageStatusManagerQueue): a new packet, received by the watch, finished;
	 * and the server's answer for a watch that is offline (body as sent).
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_RECEIVED = 1;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_OFFLINE = 5;

	/**
	 * Packs the digits of phone into bcd, which is first filled with 0xFF; digits beyond
	 * 2 * bcd.length are dropped. E.g. "13800138000" into 6 bytes gives 13 80 01 38 00 0F.
	 */
	public static void PhoneString2BCD(String phone, byte[] bcd) {
		// Every byte starts as 0xFF, so bytes past the last digit stay as padding.
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) 0xFF;
		}
		// A string longer than the buffer holds is cut, and a short one leaves trailing FF bytes.
		int count = Math.min(phone.length(), bcd.length * 2);
		for (int i = 0; i < count; i++) {
			// Only the low nibble of each character is kept, so a non-digit still yields some
			// nibble. For example, '+' gives (43 - 48) & 0x0F = 0xB.
			int digit = (phone.charAt(i) - '0') & 0x0F;
			if (i % 2 == 0) {
				// An even index starts a new byte with its low nibble set to F. That padding stays
				// if the string ends on this digit.
				bcd[i / 2] = (byte) ((digit << 4) | 0x0F);
			} else {
				// An odd index keeps the high nibble already written and replaces the F with this
				// digit.
				bcd[i / 2] = (byte) ((bcd[i / 2] & 0xF0) | digit);
			}
		}
	}

	/**
	 * Writes the 2 * n characters of the first n bytes of bcd into out as ASCII, high nibble first
	 * (a nibble above 9 as a hex letter, so padding shows as 'F'), followed by a 0 byte when out
	 * has room for it.
	 */
	public static void BCD2String(int n, byte[] out, byte[] bcd) {
		final String digits = "0123456789ABCDEF";
		for (int i = 0; i < n; i++) {
			// Java bytes are signed, so the shift extends the sign: 0xF3 >> 4 is -1. The mask
			// brings it back to 0x0F.
			out[2 * i] = (byte) digits.charAt((bcd[i] >> 4) & 0x0F);
			out[2 * i + 1] = (byte) digits.charAt(bcd[i] & 0x0F);
		}
		// out must hold at least 2 * n bytes. The terminating 0 is written only when there is one
		// more byte.
		if (out.length > 2 * n) {
			out[2 * n] = 0;
		}
	}
}
