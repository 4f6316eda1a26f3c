/*
 * Offers an app update in two ways. checkVersion compares version numbers and, when the server's
 * is higher, updateTip shows a dialog: confirm opens the download URL in a browser, and cancel
 * increments a stored cancel count. The other way is createThread, which shows a progress dialog,
 * builds a Handler on the calling thread and starts MyRunnable to stream the URL into
 * FileUtil.updateFile through downloadUpdateFile. The worker thread reaches the UI only through
 * that Handler, using DOWN_ERROR, DOWN_OK and UPDATE_BAR messages. The progress dialog's cancel
 * button stops the worker through the volatile isCancel flag.
 */
package com.norsarel.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsarel.view.R;
import com.norsarel.widget.VersionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateVersion {
	// 下载状态
	private final static int DOWN_ERROR = 0;
	private final static int DOWN_OK = 1;
	private final static int UPDATE_BAR = 2;

	/**
	 * Applied both to connecting and to each read, in milliseconds.
	 */
	private static final int TIMEOUT = 10 * 1000;// 超时

	private String down_url = null;
	private ProgressBar pb;
	private TextView percent;
	private AlertDialog ad;
	private Handler handler;
	private MyRunnable myRunnable;
	/**
	 * Written by the progress dialog's cancel button on the UI thread and read by the download
	 * loop on the worker thread; volatile makes that write visible to the worker.
	 */
	private volatile boolean isCancel = false;
	private Context context;
	private VersionDialog vd;
	/**
	 * Time of the last toast shown by toast(); starting at zero lets the first call through.
	 */
	long toasttime = 0;

	public UpdateVersion(Context cxt, String url) {
		this.context = cxt;
		this.down_url = url;
	}
	
	/**
	 * toast
	 */
	public void toast(String msg) {
		// Drops any message within two seconds of the last shown one: after a toast at time t, a
		// call at t+1500 ms is dropped and one at t+2500 ms is shown.
		if (System.currentTimeMillis() - toasttime > 2000) {
			ToastUtil.toastShort(context, msg);
			toasttime = System.currentTimeMillis();
		}
	}

	public void checkVersion(float serverVersion, String desc,
			float clientVersion) {
		// Plain float comparison: client 1.2 against server 1.3 shows the tip, while an equal or
		// higher client version does nothing.
		if (clientVersion < serverVersion) {
			updateTip(desc);
		}
	}

	public void updateTip(String str) {
		String versionInfo="发现新版本,建议立即更新使用.\n更新内容：\n";
		versionInfo+=str;
		vd = new VersionDialog(context, R.style.commondialog, "软件升级",
				versionInfo, new VersionDialog.CommonDialogListener() {

					@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.dialog_ok:
							// Confirming does not use the in-app downloader; it hands down_url to
							// whatever activity handles ACTION_VIEW, normally a browser.
							vd.dismiss();
							Intent it = new Intent();
							it.setAction(Intent.ACTION_VIEW);
							// 用浏览器打开下载地址
							Uri content_url = Uri.parse(down_url);
							it.setData(content_url);
							context.startActivity(it);
							break;

						case R.id.dialog_cancel:
							vd.dismiss();
							SharedPreferences sp = context.getSharedPreferences(
									"cancelcount",
									Context.MODE_WORLD_READABLE
											+ Context.MODE_WORLD_WRITEABLE);
							// Counts how often the user has declined the update, so a stored count
							// of 2 becomes 3; commit writes it synchronously.
							int count = 0;
							count = sp.getInt("count", 0);
							count++;
							System.out.println("count002--->" + count);
							SharedPreferences.Editor et = sp.edit();
							et.putInt("count", count);
							et.commit();
							break;
						}
					}
				});
		vd.show();
	}

	private void showDialog() {

		LayoutInflater factory = LayoutInflater.from(context);

		View view = factory.inflate(R.layout.update_item, null);
		((TextView) view.findViewById(R.id.title)).setText("正在下载莞吃莞喝...");
		pb = (ProgressBar) view.findViewById(R.id.progress);
		percent = (TextView) view.findViewById(R.id.percent);

		// pb, percent and ad are assigned here, before createThread builds the Handler and starts
		// the worker, so every message finds them set.
		ad = new AlertDialog.Builder(context)
				.setView(view)
				.setTitle("软件更新")
				.setNegativeButton("取消下载",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only raises the flag; the worker sees it after its current chunk
								// and leaves the loop without sending any message, so no install
								// follows.
								isCancel = true;
								ad.dismiss();
							}
						}).show();
	}

	/**
	 * 创建Handler并启动下载线程
	 */
	@SuppressLint("HandlerLeak")
	public void createThread() {
		showDialog();
		// The no-argument Handler binds to the calling thread's Looper, so createThread must run
		// on the UI thread for handleMessage to touch the views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWN_OK:
					// installApk returns quietly when the file is missing; the dialog is dismissed
					// either way.
					installApk(); // 安装软件
					ad.dismiss();
					break;
				case DOWN_ERROR:
					ad.dismiss();
					ToastUtil.toastLong(context, "下载失败！");
					break;
				case UPDATE_BAR:
					int progress = msg.arg1;
					pb.setProgress(progress);
					percent.setText(progress + "%");
					break;
				default:
					break;
				}
			}
		};

		myRunnable = new MyRunnable();
		new Thread(myRunnable).start();
	}

	/**
	 * 后台线程下载更新文件
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// Any failure, including the 404 check, a network error or a file write error,
				// reaches this catch and becomes one DOWN_ERROR message.
				File updateFile = FileUtil.updateFile; // 下载到本地文件名
				downloadUpdateFile(down_url, updateFile.toString());
			} catch (Exception e) {
				handler.sendEmptyMessage(DOWN_ERROR);
			}
		}
	}

	/**
	 * 安装软件
	 */
	private void installApk() {
		File apkfile = FileUtil.updateFile;
		if (!apkfile.exists()) {
			return;
		}

		// 跳到文件系统安装界面
		Uri uri = Uri.fromFile(apkfile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * down软件到本地
	 * 
	 * @param urlStr
	 * @param path
	 * @throws Exception
	 */
	public void downloadUpdateFile(String urlStr, String path) throws Exception {
		int down_step = 2;// 提示step
		int totalSize;// 总大小
		int downloadCount = 0;// 已经下载好的大小
		int updateCount = 0;// 已经通知的进度百分比

		InputStream inputStream = null;
		OutputStream outputStream = null;
		URL url = new URL(urlStr);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url
				.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		// 获取下载文件的size
		totalSize = httpURLConnection.getContentLength();
		// Only 404 is rejected here; getInputStream below throws for other error statuses, which
		// also ends in DOWN_ERROR.
		if (httpURLConnection.getResponseCode() == 404) {
			throw new Exception("fail!");
		}
		try {
		inputStream = httpURLConnection.getInputStream(); // 以文件流方式读取
		outputStream = new FileOutputStream(path, false);// 建立一个OutputStream并向此文件中写byte数据

		byte[] buffer = new byte[1024];
		int readsize = 0;

		// Each pass reads up to 1024 bytes; end of stream (-1) reports DOWN_OK and stops.
		do {
			readsize = inputStream.read(buffer); // 将文件流读入buffer缓冲区
			if (readsize == -1) {
				handler.sendEmptyMessage(DOWN_OK);
				break;
			}
			outputStream.write(buffer, 0, readsize); // 将数据输出到outputstream
			downloadCount += readsize;// 时时获取下载到的大小
			/**
			 * 每次增长2%
			 */
			if (updateCount == 0
					|| ((long) downloadCount * 100 / totalSize - down_step) >= updateCount) {
				// The first chunk always reports 2%; after that the step grows by 2 at most once
				// per chunk, and only when the real percentage is at least one step ahead of it.
				// With totalSize 1000, after 60 bytes 6 - 2 = 4 >= 2, so 4% is sent.
				updateCount += down_step;
				// 更新进度条
				System.out.println("updateCount--->" + updateCount);
				Message message = handler.obtainMessage();
				message.what = UPDATE_BAR;
				message.arg1 = updateCount;
				handler.sendMessage(message);
			}

			// Once the reported step reaches 100, the loop ends with DOWN_OK without waiting for
			// end of stream.
			if (updateCount == 100) {
				handler.sendEmptyMessage(DOWN_OK);
				break;
			}
		} while (!isCancel);
		} finally {
		// Runs on success, cancel and error; the nested finally closes the output file even if
		// closing the input throws.
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
		}

		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		}
	}
}
