/*
 * Lets a newly registered user set an avatar by skipping, picking a default, choosing a gallery
 * image or taking a photo. Gallery and camera results both go through the system crop screen,
 * which returns a 320×320 bitmap. That bitmap is saved as a JPEG and uploaded on a background
 * thread, and the result comes back to the main thread through a Handler as a toast. Request codes
 * link the steps: 2 for gallery, 1 for camera, 3 for crop. The camera file path is kept in the
 * saved instance state so the photo can still be found if the activity is recreated.
 */
package com.norsarel.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.norsarel.util.FinishUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.UploadUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class UserMopFace extends BaseActivity {
	private static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	private Handler handler;
	private File file;
	private String path;
	private String userid;
	private HttpRequestUtil hru;
	private SharedPreferencesUtils sharedu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userface);
		// Restores the camera output path, so a request 1 result after recreation can still find
		// the photo.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			if (path != null) {
				file = new File(path);
			}
		}
	    final FinishUtil finishu = (FinishUtil)getApplication();
	    finishu.putinActivity(this);
		this.sharedu = new SharedPreferencesUtils(this, null);
		// The user id comes from the preferences written by the registration screen under the same
		// key, and is sent with the upload.
		this.userid = sharedu.loadStringSharedPreference("userid");
		// 跳过取消
		Button cancel = (Button) findViewById(R.id.usermopface_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 注销全部
				finishu.allFinish();
			}
		});
		Button u_default = (Button) findViewById(R.id.userface_default);
		u_default.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMopFace.this,
						UserMopFaceDefault.class);
				startActivity(intent);
			}
		});
		// 相册选择
		Button u_zoom = (Button) findViewById(R.id.userface_zoom);
		u_zoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 2);
			}
		});
		// 照相机
		Button u_photo = (Button) findViewById(R.id.userface_photo);
		u_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera needs a mounted external storage volume to write its output file;
				// otherwise only a toast is shown.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String dirName = SDCARD_ROOT + "/norsarel/camera";
					File dir = new File(dirName);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Names the photo after the current time to the second, so each capture gets
					// its own file.
					String fileName = new SimpleDateFormat("yyyyMMddHHmmss")
							.format(System.currentTimeMillis()) + ".jpg";
					path = dir + "/" + fileName;
					// 用这个组件调用系统的照相机
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					file = new File(path);
					// 照相机输出文件的Uri
					Uri uri = Uri.fromFile(file);
					// 加入扩展
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// Request code 1; the full-size image is written to file rather than returned
					// in the Intent.
					startActivityForResult(intent, 1);
				} else {
					ToastUtil.toastShort(UserMopFace.this, "未检测到SD卡");
				}
			}
		});
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// msg.obj carries the upload result string; only the exact text "true" counts
					// as success.
					if (msg.obj.toString().equals("true")) {
						ToastUtil.toastLong(UserMopFace.this, "头像上传成功");
					} else {
						ToastUtil.toastLong(UserMopFace.this, "头像上传失败");
					}
				}
			};
		};
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the latest camera path, or the cropped file path once one has been saved.
		outState.putString("path", path);
	}

	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您选择的不是有效的图片")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed gallery, camera or crop result is ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {
				Uri uri = data.getData();
				try {
					// 获取图片的路径
					String[] projection = { MediaStore.Images.Media.DATA };
					// Resolves the gallery content URI to a file path through the MediaStore DATA
					// column.
					Cursor cursor = managedQuery(uri, projection, null, null, null);
					if (cursor == null) {
						this.alert();
						return;
					}
					int colunm_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String p = cursor.getString(colunm_index);
					// 按后缀名判断，只接受jpg和png图片
					if (!(p.endsWith("jpg") || p.endsWith("png"))) {
						alert();
						return;
					}
					startPhotoZoom(Uri.fromFile(new File(p)));
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while resolving or checking the image ends in the same "not a
					// valid image" dialog.
					alert();
				}
			} else if (requestCode == 1) {
				Uri uri = Uri.fromFile(file);
				// Uses the file chosen before launching the camera, or the one restored in
				// onCreate.
				startPhotoZoom(uri);
			} else if (requestCode == 3) {
				if (data != null) {
					setPicToView(data);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 剪切
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 是否可裁剪
		intent.putExtra("crop", "true");
		// 宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 宽高像素
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	// 保存裁剪后的头像并上传
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			@SuppressWarnings("deprecation")
			Drawable drawable = new BitmapDrawable(photo);
			// Always the same file name, so each new crop overwrites the previous one; the
			// FileOutputStream truncates an existing file.
			file = new File(SDCARD_ROOT + "/norsarel/camera" + "/picdata"
					+ ".jpg");
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(file);
				// Stored as JPEG at quality 60, which is the file that gets uploaded.
				photo.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
				outputStream.close();
				// Points path at the cropped file, which is the one the upload thread reads and
				// onSaveInstanceState keeps.
				path = file.getAbsolutePath();
				// The upload runs off the main thread, and its result goes back through handler so
				// the toast is shown on the UI thread.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						UploadUtil uu = new UploadUtil();
						String result = uu.uploadFile(path, userid, null, null,
								null, null, "http://203.0.113.1/api/user/user_img_add.php",
								"true");
						System.out.println("result--->" + result + "----"
								+ userid);
						Message message = Message.obtain();
						message.what = 1;
						message.obj = result;
						// what = 1 is the only case the handler acts on.
						handler.sendMessage(message);
					}
				});
				thread.start();
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtil.toastLong(UserMopFace.this, "头像保存失败");
			}
		}
	}

}
