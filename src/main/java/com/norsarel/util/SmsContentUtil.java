/*
 * ContentObserver that a caller registers. On each change it queries the SMS inbox newest first,
 * takes the first run of 4 to 6 digits from the top message and writes it into the EditText on the
 * UI thread.
 */
package com.norsarel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

/**
 * 短信库变化时读最新一条收件箱短信,把其中的验证码(4到6位数字)填进输入框。
 */
public class SmsContentUtil extends ContentObserver {

	/**
	 * The lookarounds reject longer digit runs. In "code 123456, ref 98765432" the match is
	 * 123456, and no part of 98765432 can match.
	 */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

	private Activity activity;
	private EditText editText;

	public SmsContentUtil(Activity activity, Handler handler, EditText editText) {
		super(handler);
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(0);
				Matcher m = CODE.matcher(body == null ? "" : body);
				if (m.find()) {
					final String code = m.group();
					// onChange may run on the handler's thread, so the text update is posted to
					// the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editText.setText(code);
							editText.setSelection(code.length());
						}
					});
				}
			}
		} catch (Exception e) {
			// 没有读短信权限时不填
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
