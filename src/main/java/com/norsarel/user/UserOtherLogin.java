/*
 * Displays the userotherlogin layout and nothing else; it holds no state and sets no handlers.
 */
package com.norsarel.user;

import android.app.Activity;
import android.os.Bundle;

import com.norsarel.view.R;

public class UserOtherLogin extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userotherlogin);
	}
}
