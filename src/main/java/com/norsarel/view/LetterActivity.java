/*
 * Shows the current user's private messages in a list. loadData posts the stored user id from a
 * worker thread, parses the JSON reply into Letter objects in the shared list field, and messages
 * the main-thread handler with what 0 on success or 1 on failure. The handler switches between the
 * loading, success and failure panels and binds a LetterAdapter to the list. Each row shows either
 * reply and delete buttons or an entry to a shop map, depending on whether the message has an
 * address. A confirmed delete runs a GET request on another thread and reports back through the
 * same handler with what 3 or 5.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.models.Letter;
import com.norsarel.models.ShopInfo;
import com.norsarel.user.UserSendMessage;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.VersionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信
 * @Description 用于和其他用户私信(包括商家)
 * 
 */
public class LetterActivity extends BaseActivity {
	private LinearLayout ll_loading;
	private RelativeLayout loadfalse;
	private RelativeLayout loadsuccess;
	/**
	 * Set from the reply's count field; a value below 1 shows the empty tip and skips reading the
	 * result array.
	 */
	private int totalCount;
	/**
	 * Replaced by a fresh ArrayList on every load by the worker thread and then given to a new
	 * adapter, so the adapter and the delete path share this one instance.
	 */
	List<Letter> list;
	private ListView listView;
	private TextView empty;
	private LetterAdapter letterAdapter = null;
	private Handler handler;
	/**
	 * Raw reply text written by the worker thread and read by the handler for what 0, where two
	 * specific codes are still treated as a failed load.
	 */
	private String result;

