/*
 * Downloads one voice or image file over HTTP and writes the bytes to a local path. startDown
 * sends an asynchronous GET, and saveVoice writes the body only when the request succeeds.
 */
package com.tornenex.tracker.tool;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.config.ServerAddress;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class DownVoiceFile {
	private String url;
	private String voicePath;
	
	public DownVoiceFile(String url, String voicePath) {
		this.url = url;
		this.voicePath = voicePath;
	}
	
	public void startDown() { //下载
		AsyncHttpClient downfile = new AsyncHttpClient(Constants.HTTP_PORT, Constants.HTTPS_PORT);	// 校验服务器SSL证书
		// BinaryHttpResponseHandler accepts only responses whose content type is in this list; any
		// other type goes to onFailure, so nothing is written.
		String[] allowedTypes = new String[] { "image/jpeg", "audio/amr" };
		downfile.get(ServerAddress.resolve(url), new BinaryHttpResponseHandler(allowedTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				// A null body leaves any existing file at voicePath untouched.
				if(binaryData !=null){
					saveVoice(binaryData);//开始保存文件
				}
			}
			// Failures, including a disallowed content type, are ignored: no file is written and
			// the caller is not told.
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] binaryData, Throwable error) {
				
			}
			});
	}
	
	private void saveVoice(byte[] binaryData) {//保存下来的文件。
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File file = null;
		try {
		// FileOutputStream replaces any existing file at voicePath. An error such as a missing
		// parent directory is only printed, so the caller cannot tell whether the file was
		// written.
		file = new File(voicePath);
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(binaryData);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// bos is closed first so its buffered bytes are flushed into fos before fos is
				// closed.
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

			}

		}
	}
