/*
 * Carries a watch's reply to a transparent query. Being Serializable lets it travel as an intent
 * extra, which is how IOLoader broadcasts it.
 */
package com.tornenex.tracker.model;

import java.io.Serializable;

/**
 * A watch's answer to a transparent query (charge, traffic or custom text): which watch, the
 * query type byte, the text and when it arrived (milliseconds).
 */
public class PackageMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	String imei;
	byte type;
	private String content;
	/**
	 * In milliseconds; IOLoader fills it with the packet's seconds times 1000.
	 */
	private long dateTime;

	public PackageMessage(String imei, byte type, String content, long dateTime) {
		this.imei = imei;
		this.type = type;
		this.content = content;
		this.dateTime = dateTime;
	}

	public String getContent() {
		return content;
	}

	public long getDateTime() {
		return dateTime;
	}
}
