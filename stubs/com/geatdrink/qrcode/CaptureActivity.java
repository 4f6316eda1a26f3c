/*
 * Stand-in for the QR scanner screen (a camera can't be had here): the scanned text is typed into a
 * field instead and handed to sacnblank, which looks the shop QR up. Started for a result (from "yh"
 * or "et", with the coupon's cpid) it answers RESULT_OK with "shopid" and "state" ("1" when the
 * scanned shop's coupon id, or e-ticket id for "et", is the caller's cpid); otherwise sacnblank
 * opens the matching screen itself.
 */
package com.geatdrink.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarel.view.sacnblank;

public class CaptureActivity extends Activity {
	private String from;
	private String cpid;
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		from = getIntent().getStringExtra("from");
		cpid = getIntent().getStringExtra("cpid");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tip = new TextView(this);
		tip.setText("二维码内容");
		text = new EditText(this);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanned(text.getText().toString());
			}
		});
		layout.addView(tip);
		layout.addView(text);
		layout.addView(ok);
		setContentView(layout);
	}

	private void scanned(String str) {
		Intent intent = new Intent(this, sacnblank.class);
		intent.putExtra("str", str);
		intent.putExtra("from", from);
		if ("yh".equals(from) || "et".equals(from)) {
			startActivityForResult(intent, 0);
		} else {
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		String scanned = data.getStringExtra("et".equals(from) ? "ecpid" : "cpid");
		Intent result = new Intent();
		result.putExtra("shopid", data.getStringExtra("shopid"));
		result.putExtra("state", scanned != null && scanned.equals(cpid) ? "1" : "0");
		setResult(RESULT_OK, result);
		finish();
	}
}
