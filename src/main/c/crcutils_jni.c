/*
 * libcrcutils_jni: the CRC of the packets SocketClient exchanges with the tracker server.
 *
 * CRC-16/MODBUS: polynomial 0x8005 (reflected 0xA001), initial value 0xFFFF, input and output
 * reflected, no final XOR; "123456789" gives 0x4B37. A packet ends with the CRC of all bytes
 * before it, low byte first (the order ByteStream.push(short) writes).
 */
#include <jni.h>

static unsigned short crc16(const unsigned char *p, jsize len)
{
	unsigned short crc = 0xFFFF;
	jsize i;
	int bit;

	for (i = 0; i < len; ++i) {
		crc ^= p[i];
		for (bit = 0; bit < 8; ++bit)
			crc = (crc & 1) ? (unsigned short) ((crc >> 1) ^ 0xA001) : (unsigned short) (crc >> 1);
	}
	return crc;
}

/* CRC of every byte of data, to be appended to it. */
JNIEXPORT jshort JNICALL Java_com_tornenex_tracker_socket_SocketClient_CrcGen(JNIEnv *env, jobject thiz, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	unsigned short crc = crc16((const unsigned char *) p, len);

	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return (jshort) crc;
}

/*
 * data is a whole packet, CRC included. Returns 1 when its last two bytes hold the CRC of the
 * bytes before them, 0 when they do not or the packet has no byte besides the CRC. (The CRC run
 * over a packet together with its own CRC, low byte first, comes out 0.)
 */
JNIEXPORT jint JNICALL Java_com_tornenex_tracker_socket_SocketClient_CrcCheck(JNIEnv *env, jobject thiz, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *p;
	jint ok;

	if (len < 3)
		return 0;
	p = (*env)->GetByteArrayElements(env, data, NULL);
	ok = crc16((const unsigned char *) p, len) == 0;
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return ok;
}