	/**
	 * Activity context kept so the delete confirmation dialog can be built inside the adapter's
	 * listeners.
	 */
	Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.letter_list);
		ctx=this;
		listView = (ListView) findViewById(R.id.letter_list);
		empty = (TextView) findViewById(R.id.empty_tip);
		loadsuccess = (RelativeLayout) findViewById(R.id.rl_loadsuccess);
		loadfalse = (RelativeLayout) findViewById(R.id.rl_loadfalse);
		//如果加载数据失败，点击后重新加载
		loadfalse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The retry starts the request first, then shows the spinner and restores the
				// success panel so the new result can replace the failure view.
				loadData();
				ll_loading.setVisibility(View.VISIBLE);
				loadfalse.setVisibility(View.GONE);
				loadsuccess.setVisibility(View.VISIBLE);
			}
		});
		// Looked up after the retry listener is registered; that listener runs only on a click,
		// and by then this field is set.
		ll_loading = (LinearLayout) findViewById(R.id.letter_loading);
		
		// Created on the main thread, so every view change after a background request runs here.
		// what 0 means load done, 1 load failed, 3 delete succeeded with the removed Letter in
		// obj, and 5 delete failed; any other value only hides the spinner.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				ll_loading.setVisibility(View.GONE);
				// 处理加载数据成功后要做的动作
				if (msg.what == 0) {
					// A completed request still counts as failed when the reply equals either
					// code; otherwise a new adapter over the freshly parsed list replaces any
					// earlier one.
					if (!result.equals("-8") && !result.equals("-9")) {
						letterAdapter = new LetterAdapter(LetterActivity.this,list);
						listView.setAdapter(letterAdapter);
					}else {
						//加载数据失败
						loadsuccess.setVisibility(View.GONE);
						loadfalse.setVisibility(View.VISIBLE);
						basetoast("加载数据失败");
					}
				} 
			    //处理加载数据失败后要做的动作
				else if (msg.what == 1) {
					//加载数据失败
					loadsuccess.setVisibility(View.GONE);
					loadfalse.setVisibility(View.VISIBLE);
					basetoast("加载数据失败");
				}
				//删除私信成功
				else if (msg.what == 3) {
					basetoast("删除成功");
					// obj is the Letter captured when the delete button was bound, so the matching
					// entry is removed by object rather than by a position that may have shifted.
					list.remove(msg.obj);
					letterAdapter.notifyDataSetChanged();
				}
				//删除私信失败
				else if(msg.what == 5){
					basetoast("删除失败,请联系管理员");
				}
			}
		};
		// The first load starts only after the handler exists, because the worker thread posts to
		// it.
		loadData();
	}

	/**
	 * 在后台线程中加载当前用户收到的私信
	 */
	private void loadData() {
		// Any exception, including a JSONException rethrown by the inner catch or a
		// NumberFormatException from a non-numeric shopid, ends in a what 1 message, so a partly
		// built list is never bound by this call.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String touid = new SharedPreferencesUtils(LetterActivity.this,
						null).loadStringSharedPreference("userid");
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("touid", touid);

				try {
					String urlStr = "http://203.0.113.10/api/msg/message.php";
					result = httpclient.requestByPost(urlStr, maps, 8);
					list = new ArrayList<Letter>();
					try {
						JSONObject jsonObject = new JSONObject(result);
						totalCount = jsonObject.getInt("count");
						// A count below 1 leaves the list empty but still sends what 0, so an
						// adapter over the empty list is set as well as the tip being shown.
						if (totalCount < 1) {
							// 视图只能在主线程中修改
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									empty.setVisibility(View.VISIBLE);
								}
							});
							
						} else {
							JSONArray jsonArray = jsonObject
									.getJSONArray("result");

							// Every key read below must be present; getString throws JSONException
							// for a missing one and the whole load fails.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								Letter letter = new Letter();
								letter.setTitle(object.getString("title"));
								letter.setDescr(object.getString("descr"));
								letter.setAddtime(object.getString("addtime"));
								letter.setAddress(object.getString("address"));
								letter.setLat(object.getString("lat"));
								letter.setLng(object.getString("lng"));
								letter.setShopname(object
										.getString("shopname"));
								letter.setMainpic(object.getString("mainpic"));
								letter.setFmobile(object.getString("fmobile"));
								letter.setNick(object.getString("nick"));
								letter.setFromuid(object.getString("fromuid"));
								letter.setLetterId(object.getString("id"));
								
								String sid = object.getString("shopid");
								// shopid is parsed only when it is non-empty; otherwise the Letter
								// keeps its default shop id.
								if (!StringUtil.isNullOrEmpty(sid)) {
									letter.setShopid(Integer.parseInt(object
											.getString("shopid")));
								}
								list.add(letter);

							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						throw e;
					}

					Message message = Message.obtain();
					message.what = 0;
					handler.sendMessage(message);
				} catch (Exception e) {
					Message message = Message.obtain();
					message.what = 1;
					message.obj = e.getMessage();
					handler.sendMessage(message);
				}
			}
		});

		thread.start();

	}


	/**
	 * Keeps the list it is given by reference, so notifyDataSetChanged after list.remove in the
	 * handler refreshes the rows.
	 */
	class LetterAdapter extends BaseAdapter {
		private Context context; // 运行上下文
		private List<Letter> letters; // 信息集合

		public LetterAdapter(Context conttext, List<Letter> liebiao) {
			this.context = conttext;
			this.letters = liebiao;
		}

		@Override
		public int getCount() {
			// 返回私信列表的大小
			return letters.size();
		}

		@Override
		public Object getItem(int position) {
			// 返回指定列表项
			return letters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Row views are inflated once and their children cached in a ViewHolder tag; recycled
			// rows reuse them, so every visibility and listener below is set again for each
			// position.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.letter_item, null);
				holder = new ViewHolder();
				holder.letter_item = (LinearLayout) convertView
						.findViewById(R.id.letter_item);

				holder.sender = (TextView) convertView
						.findViewById(R.id.letter_sender);
				holder.descr = (TextView) convertView
						.findViewById(R.id.letter_descr);
				holder.time = (TextView) convertView
						.findViewById(R.id.letter_time);
				holder.enter = (TextView) convertView
						.findViewById(R.id.detail_enter);
				holder.reply = (Button) convertView
						.findViewById(R.id.reply);
				holder.delete = (Button)convertView.findViewById(R.id.delete);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置item的背景交替为白色与浅灰色
			if (position % 2 == 0) {
				// For example, positions 0 and 2 are white and position 1 is grey.
				holder.letter_item.setBackgroundColor(Color.WHITE);
			} else {
				holder.letter_item.setBackgroundColor(Color
						.parseColor("#F1F1F1"));
			}
			// Rows with no address get delete and reply buttons and hide the map entry; rows with
			// an address show only the map entry.
			if(StringUtil.isNullOrEmpty(letters.get(position).getAddress())){
				holder.enter.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);
				// Captured now so that the request and the handler act on this Letter even if
				// positions change before the user confirms.
				final Letter target = letters.get(position);
				
				holder.delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog = new VersionDialog(ctx, R.style.commondialog, "提示", "是否删除选中私信？",
								new VersionDialog.CommonDialogListener() {

									@Override
									public void onClick(View v) {
										// Only the confirm button starts the delete request; any
										// other button falls through to dismissing the dialog.
										switch (v.getId()) {
										case R.id.dialog_ok:
											Thread thread = new Thread (new Runnable() {
												@Override
												public void run() {
													String url = "http://203.0.113.10/api/msg/message_clear.php?eventid="+target.getLetterId();
													try {
														String returnStr = httpclient
																.requestByGet(
																		url,
																		8);
														JSONObject returnObj = new JSONObject(
																returnStr);
														Message message = new Message();
														// Success needs the state value to equal the string
														// "true"; a JSON boolean true fails this equals
														// check and is reported as what 5.
														if ("true".equals(returnObj
																.get("state"))) {
															message.what = 3;
															message.obj = target;
														} else {
															message.what =5;
														}
														handler.sendMessage(message);
													} catch (Exception e) {
														// Network and parse errors also send what 5, so the
														// user sees the same failure toast.
														Message message = new Message();
														message.what =5;
														message.obj = e.getMessage();
														handler.sendMessage(message);
													}
												}
											});
											thread.start();
											break;
										}
										dialog.dismiss();
									}
								});
						dialog.setCancelable(false);
						dialog.show();
					}
				});
				
				holder.reply.setVisibility(View.VISIBLE);
				holder.reply.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(LetterActivity.this,UserSendMessage.class);
						// The reply screen is addressed to the message's sender id; an empty
						// nickname is replaced by the anonymous-friend label before it is passed
						// on.
						intent.putExtra("touid",letters.get(position).getFromuid());
						System.out.println("touid--->"+letters.get(position).getFromuid());
						String nick = letters.get(position).getNick();
						if(StringUtil.isNullOrEmpty(nick)){
							nick = "匿名好友";
						}
						intent.putExtra("nick", nick);
						startActivity(intent);
						// The transition is applied through getParent(), so this activity relies
						// on having a parent activity.
						getParent().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				});
			}else{
				holder.enter.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
				holder.reply.setVisibility(View.GONE);
			}
			// The sender shows the nickname if present. Otherwise an 11-character mobile is masked
			// in the middle, e.g. 12345678901 becomes 123****8901. A mobile of any other length,
			// or an empty one, shows the anonymous label.
			String mobile = letters.get(position).getFmobile();
			String nickname = letters.get(position).getNick();
			if(StringUtil.isNullOrEmpty(nickname)){
				if(!StringUtil.isNullOrEmpty(mobile)){
					if (mobile.length() == 11) {
						mobile = mobile.substring(0, 3) + "****"
								+ mobile.substring(7, 11);
					}else{
						mobile = "匿名好友";
					}
					holder.sender.setText(mobile);
				}else{
					holder.sender.setText("匿名好友");
				}
			}else{
				holder.sender.setText(nickname);
			}
			
			holder.descr.setText(letters.get(position).getDescr());
			holder.time.setText(letters.get(position).getAddtime());
			// This listener is set on every row, even where the entry is hidden. It copies the
			// Letter's address, picture, coordinates and shop fields into a ShopInfo for the map
			// screen.
			holder.enter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ShopInfo shopInfo = new ShopInfo();
					shopInfo.setAddress(letters.get(position).getAddress());
					shopInfo.setMainpic(letters.get(position).getMainpic());
					shopInfo.setLatitude(letters.get(position).getLat());
					shopInfo.setLongitude(letters.get(position).getLng());
					shopInfo.setShopname(letters.get(position).getShopname());
					shopInfo.setShopid(letters.get(position).getShopid());
					Intent intent = new Intent(context, shopinfo_map.class);
					intent.putExtra("shopInfo", shopInfo);
					intent.putExtra("isFinish", "false"); //不结束当前页面
					context.startActivity(intent);
					// 添加指定Activity的动画效果
					getParent().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			});
			
			return convertView;
		}

		/**
		 * Caches a row's child views so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			LinearLayout letter_item;
			TextView sender;
			TextView descr;
			TextView time;
			TextView enter;
			Button reply;
			Button delete;
		}
	}
	/**
	 * 监听后退键
	 * 点击后退键结束上级页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also finishes the parent activity, and the event still goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getParent().finish();
			getParent().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
