/*
 * Fetches server resources over HttpURLConnection, either saving the bytes to a file or reading
 * the body as text, after resolving each URL through ServerAddress. downFile builds on
 * getInputStreamFromUrl and FileUtils and reports its outcome as an int code instead of throwing.
 */
package com.tornenex.tracker.utils;

import com.tornenex.tracker.config.ServerAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
	
	private URL url = null;
	
    /**
     * 根据URL下载文件
     */
    public int downFile(String urlStr, String path, String fileName){
    	InputStream inputStream = null;
    	try {
			FileUtils fileUtils = new FileUtils(path);
			
			// An existing file is not downloaded again: 1 is returned without opening a
			// connection.
			if(FileUtils.isFileExist(path + "/" + fileName)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "file is exist");
				return 1;

			}else{
				TrackerLog.println(TrackerLog.getFileLineMethod(), "file is not exist");
				
				inputStream = getInputStreamFromUrl(urlStr);
				File resultFile = fileUtils.writeToSDFromInput(path, fileName, inputStream);
				// -1 covers both a null result from the write and any exception from the
				// connection or the file.
				if (resultFile == null){
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}finally{
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
		}
    	// 0 means the file was newly written.
    	return 0;
    }
    
    /**
     * 根据URL得到输入流
     */
    public InputStream getInputStreamFromUrl(String urlStr) throws IOException{
    	url = new URL(ServerAddress.resolve(urlStr));
    	HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
    	return urlConn.getInputStream();
    }
    
    public String download(String urlStr) {
    	StringBuffer sb = new StringBuffer();
    	String line = null;
    	BufferedReader buffer = null;
    	try {
    		 url = new URL(ServerAddress.resolve(urlStr));
             HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
             // 将字节流转换为字符流
             buffer = new BufferedReader( new InputStreamReader( urlConn.getInputStream(), "UTF-8"));
             // readLine drops line terminators and nothing is added back, so a body "a\nb" comes
             // back as "ab"; after an error the text read so far is returned.
             while((line = buffer.readLine()) != null) {
                 sb.append(line);
             }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
    	return sb.toString();
    }
    //删除文件
    public static int deleteFile(String path) {
    	// Returns 1 when no file is there, 0 when the delete succeeds and -1 when it fails.
    	if (FileUtils.isFileExist(path)) {

			File file = new File(path);
			return 
					file.delete() ? 0 : -1;
					
		}
    	return 1;
	}
}
