/*
 * Stores a text string as a file under the external storage "driveg" directory and reads it back,
 * keyed by a name that gets the ".txt.d" suffix. writetxt_tosd only writes when ExistSDCard
 * reports storage mounted, and read_sd opens the same path without that check, returning "" on any
 * miss. Both methods must build the identical file name for a cached value to be found again.
 * creatSDDir and getCacheDecodeString are standalone helpers: one makes a directory under the
 * storage root, the other turns a URL into a flat name usable as the key.
 */
package com.norsarel.cache;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class op_first {
	/* 写入文本到SD卡的 driveg 目录*/
	public static void writetxt_tosd(String json_str,String pathcontent,Context ctx){
		// Nothing is written when external storage is not mounted; the call just returns.
		if (ExistSDCard()) {
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/driveg";
			File dir = new File(saveDir);
			// mkdir creates only the last path element, which is enough here because the storage
			// root itself already exists.
			if (!dir.exists())              //判断文件夹是否存在
				dir.mkdir();                //如果不存在则建立新文件夹
			
			// The key gets the ".txt.d" suffix that read_sd also appends, e.g. key "home" becomes
			// driveg/home.txt.d; both sides must change together.
			File output = new File(saveDir, pathcontent + ".txt" + ".d");
			FileOutputStream outStream = null;
			try {
				// Opening a FileOutputStream truncates any existing file, so each write replaces
				// the previous cached text.
				outStream = new FileOutputStream(output);
			} catch (FileNotFoundException e) {
				System.out.println("文件不存在");
				return;
			}
			try {
				// getBytes uses the platform default charset, matching new String(bytes) in
				// read_sd. A null json_str throws NullPointerException here, which is swallowed,
				// leaving an empty file because the open already truncated it.
				outStream.write(json_str.getBytes());
			} catch (IOException e) {
			}
			catch(NullPointerException e){
			}
			finally{
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
			
		}
		
	}
	
	
	/**
	 * 
	 * @param pathcontent  文件名 不包含扩展名
	 * @param ctx
	 */
	public static String read_sd(String pathcontent,Context ctx){
		// "" is returned both for a missing file and for a failed read, so callers cannot tell an
		// absent cache from an empty one.
		String str="";
		// Reads in 1024-byte chunks; a 2500-byte file takes reads of 1024, 1024 and 452 bytes
		// before read returns -1.
		byte[] data = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		String savePath = Environment.getExternalStorageDirectory()
		+ "/driveg/"+pathcontent+".txt"+".d";
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(savePath);
		} catch (FileNotFoundException e1) {
			return str;
		}
		try {
			while( (len = inStream.read(data)) != -1 ){
				outStream.write(data, 0, len);
			}
			// If an IOException interrupts the loop, this line is skipped and str stays "".
			str = new String(outStream.toByteArray());
			 
		} catch (IOException e) {
		}
		
		finally{
			try {
				inStream.close();
				outStream.close();
			} catch (IOException e) {
			}
		}
		return str;
		
	}
	
	
	
	
	private static boolean ExistSDCard() {
	        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) is treated
	        // the same as no card.
	        if (android.os.Environment.getExternalStorageState().equals(
	                android.os.Environment.MEDIA_MOUNTED)) {
	            return true;
	        } else{
	            return false;
	        }
	    }
	
	/** 
	     * 在SD卡中创建目录 
	     * @param dirName 
	     * @return 
	     */  
	    public static File creatSDDir(String dirName) {  
	        File dir = new File(Environment.getExternalStorageDirectory()  
	                + "/" + dirName);  
	        // mkdirs also creates missing parents; its boolean result is ignored, so the returned
	        // File may not exist if creation failed.
	        dir.mkdirs();  
	        return dir;  
	    }  
	      
	    /** 
	     * 将url转换为缓存文件名 
	     * @return 
	     */  
	    public static String getCacheDecodeString(String url) {  
	        if (url != null ) {  
	            url = url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");  
	            return url;  
	        }  
	        return null;
	    } 
	
}
