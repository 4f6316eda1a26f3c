/*
 * Lists cached drafts of type "1" for the shop tab. A worker thread reads them and posts what=1
 * when rows exist, or what=2 when the result is empty, null or the read throws. A Handler on the
 * main thread hides the spinner and then binds the rows to a DraftBoxAdapter or shows the failure
 * panel. Loading happens at creation, when the failure panel is tapped and on each restart.
 */
package com.norsarel.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norsarel.adapter.DraftBoxAdapter;
import com.norsarel.models.boxinfo;
import com.norsarel.sqlite.boxcache_op;

import java.util.ArrayList;

public class draftbox_shop  extends Activity{
	private Handler handler;
	/** 匹配总数 */
	private int totalCount = 20;
	private String result = null;
    private ListView listView;
    private LinearLayout ll_loading;
    private String userId;
    private RelativeLayout loadsuccess;
	private RelativeLayout loadfalse;
	private DraftBoxAdapter adapter;
	private Context context;
	private ArrayList<boxinfo> list;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draftbox_shop);
		init();
	}
	
	private void init(){
		context = this;
		listView = (ListView) findViewById(R.id.notice_list);
		ll_loading = (LinearLayout) findViewById(R.id.notice_loading);
		loadsuccess = (RelativeLayout)findViewById(R.id.rl_loadsuccess);
		loadfalse = (RelativeLayout)findViewById(R.id.rl_loadfalse);
		// A retry starts loading before it shows the spinner and the success panel. The handler
		// later settles which panel stays visible.
		loadfalse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loaddata();
				ll_loading.setVisibility(View.VISIBLE);
				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
			
		});		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The spinner goes away for both outcomes. Unknown what values change nothing
				// else.
				ll_loading.setVisibility(View.GONE);
				if(msg.what==1){
					loadsuccess.setVisibility(View.VISIBLE);
        			loadfalse.setVisibility(View.GONE);
					// A new adapter per result keeps the list in step with the latest read.
					adapter = new DraftBoxAdapter(context,list);
					listView.setAdapter(adapter);
				}else if(msg.what==2){
					loadsuccess.setVisibility(View.GONE);
        			loadfalse.setVisibility(View.VISIBLE);
				}
				super.handleMessage(msg);
			}
		};
		loaddata(); // once the handler that takes its result is there
	}
	
	public void loaddata(){
		listView.setVisibility(View.VISIBLE);
		loadfalse.setVisibility(View.GONE);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {				
					boxcache_op op = new boxcache_op(context);
					// The list field is shared with the handler. It is read on the main thread
					// only after the message below has been posted.
					list = op.cache_list("1");
					if(list!=null && list.size()> 0){
						Message message = Message.obtain();
						message.what = 1;
						handler.sendMessage(message);
					}else{
						Message message = Message.obtain();
						message.what = 2;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		});
		thread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The parent tab host is finished, so back leaves the draft box as a whole rather than
			// just this tab.
			getParent().finish();
			getParent().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			// Back is consumed. Any other key gets the default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads on return, so the list reflects drafts changed on other screens.
		loaddata();
	}
	
}
