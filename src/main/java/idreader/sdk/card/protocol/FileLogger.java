/*
 * Appends timestamped text lines to one log file on external storage, but only while the static
 * enabled flag is true, and it starts false. log writes a message and logHex writes a tag followed
 * by bytes in hex. Both build the whole line in memory and pass it to appendToFile, which opens,
 * appends and closes the file on each call.
 */
package idreader.sdk.card.protocol;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *在sd卡中生成日志文件<br />
 */
public class FileLogger {
	 /*是否打印日志*/
	public static boolean enabled=false;
	 /**
	  * 日志文件路径+名次
	  */
	public static String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib/HSLog.log";


	/**
	 * 写入带时间的日志，并附加前size个字节的十六进制表示
	 */
	public static void logHex(String tag, byte[] logBytes ,int size) {
		if (!enabled) return;
	 
	    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");  
	    Date curDate = new Date(System.currentTimeMillis());
	    String str = formatter.format(curDate);       
	    
	    String log = str+":"+tag;
	    // size must not exceed logBytes.length. Each byte becomes two uppercase hex digits and a
	    // space, so {0x0A, (byte)0xFF} with size 2 adds "0A FF ".
	    for(int i=0;i<size;i++){
	    	log =log+ String.format("%02X ", logBytes[i]);
	    }
	     
	    log =log+"\n";
	    appendToFile(logFilePath, log);
	    
	    
  }
	
	
	/**
	 * 写入带时间的日志
	 */
	public static void log(String logstr) {
		if (!enabled) return;
	 
	    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");  
	    Date curDate = new Date(System.currentTimeMillis());
	    String str = formatter.format(curDate);       
	    
	    String log = str+":"+logstr;
	   

	     
	    log =log+"\n";
	    appendToFile(logFilePath, log);
	    
	    
}
	
	 public static void appendToFile(String fileName, String str) {
		try {
			    File root = new File(fileName);

 				// Opens in append mode and closes on every call, even when the write fails. The
 				// directory is not created here; the resulting IOException is caught and printed.
 				try (FileOutputStream out = new FileOutputStream(root,true)) {
 					out.write(str.getBytes());
 				}
 				 
        }
 			 
		catch (IOException e) {
			// Write failures are only printed, so logging never passes an IOException on to
			// callers.
			e.printStackTrace();
		}
 }
	
}
