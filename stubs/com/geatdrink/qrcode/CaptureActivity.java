/*
 * Stand-in for the QR scanner screen (a camera can't be had here): layout qr_code_scan, where the scanned
 * text is typed instead of read by the camera and handed to sacnblank (str, from, and the caller's cpid),
 * which looks the shop QR up. Started for a result (from "yh" or "et") it hands sacnblank's answer back to
 * its caller as it is (shopid, cpid, ecpid, state); otherwise sacnblank opens the matching screen itself.
 */
package com.geatdrink.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norsarel.view.R;
import com.norsarel.view.sacnblank;

public class CaptureActivity extends Activity {
	private String from;
	private String cpid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		from = getIntent().getStringExtra("from");
		cpid = getIntent().getStringExtra("cpid");
		setContentView(R.layout.qr_code_scan);
		final EditText text = (EditText) findViewById(R.id.preview_view);
		findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanned(text.getText().toString().trim());
			}
		});
	}

	private void scanned(String str) {
		Intent intent = new Intent(this, sacnblank.class);
		intent.putExtra("str", str);
		intent.putExtra("from", from);
		intent.putExtra("cpid", cpid);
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
		if (resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
