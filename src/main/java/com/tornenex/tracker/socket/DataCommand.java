package com.tornenex.tracker.socket;

/**
 * 向tcp服务器发送数据的时候，需要借助这个类
 * 
 */
public class DataCommand { 
	/**
	 * Field layout of one packet sent to the TCP server; nothing in this class reads or writes
	 * these fields yet.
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

}
