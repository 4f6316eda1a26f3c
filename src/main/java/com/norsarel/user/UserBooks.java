/*
 * Shows the signed-in user's friends merged with phone contacts, lets the user search them, and
 * lets the user message, text or open any of them. When the activity is opened with a non-zero
 * "fromMap" extra, the user can also tick friends and send them a shop invitation. onCreate sets
 * up the views and calls getBooks, which starts two POST requests whose callbacks append to
 * list_books. The second callback signals myHandler, which attaches the adapter after a one-second
 * delay and closes the progress dialog. The search watcher, the row checkboxes and the invitation
 * listener share touids and the checked flags of list_books entries, so a new search clears every
 * selection.
 */
package com.norsarel.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.Alpha;
import com.norsarel.util.ContactInfo;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.PhoneData;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.norsarel.view.shopinfo_map;
import com.norsarel.widget.UserMessageDialog;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户通讯录列表展示页面
 */
public class UserBooks extends BaseActivity {
	/**
	 * Read once in onCreate from the intent. Any non-zero value turns on the row checkboxes and
	 * the invitation bar, and skips reading device contacts.
	 */
	private int fromMap = 0;// 非0表示从约饭进入
	/**
	 * Fuids of the ticked rows, each followed by "|", e.g. "12|34|". It is rebuilt from scratch on
	 * every checkbox click and reset to empty by each search.
	 */
	private String touids = "";
	private ContactAdapter mAdapter;
	private String userid;
	ListView mListView;
	HttpRequestUtil hru;
	ProgressDialog progressDialog;
	SharedPreferencesUtils sharedu;
	/**
	 * Master list shared by both request callbacks and the search filter. It is final, so
	 * mAdapter, created in onCreate, keeps the same instance that the callbacks later fill.
	 */
	private final List<PhoneData> list_books = new ArrayList<PhoneData>();
	private EditText edit;
	UserMessageDialog messageDialog;
	ShopInfo shop;
	TextWatcher watcher = new TextWatcher() {
		// Filters on every text change: a row matches when its sort key or name, upper-cased,
		// contains the upper-cased query, so an empty query keeps every row. Checked flags are
		// cleared on all of list_books, not only on matches, and the count label is reset to 0, so
		// the new adapter's boxes agree with the emptied touids.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String search_key = s.toString().toUpperCase();
			List<PhoneData> list_PhoneData_search = new ArrayList<PhoneData>();
			for (PhoneData sdata : list_books) {
				if (sdata.getSort_Key().toUpperCase().contains(search_key)
						|| StringUtil.getString(sdata.getName()).toUpperCase().contains(search_key)) {
					list_PhoneData_search.add(sdata);
				}
				sdata.SetChecked(false);
			}
			touids = "";
			ContactAdapter myCustomAdapater = new ContactAdapter(
					list_PhoneData_search);
			mListView.setAdapter(myCustomAdapater);
			((TextView) findViewById(R.id.dateSummary)).setText("约饭(0"+")");
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Created while the activity is constructed, so it delivers messages on that thread. Only the
	 * contact-check callbacks send what == 1, and other values are ignored.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Waits 1000 ms, then attaches mAdapter and dismisses the dialog opened by
				// getBooks.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mListView.setAdapter(mAdapter);
						progressDialog.dismiss();
					}
				}, 1000);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * JSON array of device phone numbers. It stays empty when fromMap is non-zero, and the batch
	 * check then sends it unchanged.
	 */
	private String phoneJson = "";
	/**
	 * Device contacts. It stays an empty list when fromMap is non-zero, so the contact-check
	 * callbacks add nothing to list_books.
	 */
	private List<PhoneData> contacts = new ArrayList<PhoneData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userbooks);
		sharedu = new SharedPreferencesUtils(this, null);
		userid = sharedu.loadStringSharedPreference("userid");
		title_init();
		fromMap = getIntent().getIntExtra("fromMap", 0);
		RelativeLayout.LayoutParams layoutp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutp.setMargins(0, 0, 0, 0);
		// In the invitation flow the list layout keeps a 36-pixel bottom margin while the
		// invitation bar is visible.
		if (fromMap != 0) {// 判断从哪里进入
			layoutp.setMargins(0, 0, 0, 36);
			((LinearLayout) findViewById(R.id.btn_yuefan))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.dateSummary)).setText("约饭(0" + ")");

		} else {
			((LinearLayout) findViewById(R.id.btn_yuefan))
					.setVisibility(View.GONE);
		}
		((LinearLayout) findViewById(R.id.userbooks_listlinearlayout))
				.setLayoutParams(layoutp);
		// Shop that the invitation describes; read by sendData_listener when the user confirms.
		shop = (ShopInfo) this.getIntent().getSerializableExtra("shopInfo");
		edit = (EditText) this.findViewById(R.id.ubook_search);
		edit.addTextChangedListener(watcher);
		((TextView) findViewById(R.id.dateSummary))
				.setOnClickListener(new sendData_listener());
		mListView = (ListView) findViewById(R.id.user_books_listview);
		mListView.setVisibility(View.VISIBLE);

		// Built over the still-empty list_books and attached to the ListView only by myHandler
		// once loading ends.
		mAdapter = new ContactAdapter(list_books);
		getBooks();
	}

	/**
	 * Wires the three title-bar buttons: add friend opens userlist, back finishes with a
	 * right-slide animation, and the 约饭 button opens shopinfo_map.
	 */
	void title_init() {
		ImageButton user_newfriend = (ImageButton) findViewById(R.id.btn_u_newfriend);// 顶部右边的添加朋友按钮
		user_newfriend.setVisibility(View.VISIBLE);
		user_newfriend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserBooks.this, userlist.class);
				UserBooks.this.startActivity(intent);
				UserBooks.this.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});
		ImageButton back = (ImageButton) findViewById(R.id.goback);// 顶部的返回按钮
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UserBooks.this.finish();
				UserBooks.this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		ImageButton user_date = (ImageButton) findViewById(R.id.btn_u_date);// 顶部右边的约饭按钮
		user_date.setVisibility(View.VISIBLE);
		user_date.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserBooks.this, shopinfo_map.class);
				UserBooks.this.startActivity(intent);
				UserBooks.this.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		((TextView) findViewById(R.id.title_name)).setText("我的好友");
	}

	/**
	 * Starts both requests without waiting for either. Each runs through its own HttpRequestUtil,
	 * and hru ends up holding the second one. The progress dialog stays up until myHandler
	 * dismisses it.
	 */
	public void getBooks() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载通讯录..");
		progressDialog.show();
		// 获取饭友列表数据;
		String url = "http://203.0.113.10/api/friend/friend_get.php";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", sharedu.loadStringSharedPreference("userid"));
		hru = new HttpRequestUtil(url, param, "POST",
				new HttpRequestUtil.HttpRequestInterface() {
					public void requestSuccess(String result) {
						try {
							JSONObject o_json = new JSONObject(result);
							JSONArray json = o_json.getJSONArray("result");
							// Each friend object must carry "username", "mobile", "fuid" and
							// "avatarlarge". A missing key throws JSONException, which ends the
							// loop, and friends already parsed stay in list_books.
							for (int i = 0; i < json.length(); i++) {
								JSONObject s = json.getJSONObject(i);
								// return_nick supplies the display name. The literal "client" is
								// the source value that getView shows with message and profile
								// buttons.
								PhoneData p = new PhoneData(
										return_nick(s.getString("username"),
												s.getString("mobile")), false,
										"@", "client", s.getString("fuid"),
										s.getString("mobile"), "0",
										s.getString("avatarlarge"));
								list_books.add(p);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Only logs: list_books gets no friends, but loading still ends through the
					// contact check.
					public void requestFail() {
						Log.e("debug", "获取好友列表数据错误");

					}
				});
		hru.execute("");

		// Device contacts are read only on the plain friends screen. Their numbers are serialized
		// by Gson into one JSON array string; for example, two contacts give a two-element array
		// of strings.
		if (fromMap == 0) {
			ContactInfo contactInfo = new ContactInfo(this);
			contacts = contactInfo.GetContactList(false);
			List<String> phones = new ArrayList<String>();
			for (PhoneData p : contacts) {
				phones.add(p.getPhoneNumber());
			}
			phoneJson = new GsonBuilder().create().toJson(phones);
		}

		// 判断通讯录用户是否有注册:
		String urlp = "http://203.0.113.10/api/user/user_batcheck.php";
		HashMap<String, String> paramp = new HashMap<String, String>();
		paramp.put("mobile", phoneJson);
		hru = new HttpRequestUtil(urlp, paramp, "POST",
				new HttpRequestUtil.HttpRequestInterface() {
					public void requestSuccess(String result) {
						try {
							JSONObject o = new JSONObject(result);
							// Members are applied only when the reply has no "error" key and
							// "state" is the string "true". Each returned member is compared with
							// every contact by exact phone string, so two contacts sharing a
							// number are both marked. A match gets the member's userid as fuid and
							// isReg "1".
							if (!o.has("error")) {
								if (o.getString("state").equals("true")) {
									JSONArray oarray = o
											.getJSONArray("member");
									for (int i = 0; i < oarray.length(); i++) {
										JSONObject obj = oarray.getJSONObject(i);
										for (PhoneData d : contacts) {
											if (d.getPhoneNumber().equals(obj.getString("mobile"))) {
												d.setFuid(obj.getString("userid"));
												d.setIsReg("1");
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Contacts are appended even after a JSON error, so an unreadable reply
						// still lists them, with only the members matched before the error marked.
						list_books.addAll(contacts);
						Message msg = new Message();
						msg.what = 1;
						myHandler.sendMessage(msg);
					}

					// On failure, contacts are added unmarked and loading still ends.
					public void requestFail() {
						list_books.addAll(contacts);
						myHandler.sendEmptyMessage(1);
					}
				});
		hru.execute("");
	}

	class sendData_listener implements OnClickListener {
		public void onClick(View v) {
			// An empty touids means no row is ticked, so nothing is sent.
			if (touids.length() < 1) {
				ToastUtil.toastShort(UserBooks.this, "亲,请勾选朋友后再确定约饭~");
			} else {
				String messages = "  我在#乐享美味美食手机客户端#发现了一个不错的地方【"
						+ shop.getAddress() + "。点击打开地图】";
				messageDialog = new UserMessageDialog(UserBooks.this,
						R.style.commondialog, "我们约饭吧", new OnClickListener() {
							public void onClick(View v) {
								messageDialog.dismiss();// 关闭对话框
							}
						}, new OnClickListener() {
							public void onClick(View v) {
								// 发送商家信息给选中的好友
								String url = "http://203.0.113.10/api/msg/message_send.php";
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("fromuid", userid);
								param.put("title", "我们约饭吧.");
								param.put("content", "地址:" + shop.getAddress());
								param.put("mainpic", shop.getMainpic());
								param.put("address", shop.getAddress());
								param.put("lat", shop.getLatitude());
								param.put("lng", shop.getLongitude());
								param.put("shopid", shop.getShopid() + "");
								param.put("shopname", shop.getShopname());
								// Drops the trailing "|", so "12|34|" becomes "12|34".
								param.put("touid", touids.substring(0,
										touids.length() - 1));
								hru = new HttpRequestUtil(url, param, "POST",
										new HttpRequestUtil.HttpRequestInterface() {
											public void requestSuccess(
													String result) {
												messageDialog.dismiss();// 关闭对话框
												// The reply is read as a flat string map. The
												// presence of "error_code" means failure, and the
												// "error" entry supplies the text shown to the user.
												HashMap<String, String> s = new GsonBuilder()
														.create()
														.fromJson(
																result,
																new TypeToken<HashMap<String, String>>() {
																}.getType());
												if (s.containsKey("error_code"))
													ToastUtil
															.toastShort(
																	UserBooks.this,
																	"发送失败:"
																			+ s.get("error"));
												else
													ToastUtil.toastShort(UserBooks.this, "发送成功");
											}

											public void requestFail() {
												messageDialog.dismiss();
												Log.e("userbooks_debug",
														"发送约饭信息");
												ToastUtil.toastShort(UserBooks.this, "发送失败");
											}
										});
								hru.execute("");
							}
						}, 1, messages);
				messageDialog.show();
			}
		}

	}

	/**
	 * Binds PhoneData rows to userbooks_item views. One instance serves the full list and a new
	 * one is built for each search result.
	 */
	private class ContactAdapter extends BaseAdapter {
		private List<PhoneData> list_ShowData = new ArrayList<PhoneData>();
		private LayoutInflater mInflater;
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;

		public ContactAdapter(List<PhoneData> list) {
			// Keeps the caller's list by reference, so entries added to list_books after
			// construction are shown. alphaIndexer and sections are computed only from the list's
			// contents at this moment.
			this.list_ShowData = list;
			mInflater = LayoutInflater.from(UserBooks.this);
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list_ShowData.size()];
			for (int i = 0; i < list_ShowData.size(); i++) {
				String name = Alpha.getAlpha(list_ShowData.get(i).getSort_Key());
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}

		public int getCount() {
			return list_ShowData.size();
		}

		public Object getItem(int position) {
			return list_ShowData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Inflates and looks up the child views only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.userbooks_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.u_name);
				holder.sort_key = (TextView) convertView
						.findViewById(R.id.alpha);
				holder.checked = (CheckBox) convertView
						.findViewById(R.id.ubook_checked);
				holder.ufrom = (TextView) convertView.findViewById(R.id.u_from);
				holder.usend = (Button) convertView
						.findViewById(R.id.u_sendmessage);
				holder.ugoto = (Button) convertView
						.findViewById(R.id.u_gotoinfo);
				holder.usms = (Button) convertView.findViewById(R.id.u_sendsms);
				holder.face = (ImageView) convertView.findViewById(R.id.u_booksface);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// In invitation mode the box mirrors the model flag. A click stores the new state,
			// then recounts ticked rows and rebuilds touids by scanning this adapter's list. For
			// example, ticking fuids 12 and then 34 gives "约饭(2)" and "12|34|".
			if (fromMap != 0) {
				holder.checked.setChecked(list_ShowData.get(position)
						.getChecked());
				holder.checked.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						list_ShowData.get(position).SetChecked(
								((CheckBox) v).isChecked());
						int selectedCount = 0;
						touids = "";
						for (PhoneData single : list_ShowData) {
							if (single.getChecked()) {
								selectedCount++;
								touids+=single.getFuid()+"|";
							}
						}
						TextView t = (TextView) findViewById(R.id.dateSummary);
						t.setText("约饭(" + selectedCount + ")");
					}
				});
			} else {
				holder.checked.setVisibility(View.GONE);
			}
			
			// A new ImageFetcher is made for each bound row, showing the user_face drawable until
			// the avatar loads.
			ImageFetcher ifetcher = new ImageFetcher(UserBooks.this, 20);
			ifetcher.setLoadingImage(R.drawable.user_face);
			ifetcher.loadImage(list_ShowData.get(position).getImagesrc(), holder.face);

			holder.name.setText(list_ShowData.get(position).getName());
			// App friends get message and profile buttons. Contacts get the SMS button unless the
			// batch check set isReg to "1", in which case they get the same buttons as friends.
			if ("client".equals(list_ShowData.get(position).getFrom())) {
				holder.ufrom.setText("来自乐享美味");
				holder.usend.setVisibility(View.VISIBLE);
				holder.ugoto.setVisibility(View.VISIBLE);
				holder.usms.setVisibility(View.GONE);
			} else {
				holder.ufrom.setText("来自通讯录");
				holder.usend.setVisibility(View.GONE);
				holder.ugoto.setVisibility(View.GONE);
				holder.usms.setVisibility(View.VISIBLE);
             if(list_ShowData.get(position).getIsReg().equals("1")){
            	 holder.usend.setVisibility(View.VISIBLE);
 				holder.ugoto.setVisibility(View.VISIBLE);
 				holder.usms.setVisibility(View.GONE);
             }	
			}

			// Listeners are set again on every bind because a recycled view still holds the
			// previous row's listeners.
			holder.ugoto.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(UserBooks.this, UserInfo.class);
					intent.putExtra("uid", list_ShowData.get(position)
							.getFuid());
					UserBooks.this.startActivity(intent);
					UserBooks.this.overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});

			holder.usms.setOnClickListener(new UserSMS_listener(list_ShowData
					.get(position).getPhoneNumber()));
			holder.usend.setOnClickListener(new UserMessageSend_Listener(
					list_ShowData.get(position).getFuid(), list_ShowData.get(
							position).getName()));

			// A letter header shows only when this row's Alpha.getAlpha result differs from the
			// previous row's. Row 0 is compared with a single space. For example, results
			// "A","A","B" show headers on rows 0 and 2.
			String currentStr = Alpha.getAlpha(list_ShowData.get(position)
					.getSort_Key());
			String previewStr;
			if ((position - 1) >= 0) {
				previewStr = Alpha.getAlpha(list_ShowData.get(position - 1)
						.getSort_Key());
			} else {
				previewStr = " ";
			}
			if (!previewStr.equals(currentStr)) {
				holder.sort_key.setVisibility(View.VISIBLE);
				holder.sort_key.setText(currentStr);
			} else {
				holder.sort_key.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			public TextView name;
			public TextView sort_key;
			public CheckBox checked;
			public TextView ufrom;
			public Button usend;
			public Button ugoto;
			public Button usms;
			public ImageView face;
		}
	}

	/**
	 * Opens UserSendMessage for one user, passing its fuid as "touid" and its display name as
	 * "nick".
	 */
	class UserMessageSend_Listener implements OnClickListener {
		String sendtouid = "";
		String touidnick = "";

		public UserMessageSend_Listener(String tuid, String nick) {
			sendtouid = tuid;
			touidnick = nick;
		}

		public void onClick(View v) {
			Intent intent = new Intent(UserBooks.this, UserSendMessage.class);
			intent.putExtra("touid", sendtouid);
			intent.putExtra("nick", touidnick);
			UserBooks.this.startActivity(intent);
		}
	}

	/**
	 * Opens the SMS app addressed to the contact with an invitation text already filled in.
	 * Nothing is sent until the user sends it there.
	 */
	class UserSMS_listener implements OnClickListener {
		String mobilenumb = "";

		public UserSMS_listener(String mobile) {
			mobilenumb = mobile;
		}

		public void onClick(View v) {
			String smsmessage = "我在#乐享美味美食手机客户端#发现很多美食资讯，一起玩转乐享美味，获取更多美食推荐与美食优惠吧！点击下载：（ http://app.example/download ）";
			Uri uri = Uri.parse("smsto:" + mobilenumb);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", smsmessage);
			startActivity(it);
		}
	}
	/**
	 * Falls back to the formatted phone number when the nickname is empty or only repeats the
	 * mobile. For example, nick equal to mobile returns phoneNumb_show(mobile).
	 */
	private String return_nick(String nick,String mobile){
		if(nick.isEmpty()||nick.equals(mobile))
			return StringUtil.phoneNumb_show(mobile);
		else
			return nick;
	}
}
