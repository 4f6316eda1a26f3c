/*
 * Holds one fixed update.apk path at the root of external storage, resolved once when the class
 * loads.
 */
package com.norsarel.util;

import java.io.File;

import android.os.Environment;

public class FileUtil {

	// 新版本安装包的下载位置
	public static File updateFile = new File(Environment.getExternalStorageDirectory(), "update.apk");
}
