/*
 * Appends bytes at position size and grows the backing array as needed; callers read array()
 * together with size().
 */
package com.tornenex.tracker.datamanager;

/**
 * Growable byte buffer for building SMS commands and socket packets. Multi-byte values are
 * written low byte first, the watch's byte order.
 */
public class ByteStream {
	private byte[] buffer = new byte[64];
	private int size;

	public void push(byte value) {
		ensure(1);
		buffer[size++] = value;
	}

	/** Writes exactly 2 bytes, low byte first. */
	public void push(short value) {
		ensure(2);
		buffer[size++] = (byte) value;
		// The value 0x1234 is written as 0x34 and then 0x12.
		buffer[size++] = (byte) (value >> 8);
	}

	/** Appends the first len bytes of src. */
	public void push(byte[] src, int len) {
		// len must not be larger than src.length, or arraycopy throws.
		ensure(len);
		System.arraycopy(src, 0, buffer, size, len);
		size += len;
	}

	/**
	 * The buffer itself, not a copy: its first size() bytes are the pushed data and the rest is
	 * zero, so the array may be longer than size().
	 */
	public byte[] array() {
		return buffer;
	}

	public int size() {
		return size;
	}

	private void ensure(int more) {
		if (size + more > buffer.length) {
			// The array grows to at least twice its length: 60 of 64 bytes used plus 10 more gives
			// max(128, 70) = 128, so repeated pushes rarely copy.
			byte[] grown = new byte[Math.max(buffer.length * 2, size + more)];
			System.arraycopy(buffer, 0, grown, 0, size);
			buffer = grown;
		}
	}
}
