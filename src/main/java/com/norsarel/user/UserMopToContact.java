/*
 * Shows a final notice with two buttons that both end the flow the same way. Each button closes
 * every activity registered with the application's FinishUtil and then this one. The activity
 * registers itself on creation, so it is included in that sweep.
 */
package com.norsarel.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsarel.util.FinishUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;

public class UserMopToContact extends BaseActivity {

	private HttpRequestUtil hru;
	private SharedPreferencesUtils sharedu;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usertocontact);
                FinishUtil finishu = (FinishUtil)getApplication();
                finishu.putinActivity(this);
		Button cancel = (Button) findViewById(R.id.usermoptoc_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                            // The application context is cast to FinishUtil just as getApplication
                            // was in onCreate, so it must be that same application object.
                            FinishUtil finishu = (FinishUtil) getApplicationContext();
                            finishu.allFinish();
                            UserMopToContact.this.finish();
			}
		});
		Button sure = (Button) findViewById(R.id.usermoptoc_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FinishUtil finishu = (FinishUtil) getApplicationContext();
				finishu.allFinish();
				UserMopToContact.this.finish();
			}
		});
	}
}
