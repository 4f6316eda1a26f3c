/*
 * Caches text strings as files named by a caller key plus ".txt.cach", choosing the location by
 * whether external storage is mounted. The Context variants of writetxt and readtxt use
 * norsarel/txtcache on the card and otherwise fall back to the app's private files through
 * openFileOutput and openFileInput. The variants without a Context only store or read anything on
 * the card. Writers and readers must agree on the suffix and directory, and cleardir empties the
 * same card directory. Read failures are reported as "" and write failures are swallowed, so
 * callers see no exceptions.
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

/**
 * Text cache stored under external storage "norsarel/txtcache" with a ".txt.cach" suffix, or
 * app-private storage when no card is mounted.
 */
public class op_index {

	Context ctx;
      
	/**
	 * Writes json_str under the key, replacing any earlier value; every failure ends silently.
	 */
	public static void writetxt(String json_str,String pathcontent,Context ctx){
			if (ExistSDCard()) {
				String saveDir = Environment.getExternalStorageDirectory() + "/norsarel";
				File input = new File(saveDir);
				// The parent "norsarel" is created before "txtcache" because mkdir does not create
				// missing parents.
				if (!input.exists()) {
					input.mkdir();
				}
				String path=Environment.getExternalStorageDirectory() + "/norsarel/txtcache";
				//mkdirs
				File inputpath=new File(path);
				if (!inputpath.exists()) {
					inputpath.mkdir();
				}
				
				
				// The same ".txt.cach" name is opened by both readtxt methods, e.g. key "list"
				// becomes norsarel/txtcache/list.txt.cach.
				File output = new File(path, pathcontent+".txt"+".cach");
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(output);
				} catch (FileNotFoundException e) {
					System.out.println("文件不存在");
					return;
				}
				try {
					// A null json_str throws NullPointerException, which is swallowed, leaving the
					// already truncated file empty.
					outStream.write(json_str.getBytes());
				} catch (IOException e) {
				}catch(NullPointerException e){
				}
				finally{
					try {
						outStream.close();
					} catch (IOException e) {
					}
				}
				
			}else{
				//放在 手机目录
				String path=Environment.getRootDirectory()+ "/geatgdringk/txtcache";
				//mkdirs
				File inputpath=new File(path);
				if (!inputpath.exists()) {
					inputpath.mkdir();
				}
				
				
				File output = new File(path, pathcontent+".txt"+".cach");
				FileOutputStream outStream = null;
				try {
					// MODE_PRIVATE replaces any existing file of this name in the app's private
					// files directory, which is where readtxt(String, Context) looks when no card
					// is mounted.
					outStream=ctx.openFileOutput(pathcontent+".txt"+".cach", Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					System.out.println("文件不存在");
					return;
				}
				try {
					outStream.write(json_str.getBytes());
				} catch (IOException e) {
				}catch(NullPointerException e){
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
	 */
	public static void writetxt(String json_str,String pathcontent){
		
		// Without a Context the private-storage branch cannot write, so only the mounted case
		// stores anything.
		if (ExistSDCard()) {
			String saveDir = Environment.getExternalStorageDirectory() + "/norsarel";
			File input = new File(saveDir);
			if (!input.exists()) {
				input.mkdir();
			}
			String path=Environment.getExternalStorageDirectory() + "/norsarel/txtcache";
			//mkdirs
			File inputpath=new File(path);
			if (!inputpath.exists()) {
				inputpath.mkdir();
			}
			
			
			File output = new File(path, pathcontent+".txt"+".cach");
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(output);
			} catch (FileNotFoundException e) {
				System.out.println("文件不存在");
				return;
			}
			try {
				// Bytes use the platform default charset, the same one the readers decode with.
				outStream.write(json_str.getBytes());
			} catch (IOException e) {
			}catch(NullPointerException e){
			}
			finally{
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
			
		}else{
			//放在 手机目录
			String path=Environment.getRootDirectory()+ "/geatgdringk/txtcache";
			//mkdirs
			File inputpath=new File(path);
			if (!inputpath.exists()) {
				inputpath.mkdir();
			}
			
			
			File output = new File(path, pathcontent+".txt"+".cach");
		}
	}
	
	/**
	 * Reads the value written by writetxt(String, String, Context), using the same mounted check
	 * to pick the card file or the private file.
	 */
	public static String readtxt(String pathcontent,Context ctx){
		String str= "", savePath = "";
		if (ExistSDCard()) {
			byte[] data = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			savePath = Environment.getExternalStorageDirectory()
					+ "/norsarel/txtcache/"+pathcontent+".txt"+".cach";
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(savePath);
			} catch (FileNotFoundException e1) {
				// A missing card file yields "" right away, with no fallback to private storage.
				return str;
			}
			try {
				// Copies 1024 bytes at a time into the in-memory buffer until read returns -1.
				while( (len = inStream.read(data) )!= -1 ){
					outStream.write(data, 0, len);
				}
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
		}
		else{
			byte[] data = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			try {
				
				// A missing private file throws FileNotFoundException, caught by the outer
				// handler, so str stays "".
				FileInputStream inStream = ctx.openFileInput(pathcontent+".txt"+".cach");
				try {
					while( (len = inStream.read(data) )!= -1 ){
						outStream.write(data, 0, len);
					}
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
			} catch (FileNotFoundException e1) {
			}
			
			System.out.println("str->"+str);
		}
		return str;
		
	}
	
	
	/**
	 * 
	 * @param pathcontent  文件名 不包含扩展名
	 * @return
	 */
	public static String readtxt(String pathcontent){
		String str="";
		// With no card mounted this variant reads nothing and returns "".
		if (ExistSDCard() ) {
			byte[] data = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			
			String savePath = Environment.getExternalStorageDirectory()
					+ "/norsarel/txtcache/"+pathcontent+".txt"+".cach";
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(savePath);
			} catch (FileNotFoundException e1) {
				return str;
			}
			try {
				while( (len = inStream.read(data) )!= -1 ){
					outStream.write(data, 0, len);
				}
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
		}
		return str;
		
	}
	
	private static boolean ExistSDCard() {
	        // A read-only mount does not count as mounted, so writes and reads then take the
	        // non-card branches.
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
	        // mkdirs creates missing parents; the ignored result means the returned directory may
	        // not exist.
	        dir.mkdirs();  
	        return dir;  
	    }  
	      
	    /** 
	     * 将url转换为缓存文件名 
	     * @return 
	     */  
	    public static String getCacheDecodeString(String url) {  
	        if (url != null ) {  
	            // Example: "a.b%20c" becomes "a+b+20c"; the characters . and % turn into '+' and
	            // repeated '+' collapse to one.
	            url = url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");  
	            return url;  
	        }  
	        return null;
	    } 
	    
	    /**
	     * Deletes the files inside the cache directory chosen by the same mounted check the
	     * writers use.
	     */
	    public static void cleardir(){
			String savePath="";
			if (ExistSDCard() ) {
				savePath = Environment.getExternalStorageDirectory()
						+ "/norsarel/txtcache";
			}else{
				savePath=Environment.getRootDirectory()+ "/geatgdringk/txtcache";
			}
			
			File fa=new File(savePath);
			File[] fs = fa.listFiles();
			// listFiles returns null when the path is missing or not a directory, so that case and
			// an empty directory both do nothing.
			if(fs!=null && fs.length>0)
			{
			for(File f:fs)
			{
			// Only direct children are removed; the boolean from delete is ignored, so a non-empty
			// subdirectory or a failed delete stays in place.
			f.delete();
			}
			}
		}
	    
}
