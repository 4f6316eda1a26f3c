/*
 * Shows the draft box as two tabs, each an embedded activity: draftbox_shop under tag "shop" and
 * draftbox_pl under tag "comment". A radio group picks the visible tab by tag. The title-bar back
 * button and the hardware back key both close the screen with a slide-right animation.
 */
package com.norsarel.view;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.norsarel.util.SharedPreferencesUtils;

public class draftbox extends TabActivity {
	private RadioGroup radioGroup;
	private TabHost tabHost;
	Context ctx;
	private String userid;
	private SharedPreferencesUtils spf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draftbox);
		// The user id is read once at creation, before init builds the views.
		spf = new SharedPreferencesUtils(this, null);	
		userid = spf.loadStringSharedPreference("userid");
		init();
	}
	
	private void init(){
		ctx = this;
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("草稿箱");
		ImageButton goback = (ImageButton)findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
			
		});
		radioGroup = (RadioGroup) this.findViewById(R.id.radio_group);
		
		tabHost = this.getTabHost();
		
		// Each tag given to newTabSpec is the key that setCurrentTabByTag looks up below, so
		// renaming a tag means changing both places.
		Intent firstTab = new Intent(this,draftbox_shop.class);
		tabHost.addTab(tabHost.newTabSpec("shop")  					//tab名字
				.setIndicator("SHOP") 				//tab标签
				.setContent(firstTab));
		
		tabHost.addTab(tabHost.newTabSpec("comment")
				.setIndicator("COMMENT")
				.setContent(new Intent(this,draftbox_pl.class)));
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id leaves the current tab unchanged.
				switch (checkedId) {
				case R.id.notice:
					tabHost.setCurrentTabByTag("shop");
					break;
				case R.id.letter:
					tabHost.setCurrentTabByTag("comment");
					break;
				}
			}
		});
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean status = true;
    	// Only the press of back is handled and consumed here. The release and all other keys get
    	// the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			// When the static flag NoticeActivity.ists equals 1, closing also starts first.
			if(NoticeActivity.ists==1){
				Intent intent = new Intent(ctx,first.class);
				startActivity(intent);
			}
    	}else{
    		status = super.onKeyDown(keyCode, event);
    	}
    	return status;
    } 
}
