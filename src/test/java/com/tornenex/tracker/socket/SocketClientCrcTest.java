/*
 * Checks SocketClient's CRC helpers: CrcGen against a fixed check value, then a hand-built locate
 * request ending in its own CRC. CrcCheck accepts that request (returns 1) and rejects it (returns
 * 0) once one byte is flipped.
 */
package com.tornenex.tracker.socket;

import static org.junit.Assert.assertEquals;

import com.tornenex.tracker.datamanager.ByteStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SocketClientCrcTest {

	@Test
	public void packetCrcIsGeneratedAndChecked() {
		SocketClient client = SocketClient.instance(RuntimeEnvironment.getApplication());

		// CRC-16/MODBUS check value, the CRC the server side computes too.
		assertEquals((short) 0x4B37, client.CrcGen("123456789".getBytes()));

		// Locate request (0xC5, mode 0): type, tag, length, BCD IMEI, time, status, body, CRC.
		byte[] imei = new byte[8];
		// The IMEI's digits are packed as BCD into the eight bytes.
		IODefine.PhoneString2BCD("867426020123456", imei);
		ByteStream stream = new ByteStream();
		stream.push((byte) 0xC5);
		stream.push((byte) 1);
		// 20 is the whole packet's length, head and CRC included, which the length assertion below
		// confirms.
		stream.push((short) 20);
		stream.push(imei, imei.length);
		stream.push(new byte[] { 0x10, 0x32, 0x54, 0x66 }, 4);
		stream.push((byte) 0);
		stream.push((byte) 0);
		// The CRC covers the 18 bytes pushed so far (1 + 1 + 2 + 8 + 4 + 1 + 1) and is appended as
		// a short, making 20.
		stream.push(client.CrcGen(Arrays.copyOf(stream.array(), stream.size())));
		byte[] packet = Arrays.copyOf(stream.array(), stream.size());

		assertEquals(20, packet.length);
		assertEquals(1, client.CrcCheck(packet));
		// Index 5 falls inside the BCD IMEI, which takes bytes 4 to 11.
		packet[5] ^= 0x01;
		assertEquals(0, client.CrcCheck(packet));
	}
}
