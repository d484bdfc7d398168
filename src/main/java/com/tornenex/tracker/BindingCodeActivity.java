/*
 * Turns a typed binding code into a device identifier and password, and hands them to
 * BuddyPhoneActivity. The code is upper-cased, padded with '=' to a multiple of eight characters
 * and base32-decoded. The first 4 decoded bytes are read as BCD digits and merged with a fixed
 * prefix to form the IMEI string. The next 4 bytes form a little-endian int that becomes the
 * password. Both values must pass validation before navigation. Otherwise an error toast is shown.
 * Back navigation goes to a different screen depending on the package name and the active user.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

public class BindingCodeActivity extends BaseActivity implements
		View.OnClickListener {

	private Button mBackBtn;
	private Button mSureBtn;
	private EditText mBindingCodeEdt;

	/**
	 * Fixed leading digits placed in front of the decoded IMEI digits.
	 */
	static String imeiBegining = "86742602";
	private String devicePhone;
	/**
	 * Passed through unchanged to BuddyPhoneActivity. Defaults to 1 when the launching intent has
	 * no "watchType" extra.
	 */
	private int watchType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_code_activity);
		TorneNexApplication.getInstance().addActivity(BindingCodeActivity.this);
		watchType = getIntent()
				.getIntExtra("watchType", 1);
		InitViews();
	}

	private void InitViews() {
		mBackBtn = (Button) findViewById(R.id.back_button);
		mSureBtn = (Button) findViewById(R.id.ensure_button);
		mBindingCodeEdt = (EditText) findViewById(R.id.et_binding_code);
		mBackBtn.setOnClickListener(this);
		mSureBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance()
				.removeActivity(BindingCodeActivity.this);
		super.onDestroy();

	}

	/**
	 * Shift that places a character's 5 bits within its output byte. For example, block 0 gives 3,
	 * so the 5 bits fill the top of byte 0. Block 1 gives 3 - 5 = -2, meaning the value straddles
	 * bytes 0 and 1.
	 */
	@SuppressWarnings("all")
	private static int get_offset(int block) {
		assert (block >= 0 && block < 8);
		return 3 - (block * 5) % 8;
	}

	/**
	 * Index of the output byte that receives the start of a block's 5 bits. For example, block 1
	 * gives 5/8 = 0 and block 7 gives 35/8 = 4.
	 */
	@SuppressWarnings("all")
	private static int get_octet(int block) {
		assert (block >= 0 && block < 8);
		return (block * 5) / 8;
	}

	/*
	 * Return a value in the range 0-31 depending on the association of the
	 * given character with the base-32 alphabet; -1 if the character is not in
	 * the table.
	 */
	@SuppressWarnings("all")
	private static int decode_char(byte c) {
		// 'A' maps to 0, 'Z' to 25, '2' to 26 and '7' to 31. Lowercase letters, '=' and anything
		// else give -1.
		int retval = -1;

		/* In ASCII, 'A'-'Z' are contiguous */
		if (c >= 'A' && c <= 'Z') {
			retval = (byte) (c - 'A');
		}

		/* '2'-'7' are contiguous and follow 'A'-'Z' */
		if (c >= '2' && c <= '7') {
			retval = (byte) (c - '2' + 26);
		}

		/*
		 * Check that retval contains a five-bit quantity or is negative
		 * (indicating failure).
		 */
		assert (retval == -1 || (retval & 0x1F) == retval);
		return retval;
	}

	@SuppressWarnings("all")
	private static byte shift_right(byte value, int offset) {
		// A positive offset shifts right and a non-positive one shifts left. The byte cast drops
		// bits pushed above the low 8.
		return (offset > 0 ? (byte) (value >> offset)
				: (byte) (value << -offset));
	}

	@SuppressWarnings("all")
	private static byte shift_left(byte value, int offset) {
		return shift_right(value, -offset);
	}

	/*
	 * Decode an eight byte sequence (unless input padding intervenes) of base32
	 * input to produce no more than five bytes of output. Return the number of
	 * bytes released to plainBytes.
	 */
	@SuppressWarnings("all")
	private static int decode_sequence(byte[] codeBytes, byte[] plainBytes) {
		if (codeBytes == null || plainBytes == null || codeBytes.length <= 0
				|| plainBytes.length <= 0) {
			return 0;
		}

		// Only byte 0 is built purely by OR-ing. Bytes 1 to 4 are first assigned by the spill step
		// below, so their earlier contents do not matter.
		plainBytes[0] = 0;
		/*
		 * For each of the eight input characters, find its 5-bit value and
		 * pack it into the output bytes.
		 */
		int c, offset, octet;
		for (int block = 0; block < 8; ++block) {
			offset = get_offset(block);
			octet = get_octet(block);
			c = decode_char(codeBytes[block]);

			// Hitting padding returns the count of bytes already completed. For example, "=" at
			// block 2 returns octet 1, meaning 1 byte.
			if (c < 0)
				return octet;
			plainBytes[octet] |= shift_left((byte) c, offset);

			/*
			 * If the 5-bit sequence crossed the boundary between octets,
			 * finish it.
			 */
			if (offset < 0) {
				assert (octet < 4);
				// The low bits left over from a straddling block start the next byte. For example,
				// at block 1 the value is shifted left by 6, keeping its lowest 2 bits at the top
				// of byte 1.
				plainBytes[octet + 1] = shift_left((byte) c, offset + 8);
			}
		}

		// Eight valid characters make 8 x 5 = 40 bits, which is exactly 5 bytes.
		return 5;
	}

	/*
	 * Decode base32 input eight characters at a time until padding or the end
	 * of the input is reached.
	 */
	@SuppressWarnings("all")
	static byte[] base32Decode(byte[] codeBytes) {
		if (codeBytes == null) {
			return null;
		}

		// Output holds 5 bytes per 8 input characters, so 16 padded characters give a 10-byte
		// array. Bytes after the first padding character stay zero.
		byte[] decodeBytes = new byte[codeBytes.length * 5 / 8];
		int plainLen = 0;
		int codeLen = 0;
		int nbytes;
		// Each pass copies the unread input and the unfilled output into fresh arrays, decodes one
		// group, and copies the result back at plainLen. The loop ends on padding, or when the
		// remaining input is empty and decode_sequence returns 0.
		while (true) {
			/*
			 * Decode the next group of eight characters into the remaining
			 * output space.
			 */
			byte[] bytes1 = new byte[codeBytes.length - codeLen];
			System.arraycopy(codeBytes, codeLen, bytes1, 0, bytes1.length);
			byte[] bytes2 = new byte[decodeBytes.length - plainLen];
			System.arraycopy(decodeBytes, plainLen, bytes2, 0, bytes2.length);
			nbytes = decode_sequence(bytes1, bytes2);
			System.arraycopy(bytes2, 0, decodeBytes, plainLen, bytes2.length);

			if (nbytes < 5) {
				break;
			}
			codeLen += 8;
			plainLen += 5;
		}
		return decodeBytes;
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			clickBack();
		} else if (v == mSureBtn) {
			// Surrounding whitespace is trimmed, so a code made only of spaces is rejected as
			// empty.
			String bindingCode = mBindingCodeEdt.getText().toString().trim();
			if (bindingCode.equals("")) {
				Toast.makeText(BindingCodeActivity.this,
						getString(R.string.wrong_binding_code),
						Toast.LENGTH_SHORT).show();
			} else {
				// The text is upper-cased first because decode_char accepts only uppercase
				// letters.
				bindingCode = Util.StringToUppserCase(bindingCode);
				
				int len=0;
				 // Padding to a multiple of 8 characters. For example, a 13-character code gets 3
				 // '=' added, making 16.
				 if(bindingCode.length()%8!=0){
					 len=8-bindingCode.length()%8;
					for (int i = 0; i < len; i++) {
						bindingCode=bindingCode+"=";
					}
				 }
				
				byte[] codeBytes = bindingCode.getBytes();
				byte[] base32Bytes = base32Decode(codeBytes);
				
				if (base32Bytes != null) {
					/** imei **/
					byte[] imeiBytes = new byte[4];
					System.arraycopy(base32Bytes, 0, imeiBytes, 0,
							imeiBytes.length);
					String imei = bytesToIMEI(imeiBytes);
					// Four bytes give an 8-character string. Its first 2 characters are dropped
					// and the 8-character prefix is added, giving 14 characters.
					imei = imeiBegining + imei.substring(2);

					/** password **/
					byte[] passwordBytes = new byte[4];
					// Eight bytes need at least 16 padded characters. Any code of 8 characters or
					// fewer decodes to only 5 bytes and is rejected here.
					if (base32Bytes.length < 8) {
						Toast.makeText(BindingCodeActivity.this,
								getString(R.string.wrong_binding_code),
								Toast.LENGTH_SHORT).show();
					} else {
						System.arraycopy(base32Bytes, 4, passwordBytes, 0,
								passwordBytes.length);
						// Bytes 4 to 7 are read little-endian, and the signed result is turned
						// into decimal text.
						int passwordStamp = bytesToInt(passwordBytes);
						String password = String.valueOf(passwordStamp);

						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"imei=" + imei);

						// The IMEI and password are sent on only when both checks pass. Success
						// also finishes this screen, so back does not return to it.
						if (Util.isIMEI(imei) && Util.isValidPassword(password)) {
							Intent intent = new Intent(
									BindingCodeActivity.this,
									BuddyPhoneActivity.class);
							intent.putExtra("numberchange", false);
							intent.putExtra("watchType",
									watchType);
							intent.putExtra("imei", imei);
							intent.putExtra("password",
									password);
							intent.putExtra("isFromBindingCode", true);
							startActivity(intent);

							finish();
						} else {
							Toast.makeText(BindingCodeActivity.this,
									getString(R.string.wrong_binding_code),
									Toast.LENGTH_SHORT).show();
						}

					}
				}
			}
		}

	}
	
	@Override
	public void onBackPressed() {
		clickBack();
		super.onBackPressed();
	}

	private void clickBack() {
		// For the hard-coded package name, this screen finishes and opens SycBuddyListActivity
		// only when an active user exists without a valid buddy. Every other package always opens
		// WatchTypeSelectActivity.
		QQConnect userConnect = QQConnectList.getInstance().activedUser;
		if (getPackageName().equals("com.genius.tracker")) {
			/**--tracker版本 --**/
			if (null != userConnect && !userConnect.hasValidBuddy()) {
				Intent intent = new Intent();
				intent.setClass(BindingCodeActivity.this,
						SycBuddyListActivity.class);
				startActivity(intent);
			}
			finish();
		} else {
			/**--普通版本 --**/
			Intent intent = new Intent(this, WatchTypeSelectActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * The buffer holds two digits per byte plus 2 spare bytes, but only the first bytes.length * 2
	 * characters are returned.
	 */
	static String bytesToIMEI(byte[] bytes) {
		byte[] imeiArray = new byte[bytes.length * 2 + 2];
		TrackerLog.e("byte length:", "" + bytes.length);
		IODefine.BCD2String(bytes.length, imeiArray, bytes);
		return new String(imeiArray, 0, bytes.length * 2);
	}

	/**
	 * Little-endian assembly with each byte masked to avoid sign extension. For example, {0x39,
	 * 0x30, 0, 0} gives 0x3039, which is 12345. A top byte of 0x80 or more yields a negative
	 * value.
	 */
	static int bytesToInt(byte[] bytes) {
		int number = bytes[0] & 0xFF;
		number |= ((bytes[1] << 8) & 0xFF00);
		number |= ((bytes[2] << 16) & 0xFF0000);
		number |= ((bytes[3] << 24) & 0xFF000000);
		return number;
	}

}
