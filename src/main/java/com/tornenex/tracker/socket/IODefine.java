package com.tornenex.tracker.socket;

/**
 * Packed BCD as the watch protocol uses it for phone numbers and IMEIs: two digits per byte, the
 * first digit in the high nibble, an unused nibble set to 0xF.
 */
public class IODefine {

	/**
	 * Packs the digits of phone into bcd, which is first filled with 0xFF; digits beyond
	 * 2 * bcd.length are dropped. E.g. "13800138000" into 6 bytes gives 13 80 01 38 00 0F.
	 */
	public static void PhoneString2BCD(String phone, byte[] bcd) {
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) 0xFF;
		}
		int count = Math.min(phone.length(), bcd.length * 2);
		for (int i = 0; i < count; i++) {
			int digit = (phone.charAt(i) - '0') & 0x0F;
			if (i % 2 == 0) {
				bcd[i / 2] = (byte) ((digit << 4) | 0x0F);
			} else {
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
			out[2 * i] = (byte) digits.charAt((bcd[i] >> 4) & 0x0F);
			out[2 * i + 1] = (byte) digits.charAt(bcd[i] & 0x0F);
		}
		if (out.length > 2 * n) {
			out[2 * n] = 0;
		}
	}
}
