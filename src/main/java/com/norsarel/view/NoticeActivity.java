/*
 * Loads the current user's notices on a worker thread and hands the raw response to a main-thread
 * Handler through message 0. The handler parses it into Notice objects for the list, or shows a
 * retry panel. The user id comes from shared preferences. Data is fetched at creation, again on
 * each onRestart, and when the failure panel is tapped. The activity is hosted inside a parent
 * activity, which the back key closes.
 */
package com.norsarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.adapter.NoticeAdapter;
import com.norsarel.models.Notice;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity {
	private ListView listView;
	private NoticeAdapter noticeAdapter;
	/**
	 * Replaced by the response's "count" on each successful parse; the initial 20 is only a
	 * placeholder until then.
	 */
	private int totalCount = 20;
	private Context context;
	private TextView empty;
	private String userId;
	private List<Notice> list;
	/**
	 * Written by the worker thread and read by the handler after the message arrives, so the
	 * message acts as the hand-off between them.
	 */
	private String result = null;
	private Handler handler;
	private LinearLayout ll_loading;
	private RelativeLayout loadfalse, loadsuccess;

	/**
	 * Static, so the value read from the latest launch intent is shared by every instance.
	 */
	public static int ists = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list);
		
		context = this;
		userId = new SharedPreferencesUtils(context, null)
				.loadStringSharedPreference("userid");
		listView = (ListView) findViewById(R.id.notice_list);
		empty = (TextView) findViewById(R.id.empty_tip);
		ll_loading = (LinearLayout) findViewById(R.id.notice_loading);
		loadsuccess = (RelativeLayout) findViewById(R.id.rl_loadsuccess);
		loadfalse = (RelativeLayout) findViewById(R.id.rl_loadfalse);
		// Tapping the failure panel retries the load and switches back to the loading view until
		// the handler reports again.
		loadfalse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
				ll_loading.setVisibility(View.VISIBLE);
				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
		});
		try{
			// getIntExtra returns 0 when the extra is absent.
			ists = getIntent().getIntExtra("ists", 0);
		}catch(Exception e){
			ists = 0;
		}

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The spinner is hidden before branching, so it disappears on both failure and
				// success.
				ll_loading.setVisibility(View.GONE);
				switch (msg.what) {
				case 0:

					// A body of exactly "-8" or "-9" is treated as a load failure and shows the
					// retry panel instead of parsing.
					if (result.equals("-8") || result.equals("-9")) {
						loadsuccess.setVisibility(View.GONE);
						loadfalse.setVisibility(View.VISIBLE);
						ToastUtil.toastShort(context, "加载数据失败");
					}else{
						loadfalse.setVisibility(View.GONE);
						loadsuccess.setVisibility(View.VISIBLE);
						list = new ArrayList<Notice>();
						try {
							Notice notice;
							JSONObject jsonObject = new JSONObject(result);
							totalCount = jsonObject.getInt("count");
							// A count below 1 shows the empty tip and clears the list, whatever
							// the "result" array holds.
							if (totalCount >= 1) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("result");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									if (object != null) {
										notice = new Notice();
										// These fields are read with getString, which throws
										// JSONException if a key is missing; that aborts the whole
										// parse, so nothing is shown.
										notice.setTitle(object
												.getString("title"));
										notice.setDescr(object
												.getString("descr"));
										 notice.setFuid(object
												 .getString("friendid"));
										notice.setEventtype(object
												.getString("eventtype"));
										notice.setFrimobile(object
												.getString("frimobile"));
										notice.setIsRead(object
												.getString("isread"));
										notice.setAddtime(object
												.getString("addtime"));
										notice.setNoticeId(object
												.getString("id"));
										
										// Optional keys fall back to "" when absent or null,
										// except isdialog, which defaults to "0".
										notice.setMsgtype(object.isNull("msgtype")?"":object
												.getString("msgtype"));
										notice.setTag(object.isNull("tag")?"":object
												.getString("tag"));
										notice.setIsdialog(object.isNull("isdialog")?"0":object
												.getString("isdialog"));
										notice.setDialogstr(object.isNull("dialogstr")?"":object
												.getString("dialogstr"));
										notice.setTag_id(object.isNull("tag_id")?"":object
												.getString("tag_id"));
										notice.setTag_shopid(object.isNull("tag_shopid")?"":object
												.getString("tag_shopid"));
										notice.setTag_title(object.isNull("tag_title")?"":object
												.getString("tag_title"));
										notice.setTag_url(object.isNull("tag_url")?"":object
												.getString("tag_url"));
										notice.setShopId(object.isNull("shopid")?"":object
												.getString("shopid"));
										notice.setCpid(object.isNull("cpid")?"":object
												.getString("cpid"));
										notice.setOwnerId(object.isNull("ownerId")?"":object
												.getString("ownerId"));
										list.add(notice);
									}
								}

								noticeAdapter = new NoticeAdapter(
										NoticeActivity.this, list);
								listView.setAdapter(noticeAdapter);
								empty.setVisibility(View.GONE);

								// 设置底部加载时不可见
								IHideHandle ihh = (IHideHandle) getParent();
								ihh.hideTip();
							} else {
								listView.setAdapter(null);
								empty.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							// On malformed JSON only the exception message is toasted; the panels
							// stay in the loaded state.
							ToastUtil.toastShort(context, e.getMessage());
						}
					}

					break;
				default:
					break;
				}
			}
		};
		loadData();
	}

	public void loadData() {

		// The request runs off the main thread; the handler created in onCreate moves the result
		// back to the UI thread.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> maps = new HashMap<String, String>();
					// Posts the user id together with the fixed "isyh" value "2".
					maps.put("id", userId);
					maps.put("isyh", "2");
					result = httpclient.requestByPost(
							"http://203.0.113.10/api/msg/public.php", maps, 8);
					Message msg = Message.obtain();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		th.start();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Closes the hosting parent rather than just this activity, using the parent's
			// slide-out animation.
			getParent().finish();
			getParent().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			
			// When opened with ists=1, leaving also launches the first screen.
			if (ists == 1) {
				Intent intent = new Intent(getParent(), first.class);
				startActivity(intent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Refreshes the list whenever the activity comes back from being stopped.
	 */
	protected void onRestart() {
		super.onRestart();
		loadData();
	}

}
