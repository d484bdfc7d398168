/*
 * Keeps one shared client whose native methods compute and check the CRC-16 that DataCommand
 * appends to packets and verifies on receipt.
 */
package com.tornenex.tracker.socket;

import android.content.Context;

public class SocketClient {
	private Context conetxt;
	private static SocketClient s_Tcp = null;
	public native short CrcGen(byte[] data);
	static {
		System.loadLibrary("crcutils_jni");
	}
	public native int CrcCheck(byte[] data);
	/**
	 * The first caller's Context is the one kept, and later calls return that same object whatever
	 * they pass.
	 */
	public static synchronized SocketClient instance(Context conetxt){
		if(s_Tcp == null){
			s_Tcp = new SocketClient(conetxt);
		}
		return s_Tcp;
	}
	
	public SocketClient(Context conetxt) {
		this.conetxt=conetxt;
	}

}
