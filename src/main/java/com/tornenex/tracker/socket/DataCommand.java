package com.tornenex.tracker.socket;

import com.tornenex.tracker.datamanager.ByteStream;

import java.util.Arrays;

/**
 * 向tcp服务器发送数据的时候，需要借助这个类
 * 
 */
public class DataCommand { 
	/**
	 * Field layout of one packet exchanged with the TCP server, in wire order, multi-byte values
	 * low byte first: type (1 byte), tag (1, the sender's sequence, echoed in replies), length (2,
	 * of the whole packet), device (8, the watch's IMEI in BCD), time (4, seconds since 1970),
	 * status (1), the body (text, or the AMR voice of a voice packet) and the CRC-16 of all bytes
	 * before it (2, SocketClient.CrcGen).
	 */
	private int                  pkt_type;
	private char                 pkt_tag;
	private short                pkt_len;
	private byte[]               dev_sn;
	private long                 timestamp;
	private char                 status;
	private byte[]  			    text;
	private byte[] 			    amr_file;
	private byte[] 				crc;

	/** Bytes before the body. */
	public static final int HEADER_LENGTH = 17;

	/** The body goes into amr_file for a voice packet, into text otherwise; null is empty. */
	public DataCommand(byte type, int tag, String imei, long timestamp, int status, byte[] body) {
		pkt_type = type;
		pkt_tag = (char) (tag & 0xFF);
		dev_sn = new byte[8];
		IODefine.PhoneString2BCD(imei, dev_sn);
		this.timestamp = timestamp;
		this.status = (char) (status & 0xFF);
		if (type == IODefine.PACKAGE_VOICE) {
			amr_file = body != null ? body : new byte[0];
		} else {
			text = body != null ? body : new byte[0];
		}
	}

	public byte[] toBytes(SocketClient client) {
		byte[] body = text != null ? text : amr_file;
		pkt_len = (short) (HEADER_LENGTH + body.length + 2);
		ByteStream stream = new ByteStream();
		stream.push((byte) pkt_type);
		stream.push((byte) pkt_tag);
		stream.push(pkt_len);
		stream.push(dev_sn, dev_sn.length);
		stream.push((short) timestamp);
		stream.push((short) (timestamp >> 16));
		stream.push((byte) status);
		stream.push(body, body.length);
		short value = client.CrcGen(Arrays.copyOf(stream.array(), stream.size()));
		crc = new byte[] { (byte) value, (byte) (value >> 8) };
		stream.push(crc, crc.length);
		return Arrays.copyOf(stream.array(), stream.size());
	}

	/** The packet in these bytes, or null when its length or CRC is wrong. */
	public static DataCommand fromBytes(byte[] packet, SocketClient client) {
		if (packet.length < HEADER_LENGTH + 2
				|| ((packet[2] & 0xFF) | (packet[3] & 0xFF) << 8) != packet.length
				|| client.CrcCheck(packet) != 1) {
			return null;
		}
		DataCommand command = new DataCommand();
		command.pkt_type = packet[0];
		command.pkt_tag = (char) (packet[1] & 0xFF);
		command.pkt_len = (short) packet.length;
		command.dev_sn = Arrays.copyOfRange(packet, 4, 12);
		command.timestamp = (packet[12] & 0xFFL) | (packet[13] & 0xFFL) << 8 | (packet[14] & 0xFFL) << 16
				| (packet[15] & 0xFFL) << 24;
		command.status = (char) (packet[16] & 0xFF);
		byte[] body = Arrays.copyOfRange(packet, HEADER_LENGTH, packet.length - 2);
		if (command.pkt_type == IODefine.PACKAGE_VOICE) {
			command.amr_file = body;
		} else {
			command.text = body;
		}
		command.crc = Arrays.copyOfRange(packet, packet.length - 2, packet.length);
		return command;
	}

	private DataCommand() {
	}

	/** The type as a signed byte, e.g. -59 for 0xC5 (the package types of IOPackageStatusManagerQueue). */
	public int getType() {
		return pkt_type;
	}

	public int getTag() {
		return pkt_tag;
	}

	/** The IMEI's digits, without the BCD padding. */
	public String getImei() {
		byte[] digits = new byte[dev_sn.length * 2];
		IODefine.BCD2String(dev_sn.length, digits, dev_sn);
		String imei = new String(digits);
		int end = imei.indexOf('F');
		return end < 0 ? imei : imei.substring(0, end);
	}

	/** Seconds since 1970. */
	public long getTimestamp() {
		return timestamp;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getText() {
		return text;
	}

	public byte[] getAmrFile() {
		return amr_file;
	}
}
