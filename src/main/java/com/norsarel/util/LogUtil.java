/*
 * Static logging front end that writes to Android's Log and can also append the same lines to a
 * dated text file on external storage. init builds the file name from the package name and the
 * date, turns file logging on only if the external FullTeem folder exists, and opens a print
 * stream. The caller-object overloads build a tag from the global prefix and the caller's simple
 * class name and forward to the string-tag overloads, which check the console and file switches
 * separately. close flushes and closes the stream.
 */
package com.norsarel.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public final class LogUtil {
	//////////////////////////////////////////////////////////////////////////////
	//文件日志记录工具
	//需要时可调用close()方法将缓存写入文件
	private static String LogDir = "FullTeem";
	
	private static String prefix = "fullteem:";
	private static String ExternalPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Captured once at class load, so the file name carries that date, not the moment init runs.
	 */
	private static Calendar Cal = Calendar.getInstance();

	private static String LogFileName;


	private static PrintStream LogPrintStream;
	private static boolean isLog = true;//日志打印开关
	private static boolean isLogFile;//日志文件记录开关
	private static boolean init;//是否已初始化
	/**
	 * Resolves to the external storage path followed by /FullTeem/log/.
	 */
	private static String dir = ExternalPath + "/"+ LogDir+"/log/";

	/**
	 * Runs its body only once; later calls, even with a different prefix, change nothing.
	 */
	public static void init(Context caller, String prefix) {
		// 初始化文件初始化
		if (!init) {
			
			if (prefix != null)
				LogUtil.prefix = prefix + ":";
			String name = caller.getPackageName().replace(".", "_");
			// Dots in the package become underscores and MONTH gets +1 because Calendar months
			// start at 0; month and day are not zero-padded.
			LogFileName = dir + name + " " + Cal.get(Calendar.YEAR) + "-"
					+ (Cal.get(Calendar.MONTH) + 1) + "-"
					+ (Cal.get(Calendar.DAY_OF_MONTH)) + ".txt";
			init = true;
			// The FullTeem folder is checked only here; if absent, file logging stays off for the
			// process.
			isLogFile = isLogDirExist();
			createLogFile();
		}
	}

	private static void createLogFile() {
		// 为日志创建文件
		if (isLogFile)
			try {
				File logd = new File(dir);
				if (!logd.exists())
					logd.mkdirs();
				File logf = new File(LogFileName);
				if (!logf.exists()) {// 判断文件是否存在真考虑容错性
					// A new file gets a fresh stream, an existing one is opened in append mode; if
					// createNewFile returns false no stream is opened.
					if (logf.createNewFile())
						LogPrintStream = new PrintStream(
								new FileOutputStream(LogFileName), true);
				} else {
					 LogPrintStream = new PrintStream(new FileOutputStream(LogFileName,true),true); 
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	private static void logFile(String type, String msgPrefix, String msg) {
		// 如果LogPrintStream不为空则执行写入操作
		
		if (LogPrintStream != null) {
			Date d = new Date();
			String info = type + " " + d.toLocaleString() + " " + msgPrefix
					+ " " + msg + "\n";
			try {
				LogPrintStream.write(info.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setLog(boolean b) {
		isLog = b;
	}

	public static void setLogPrefix(String prefix) {
		// 设置日志打印前的前缀，参数为空将不打印
		if (prefix != null)
			LogUtil.prefix = prefix + ":";
		else
			LogUtil.prefix = "";
	}
	

	/**
	 * Caller must be non-null because getObjectName calls getClass on it; when isLog is off these
	 * overloads skip the call entirely, so nothing reaches the file either, unlike the String
	 * overloads.
	 */
	public final static void i(Object caller, String msg) {
		if (isLog)
			i(prefix + getObjectName(caller), msg);
	}
	
	public final static void v(Object caller, String msg) {
		if (isLog)
			v(prefix + getObjectName(caller), msg);
	}

	public final static void d(Object caller, String msg) {
		if (isLog)
			d(prefix + getObjectName(caller), msg);
	}

	public final static void w(Object caller, String msg) {
		if (isLog)
			w(prefix + getObjectName(caller), msg);

	}

	public final static void e(Object caller, String msg) {
		if (isLog)
			e(prefix + getObjectName(caller), msg);
	}
	
	public static void i(String prefixEx, String msg) {
		if (isLog)
			Log.i(prefixEx, msg);
		if (isLogFile)
			logFile("i", prefixEx, msg);
	}

	public static void w(String prefixEx, String msg) {
		if (isLog)
			Log.w(prefixEx, msg);
		if (isLogFile)
			logFile("w", prefixEx, msg);
	}

	public static void e(String prefixEx, String msg) {
		if (isLog)
			Log.e(prefixEx, msg);
		if (isLogFile)
			logFile("e", prefixEx, msg);
	}

	public static void d(String prefixEx, String msg) {
		if (isLog)
			Log.d(prefixEx, msg);
		if(isLogFile)
			logFile("d", prefixEx, msg);
	}

	public static void v(String prefixEx, String msg) {
		if (isLog)
			Log.v(prefixEx, msg);
		if(isLogFile)
			logFile("v", prefixEx, msg);
	}

	public static void showMsg(String msg) {
		v(prefix, msg);
	}
	
	public static void showError(String tips, Throwable error){
		e(prefix + " error", tips + " " + error);
		// With file logging on, the trace is printed to the file and each frame is also sent
		// through e, which writes it to the console and the file again.
		if (error != null&&isLogFile) {
			//把堆栈写入文件
			error.printStackTrace(LogPrintStream);
			for(StackTraceElement ste:error.getStackTrace())
				e(prefix, ste.toString());
		}
	}
	
	/**
	 * The field and switches are left as they are, and init will not reopen the stream since it
	 * stays initialised.
	 */
	public static void close(){
		if(LogPrintStream != null)
		{
			LogPrintStream.flush();
			LogPrintStream.close();
		}
	}
	public static void showError(Throwable error){
		showError("", error);
	}
	
	private static boolean isLogDirExist(){
		File logf = new File(ExternalPath+"/"+LogDir); 
		return logf.exists();
	}
	private static String getObjectName(Object obj){
		return obj.getClass().getSimpleName();
	}
}
