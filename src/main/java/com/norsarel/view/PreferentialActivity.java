/*
 * Shows the signed-in user's coupons as a list that is loaded from a server on a background
 * thread. loadData posts the user id to the coupon endpoint, stores the raw response in result and
 * signals the main-thread handler. The handler hides the spinner, then either shows the retry
 * panel or parses the JSON into Notice rows for PreferentialAdapter. Tapping an unused coupon
 * opens the shop screen and closes this one, while tapping a used one shows a dialog saying who
 * used it, when and where. The list reloads whenever the activity restarts.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.adapter.PreferentialAdapter;
import com.norsarel.models.Notice;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.httpclient;
import com.norsarel.widget.PreferentialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferentialActivity extends BaseActivity {

	/**
	 * Overwritten with the response's count field on every parse that gets that far; the code only
	 * checks whether it is at least 1.
	 */
	private int totalCount = 20;// 后台返回条数
	private Handler handler;
	/**
	 * Raw response body, written on the worker thread before the message is posted and read only
	 * in handleMessage on the main thread.
	 */
	private String result = null;
	private TextView title, empty;
	private ImageButton goback;
	private Context context;
	private ListView listView;
	private PreferentialAdapter preferentialAdapter;
	/**
	 * Rebuilt from scratch on each parsed response; the item click listener indexes into it by
	 * position, so it must stay the same list the adapter was given.
	 */
	private List<Notice> list;
	private Notice notice;
	private PreferentialDialog pd;// 弹出框
	private String userId;
	private LinearLayout ll_loading;// 加载进度
	private RelativeLayout loadsuccess, loadfalse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential_list);
		context = this;
		SharedPreferencesUtils sp = new SharedPreferencesUtils(context, null);
		// The stored user id is sent as the id parameter of every request.
		userId = sp.loadStringSharedPreference("userid");

		listView = (ListView) findViewById(R.id.preferential_list);

		title = (TextView) findViewById(R.id.title_name);
		title.setVisibility(View.VISIBLE);
		title.setText("优惠券");

		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		empty = (TextView) findViewById(R.id.empty_tip);
		ll_loading = (LinearLayout) findViewById(R.id.preferential_loading);
		loadsuccess = (RelativeLayout) findViewById(R.id.rl_loadsuccess);
		loadfalse = (RelativeLayout) findViewById(R.id.rl_loadfalse);
		
		loadfalse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry starts a new request, then shows the spinner and the normal content panel
				// until the handler decides the outcome.
				loadData();
				ll_loading.setVisibility(View.VISIBLE);
				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// isused values other than 0 and 1 make a tap do nothing.
				String isUsed = list.get(position).getIsUsed();
				if (isUsed.equals("0")) {// 点击没有使用
					 Intent i = new Intent(context,shopinfo_yh.class);
					 i.putExtra("from", "coupon");
					 i.putExtra("ownerid",list.get(position).getOwnerId());
					 i.putExtra("sid",list.get(position).getShopId()+"");
					 startActivity(i);
					finish();
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (isUsed.equals("1")) {// 使用过的优惠券
					// Each server-supplied value is HTML-escaped before insertion, so characters
					// such as < or & in a phone, time or shop name appear as text instead of
					// changing the markup.
					String content = "<html><body>手机用户<font color=\"#FF0000\">"
							+ TextUtils.htmlEncode(list.get(position).getPhone())
							+"</font></span>，于<font color=\"#FF0000\">" 
							+ TextUtils.htmlEncode(list.get(position).getUseTime())
							+ "</font>，在<font color=\"#FF0000\">"
							+ TextUtils.htmlEncode(list.get(position).getShopName())
							+ "</font>使用了该优惠券</body></html>";
					pd = new PreferentialDialog(PreferentialActivity.this, R.style.commondialog,
							"使用详情", content, new PreferentialDialog.CommonDialogListener() {
								@Override
								public void onClick(View view) {
									pd.dismiss();
								}
							});
					pd.show();

				}
			}
		});

		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and may
		// touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				ll_loading.setVisibility(View.GONE);
				if (msg.what == 0) {
					// Either of these two response strings counts as a failed load; any other text
					// is parsed as JSON.
					if (result.equals("-8") || result.equals("-9")) {
						// 加载数据失败
						loadsuccess.setVisibility(View.GONE);
						loadfalse.setVisibility(View.VISIBLE);
						basetoast("加载数据失败");
					} else {
						// 成功加载
						// 解析数据
						list = new ArrayList<Notice>();
						try {
							JSONObject jo = new JSONObject(result);
							totalCount = jo.getInt("count");
							// With count 0 the empty tip is shown and the adapter is left as it
							// was; with count 3, the three objects in the result array become
							// three rows.
							if (totalCount >= 1) {
								JSONArray ja = jo.getJSONArray("result");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject o = ja.getJSONObject(i);
									if (o != null) {
										notice = new Notice();
										notice.setTitle(o.getString("title"));
										notice.setDescr(o.getString("descr"));
										notice.setShopId(o.getString("shopid"));
										notice.setPhone(o.getString("mobile"));
										notice.setUseTime(o.getString("usetime"));
										notice.setShopName(o
												.getString("shopname"));
										notice.setOwnerId(o
												.getString("ownerid"));
										notice.setIsUsed(o.getString("isused"));
										notice.setNoticeId(o.getString("id"));
										list.add(notice);
									}
								}
								preferentialAdapter = new PreferentialAdapter(
										PreferentialActivity.this, list);
								listView.setAdapter(preferentialAdapter);
							} else {
								empty.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							// A malformed body or a missing field aborts the whole parse and shows
							// the parser's message, so rows parsed before the error are not shown.
							basetoast(e.getMessage());
						}
					}
				}
			}
		};
		loadData();
	}

	/**
	 * 加载数据
	 */
	public void loadData() {
		Thread noticeLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> HttpParams = new HashMap<String, String>();
					HttpParams.put("id", userId);
					HttpParams.put("isyh", "1");
					String url = "http://203.0.113.10/api/msg/public.php";// 接口地址

					// Blocking POST on the worker thread with third argument 8; if anything here
					// throws, the exception is only logged and the handler is not called for this
					// attempt.
					result = httpclient.requestByPost(url, HttpParams, 8);// 调用post方法
					Message msg = Message.obtain();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		noticeLoadThread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here so that leaving uses the same slide-right animation as the back
		// button in the title bar.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this screen refreshes the list, so it reflects any change made while
		// another screen was in front.
		loadData();
	}
}
