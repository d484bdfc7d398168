/*
 * Holds one chat message with a contact identified by IMEI, along with its type, direction, state
 * and times. The constructor copies its arguments and builds a ChatContent from contentStr.
 * contentStr is the text itself for TEXT messages and a file name for VOICE or IMAGE messages. For
 * a voice message, ChatContent resolves the audio path and reads the file to estimate its length
 * in seconds.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Date;

public class Chat implements Serializable {

	private static final long serialVersionUID = 4266683982463127241L;

	public static class CHAT_TYPE {
		public static final int NONE = 0;
		public static final int TEXT = 1;
		public static final int VOICE = 2;
		public static final int IMAGE = 3;
	}

	public static class CHAT_DIRECTION {
		public static final int NONE = 0;
		public static final int SEND = 1;
		public static final int RECEIVE = 2;
	}

	public static class CHAT_STATE {
		public static final int SENDING = 0;
		public static final int SENDFAILED = 1;
		public static final int SENDSUCCESS = 2;
		public static final int RECEIVING = 3;
		public static final int RECEIVED = 4;
		public static final int SENDOFFLINE = 5;
	}

	public int isGroup;

	public int roleIndexReceived;

	public String
			imei; // contact IMEI

	public int
			type; // chat type

	public int
			direction; // chat direction

	public Date
			date; // chat time when send or receive

	/**
	 * Milliseconds of date; stays 0 when date is null.
	 */
	public long
			dateInterval; // chat time when send or receive

	public int
			hasRead;

	public int
			state;

	public String
			servicePath;

	public ChatContent
			content;

	public ProgressBar
			receivingProgressBar;

	public TextView
			receivingPersentTv;

	public Date
			localDate; // tracker date local

	public long
			localDateInterval; // tracker date local

	public int currentSegment;
	public int totalSegment;

	public Chat(Context context, String imei, int type, int direction, Date date, int hasRead, int state,
			String servicePath, int roleIndex, int isGroup, String contentStr, Date localDate) {
		this.imei = imei;
		this.type = type;
		this.direction = direction;
		this.date = date;
		this.hasRead = hasRead;
		this.state = state;
		this.servicePath = servicePath;
		this.roleIndexReceived = roleIndex;
		this.isGroup = isGroup;
		if (date != null) {
			this.dateInterval = date.getTime();
		}
		// A null localDate falls back to date, so localDateInterval stays 0 only when both are
		// null.
		if (localDate != null) {
			this.localDate = localDate;
		} else {
			this.localDate = date;
		}
		if (this.localDate != null) {
			this.localDateInterval = this.localDate.getTime();
		}
		this.content = new ChatContent(context, contentStr, type);
	}
	
	/**
	 * Returns the voice or image file path, or null for text and for any other type.
	 */
	public String GetFilePath(){
		String path = null;
		if(type == CHAT_TYPE.VOICE){
			path = content.voicePath;
		}
		else if(type == CHAT_TYPE.IMAGE){
			path = content.imagePath;
		}
		return path;
	}

	public String GetNailImageFilePath(){
		String path = null;
		path = content.imageNailPath;
		return path;
	}

	/**
	 * Concatenates activeUserID, the IMEI, the formatted date and a "voi" or "img" suffix; text
	 * messages get no suffix.
	 */
	public String GetKey(){
		String key = "";
		String type_string = "";
		if(type == CHAT_TYPE.VOICE){
			type_string = "voi";
		}
		else if(type == CHAT_TYPE.IMAGE){
			type_string = "img";
		}
		key = QQConnectList.getInstance().activeUserID+imei+Utils.sdf_yMdHms_nocommond.format(date)+type_string;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "key = "+ key);
		return key;
	}
	
	
	public void RefreshReceivingController(ProgressBar pb, TextView tv){
		receivingProgressBar = pb;
		receivingPersentTv = tv;
	}
	
	

	public class ChatContent implements Serializable{
		public String text;
		public String voiceName;
		public String voicePath;
		public int voiceDuration; // by second

		public String imageName;
		public String imagePath;
		
		public String imageNailPath;
		public Bitmap imageTail;

		public ChatContent() {
			this.text = "";
			this.voiceName = "";
			this.voicePath = "";
			this.voiceDuration = 0;
			this.imageName = "";
			this.imagePath = "";
			this.imageNailPath = "";
			this.imageTail = null;
		}

		public ChatContent(Context context, String contentStr, int type) {
			this();
			switch (type) {
			case CHAT_TYPE.TEXT:
				this.text = contentStr;
				break;

			case CHAT_TYPE.VOICE:
				this.voiceName = contentStr;
				this.voicePath = FileUtils.GetAmrAudioPath(context, this.voiceName);
				GetAmrDuration();
				break;

			case CHAT_TYPE.IMAGE:
				this.imageName = contentStr;
				this.imagePath = FileUtils.GetJpgImagePath(context, this.imageName);
				this.imageNailPath = FileUtils.GetJpgImagePath(context, this.imageName+"_nail");
				break;

			default:
				break;
			}
		}
		
		
		//Function to calculate the AMR duration time.
		public void GetAmrDuration(){
			// Skips the 6-byte AMR header, then walks the file one frame at a time. For each frame
			// it reads the header byte, takes the 4-bit frame type from bits 3 to 6 and advances
			// by that type's size plus the header byte; each frame counts as 20 ms. Example: 250
			// frames of type 7 make an 8006-byte file. The read at offset 8006 fails and adds
			// 8000/650 = 12, so the total is 12+5000 = 5012 ms and voiceDuration is 5.
			File amrFile = null;
			byte[] dataArray = null;
			// A missing file, or one shorter than 6 bytes, leaves this at -1; -1/1000 is 0 and
			// -1%1000 is not over 500, so voiceDuration becomes 0.
			long fileDuration = -1;

			if(voicePath != null){
				amrFile = new File(voicePath);
				if(amrFile != null && amrFile.exists()){
					// packed frame sizes indexed by AMR frame type
					int blockSize[] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
					long fileLen = 0;
					int offset = 6;
					int frameCount = 0;
					int frameType = 0;

					RandomAccessFile raf= null;
					dataArray = new byte[1];
					try{
						raf = new RandomAccessFile(amrFile, "rw");

						//file length
						fileLen = amrFile.length();
						while( offset <= fileLen )
						{
							raf.seek(offset);
							if( 1 == raf.read(dataArray, 0, 1) )
							{	
								// Frame types 9 to 15 have size 0 in the table, so each of them
								// advances only past the header byte.
								frameType = dataArray[0]>>3 & 0x0F; 
								offset += blockSize[frameType]+1;
								++frameCount;
							}
							else
							{
								if(fileLen > 0)
									fileDuration = (fileLen - 6)/650;
								else
									fileDuration = 0;
								break;
							}
						}

						fileDuration += frameCount*20;

					}catch (IOException e){
						e.printStackTrace();
					}finally{
						if( raf != null )
						{
							try {
								raf.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				int voiceDurationInt = (int) (fileDuration / 1000);
				// Rounds to the nearest second, with exactly 500 ms rounding down: 2500 ms gives 2
				// and 2501 ms gives 3.
				if((fileDuration % 1000) > 500){
					voiceDurationInt += 1;
				}
				voiceDuration = voiceDurationInt;
			}
		}
	}
}
