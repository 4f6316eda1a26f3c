package com.norsarel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Empty page that stands in for a main tab until Index_Menu loads the real screen on its first
 * tap.
 */
public class blank extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blank);
	}
}
