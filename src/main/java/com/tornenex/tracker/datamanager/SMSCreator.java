/*
 * Builds binary tracker commands and turns them into Base64 text for an SMS body. Each nested
 * command class is made through its static getCmd factory, which sets cid from CommandID and
 * copies the arguments into its fields. createSMS then pushes cid and those fields into a
 * ByteStream and passes the bytes to pq_base64_encode along with a 512-byte output buffer. The
 * encoded text is copied into an array of exactly the returned length, or null is returned when
 * the encoder reports 0. MessageCmd.createSMS reads the static text_msg that getCmd sets, so
 * getCmd must run first.
 */
package com.tornenex.tracker.datamanager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SMSCreator {

	/**
	 * Byte width of the phone-number field in ConfigMasterCmd; longer numbers are cut to this many
	 * bytes and shorter ones are zero-padded.
	 */
	public final static int BBWRU_PHONE_NUM_MAX_LEN=13;
	
	
	// define command id 
	public static class CommandID {
		// config command id
		public static final byte CONFIG_CMD = 0;
		/**
		 * Each id is pushed as the first payload byte, so changing a value changes the first
		 * encoded characters of that command's SMS.
		 */
		public static final byte CALL_CMD = 1;
		public static final byte SMS_CMD = 2;
		public static final byte GPS_CMD = 3;
		public static final byte BEEP_CMD = 4;
		public static final byte LED_CMD = 5;
		public static final byte GPRST_CMD = 6;
		public static final byte RESET_CMD = 7;
		public static final byte POWER_KEY_CMD = 8;
		public static final byte INTERVAL_CMD = 9;
		public static final byte SENSOR_CONFIG_CMD = 10;
		public static final byte SENSOR_RESET_CMD = 11;
		public static final byte SYNC_TIME_CMD = 12;
		public static final byte CONFIG_MASTER_CMD = 13;
		public static final byte RECORD_CMD = 14;
		public static final byte IMMEDIATLY_LOCATION_CMD = 15;
		public static final byte SMS_TEMPLATE_CMD = 16;
	}
	
	
	public abstract static class CmdBase {
		/**
		 * Set by each getCmd factory and always pushed first by createSMS.
		 */
		public byte cid;
	};
	
	
	/****************Command base 64 encoding******************/
	static final String base64Charset = 
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/**
	 * Byte form of the standard Base64 alphabet; a 6-bit value from 0 to 63 indexes it directly.
	 */
	static final byte[] base64_charset = base64Charset.getBytes();
	
	/**
	 * Encodes the first len bytes of in as standard Base64 with '=' padding and returns the number
	 * of characters written. It returns 0 for empty input or when the size bound exceeds the
	 * 512-byte work buffer. out must hold at least 512 bytes because the whole work buffer is
	 * copied, and every caller here passes 512. Example: the single byte 15 gives 15>>2=3 ('D'),
	 * then (15&3)<<4=48 ('w'), then "==", so out starts with "Dw==" and 4 is returned.
	 */
	public static int pq_base64_encode(byte[] in, byte[] out, int len)
	{
		int resLen = 0;
	
		int in_len=len;
		byte[] base64_encode_buf= new byte[512];
		int index=0,out_len=0;
	
		int[] buf=new int[512];
	
		if (in_len == 0)
			return 0;
	    
		// trans "in": byte->integer
		for(int i=0; i<in_len; ++i)
		{
			if(in[i]>=0)
			{
				buf[i]=in[i];
			}
			else
			{
				// Java bytes are signed, so negative values are moved into 0..255 before the
				// shifts; -1 becomes 255.
				buf[i] = 256+in[i];
			}
		}
	    
		// init the buffer
		for(int i=0; i<base64_encode_buf.length; ++i)
			base64_encode_buf[i] = 0;
	
		// Rough upper bound on the encoded length; for example, len 382 gives 3056/6+4 = 513,
		// which is over 512, so the method returns 0.
		int count =(len*8)/6+4;
		if (count > base64_encode_buf.length)
			return 0;
	
		// Each full group of 3 bytes (24 bits) is split into four 6-bit indices into the alphabet.
		for(int i=0; i<in_len/3; ++i)
		{
			base64_encode_buf[index++] = base64_charset[buf[out_len]>>2];
			base64_encode_buf[index++] = base64_charset[((buf[out_len]&3)<<4) | (buf[out_len+1]>>4)];
			base64_encode_buf[index++] = base64_charset[((buf[out_len+1]&0xf)<<2) | (buf[out_len+2]>>6)];
			base64_encode_buf[index++] = base64_charset[buf[out_len+2]&0x3f];
			out_len += 3;
		}
	
		// Leftover bits are filled with zeros and the output is padded with '=' so its length is a
		// multiple of 4. One leftover byte gives two characters plus "==", and two leftover bytes
		// give three characters plus "=".
		switch (in_len%3)
		{
		case 1:
			base64_encode_buf[index++] = base64_charset[buf[out_len]>>2];
			base64_encode_buf[index++] = base64_charset[(buf[out_len]&3)<<4];
			base64_encode_buf[index++] = '=';
			base64_encode_buf[index++] = '=';
			break;
	
		case 2:
			base64_encode_buf[index++] = base64_charset[buf[out_len]>>2];
			base64_encode_buf[index++] = base64_charset[((buf[out_len]&3)<<4) | (buf[out_len+1]>>4)];
			base64_encode_buf[index++] = base64_charset[(buf[out_len+1]&0xf)<<2];
			base64_encode_buf[index++] = '=';
			break;
		}
	
		// NUL terminator after the text; it is not counted in the returned length.
		base64_encode_buf[index]=0;
	
	
		System.arraycopy(base64_encode_buf, 0, out, 0, base64_encode_buf.length);
		
	    
		resLen = index;
		return resLen;
	}
	
	
	// config master command class
	public static class ConfigMasterCmd extends CmdBase {
		byte[] master = new byte[BBWRU_PHONE_NUM_MAX_LEN];
		byte order;
		/**
		 * Converts number with the platform default charset and keeps at most 13 bytes; for
		 * example, "12345" fills the first 5 bytes and leaves the other 8 at zero.
		 */
		public static ConfigMasterCmd getCmd(String number) {
			ConfigMasterCmd configMaster = new ConfigMasterCmd();
			configMaster.cid = CommandID.CONFIG_MASTER_CMD;
			Arrays.fill(configMaster.master, (byte)0);
			byte[] phoneNumberArray = number.getBytes();
			int count = ((configMaster.master.length > phoneNumberArray.length)? phoneNumberArray.length : configMaster.master.length);
			System.arraycopy(phoneNumberArray, 0, configMaster.master, 0, count);
			return configMaster;
		}
		
		/**
		 * The payload is cid followed by all 13 master bytes, including the zero padding.
		 */
		public byte[] createSMS() {
			byte[] smsOut = new byte[512];
			
			ByteStream smsStream = new ByteStream();
			
			smsStream.push(this.cid);
			for(int i=0; i<this.master.length; ++i) {
				smsStream.push(this.master[i]);
			}
			
			int ret = pq_base64_encode(smsStream.array(), smsOut, 1+BBWRU_PHONE_NUM_MAX_LEN+1);
			byte[] smsData= null;
			if (ret > 0) {
				smsData = new byte[ret];
				Arrays.fill(smsData, (byte)0);
				System.arraycopy(smsOut, 0, smsData, 0, ret);
			}
			return smsData;
		}
	};
	
	
	// sms template command class
	public static class MessageCmd extends CmdBase {
		byte[] messages = new byte[40];
		/**
		 * Static, so all MessageCmd instances share it, and it holds the text from the latest
		 * getCmd call.
		 */
		static String text_msg;
		public static MessageCmd getCmd(String msg) {
			MessageCmd msgSMS = new MessageCmd();
			msgSMS.cid = CommandID.SMS_TEMPLATE_CMD;
			text_msg = msg;
			byte[] msgs = null;
			Arrays.fill(msgSMS.messages, (byte)0);
			try {
				// UTF-16LE uses two bytes per UTF-16 unit, so the 40-byte field holds up to 20
				// units; longer text is cut at 40 bytes.
				msgs = msg.getBytes("UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int min = (msgSMS.messages.length > msgs.length) ? msgs.length : msgSMS.messages.length;
			System.arraycopy(msgs, 0, msgSMS.messages, 0, min);
			return msgSMS;
		}
		
		public byte[] createSMS() {
			byte[] smsOut = new byte[512];
			
			ByteStream smsStream = new ByteStream();
			smsStream.push(this.cid);
			Arrays.fill(smsOut, (byte)0);
			int mark_length = 0;
			// Up to 20 chars push length*2 bytes (e.g. 5 chars push 10 bytes); longer text pushes
			// the full 40 bytes stored, 20 characters.
			if (text_msg.length() <= 20) {
				mark_length = text_msg.length() * 2;
			} else if (text_msg.length() > 20) {
				mark_length = this.messages.length;
			}
			for(int i=0; i<mark_length; ++i) {
				smsStream.push(this.messages[i]);
			}
			// Two zero bytes end the UTF-16 text with one 16-bit NUL.
			smsStream.push((byte)0x00);
			smsStream.push((byte)0x00);
			
			byte[] smsIn = smsStream.array();
			// For example, 5 characters push 1+10+2 = 13 bytes, which is four full groups plus one
			// leftover byte, so the encoding is 20 characters ending in "==".
			int ret = pq_base64_encode(smsIn, smsOut, smsStream.size());
			byte[] smsDat=null;
			if (ret > 0) {
				smsDat = new byte[ret];
				Arrays.fill(smsDat, (byte)0);
				System.arraycopy(smsOut, 0, smsDat, 0, ret);
			}
			return smsDat;
		}
	};
	
	
	// immediate location command class
	public static class ImmediatlyLocationCmd extends CmdBase {
		public static ImmediatlyLocationCmd getCmd() {
			ImmediatlyLocationCmd locationCmd = new ImmediatlyLocationCmd();
			locationCmd.cid = CommandID.IMMEDIATLY_LOCATION_CMD;
			return locationCmd;
		}
		
		public byte[] createSMS() {
	
			byte[] smsOut = new byte[512];
			
			ByteStream smsStream = new ByteStream();
			smsStream.push(this.cid);
	
			byte[] smsIn = smsStream.array();
			// One-byte payload; with cid 15 the result is always "Dw==".
			int ret = pq_base64_encode(smsIn, smsOut, 1);
			byte[] smsDat=null;
			if (ret > 0) {
				smsDat = new byte[ret];
				Arrays.fill(smsDat, (byte)0);
				System.arraycopy(smsOut, 0, smsDat, 0, ret);
			}
			return smsDat;
		}
	};
	
	
	// record command class
	public static class RecordCmd extends CmdBase {
		public static RecordCmd getCmd() {
			RecordCmd recordCmd = new RecordCmd();
			recordCmd.cid = CommandID.RECORD_CMD;
			return recordCmd;
		}
		
		public byte[] createSMS() {
	
			byte[] smsOut = new byte[512];
			
			ByteStream smsStream = new ByteStream();
			smsStream.push(this.cid);
	
			byte[] smsIn = smsStream.array();
			// One-byte payload; cid 14 gives 14>>2=3 ('D') and (14&3)<<4=32 ('g'), so the result
			// is always "Dg==".
			int ret = pq_base64_encode(smsIn, smsOut, 1);
			byte[] smsDat=null;
			if (ret > 0) {
				smsDat = new byte[ret];
				Arrays.fill(smsDat, (byte)0);
				System.arraycopy(smsOut, 0, smsDat, 0, ret);
			}
			
			return smsDat;
		}
	};
	
	
	// power key command class
	public static class PowerKeyCmd extends CmdBase {
		byte powerkey_enable;
		
		public static PowerKeyCmd getCmd(byte enable) {
			PowerKeyCmd powerKey = new PowerKeyCmd();
			powerKey.cid = CommandID.POWER_KEY_CMD;
			powerKey.powerkey_enable = enable;
			return powerKey;
		}
		
		public byte[] createSMS() {
	
			byte[] smsOut = new byte[512];
			
			ByteStream smsStream = new ByteStream();
			smsStream.push(this.cid);
			smsStream.push(this.powerkey_enable);
	
			byte[] smsIn = smsStream.array();
			// Two bytes (cid and the enable flag) encode to three characters plus one '='.
			int ret = pq_base64_encode(smsIn, smsOut, 2);
			byte[] smsDat=null;
			if (ret > 0) {
				smsDat = new byte[ret];
				Arrays.fill(smsDat, (byte)0);
				System.arraycopy(smsOut, 0, smsDat, 0, ret);
			}
			return smsDat;
		}
	};
	
	
	// interval command class
	public static class IntervalCmd extends CmdBase {
		short interval;
		
		public static IntervalCmd getCmd(short interval) {
			IntervalCmd intervalCmd = new IntervalCmd();
			intervalCmd.cid = CommandID.INTERVAL_CMD;
			intervalCmd.interval = interval;
			return intervalCmd;
		}
		
		public byte[] createSMS() {
	
			byte[] smsOut = new byte[512];
			
			ByteStream smsStream = new ByteStream();
			smsStream.push(this.cid);
			smsStream.push(this.interval);
	
			byte[] smsIn = smsStream.array();
			// The length 1+2 counts cid plus two bytes for the short, which is exactly one group
			// of 3, so the result is 4 characters with no padding.
			int ret = pq_base64_encode(smsIn, smsOut, 1+2);
			byte[] smsDat =null;
			if (ret > 0) {
				// The result holds exactly the encoded text, copied from the start of the buffer.
				smsDat = new byte[ret];
				Arrays.fill(smsDat, (byte)0);
				System.arraycopy(smsOut, 0, smsDat, 0, ret);
			}
			return smsDat;
		}
	};
	
}
