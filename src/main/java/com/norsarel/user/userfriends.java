/*
 * Shows the signed-in user's friend list, lets the user filter it and tick one friend, then posts
 * a coupon hand-over for that friend and offers to share the result. onCreate reads the coupon ids
 * and share texts from the launching Intent, wires the views and calls getBooks. getBooks fills
 * list_books in the request callback and signals myHandler, which installs a ContactAdapter one
 * second later. The selection lives in friendint and friendstr, which only pduserid changes; row
 * checkboxes set them, every search change clears them, and sendData_listener reads them when the
 * give button or the counter label is tapped.
 */
package com.norsarel.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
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
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.LocationManagerProxy;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.Alpha;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.PhoneData;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.OneKeyShareCallback;
import com.norsarel.view.R;
import com.norsarel.view.aboutus;
import com.norsarel.view.coupon_use;
import com.norsarel.widget.UserMessageDialog;
import com.norsarel.widget.VersionDialog;
import com.norsarel.widget.VersionDialog.CommonDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userfriends extends BaseActivity {
	UserMessageDialog messageDialog;
	ListView mListView;
	private EditText edit;
	private ContactAdapter mAdapter;
	private String userid;
	private int fromMap=0;
	/**
	 * Maps a row position to its checkbox state. getBooks puts false for each loaded friend and
	 * getView reads it by position, so it needs an entry for every position an adapter shows,
	 * because unboxing a missing entry in setChecked throws.
	 */
	private Map<Integer, Boolean> isCheckedMap;
	private String touids="";
	/**
	 * Holds the full loaded list. It is final and cleared in place by getBooks, and each search
	 * builds a new list filtered from it.
	 */
	private final List<PhoneData> list_books=new ArrayList<PhoneData>();
	ProgressDialog progressDialog;
	TextView dateSummary;
	LinearLayout btn_give;
	SharedPreferencesUtils sharedu;
	HttpRequestUtil hru;
	/**
	 * friendstr holds the chosen fuid followed by "|", and friendint holds the count (0 or 1)
	 * shown on the counter label.
	 */
	String friendstr="";
	String friendids="";
	int friendint=0;
	/**
	 * Holds the last checkbox ticked, so that a tap on another row's box can untick it.
	 */
	CheckBox oldcbx;
	ShopInfo shop;
	String cpid,logid;
	Button uf_sms;
	String smsbody,fxbody;
	double lat,lng;
	VersionDialog vdialog;
	private String phoneJson="";
	private List<PhoneData> s=new ArrayList<PhoneData>();
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Matching ignores case because the key and both fields are upper-cased; an empty key
			// matches every entry, since contains("") is true.
			String search_key=s.toString().toUpperCase();
			List<PhoneData> list_PhoneData_search=new ArrayList<PhoneData>();
			
			for(PhoneData sdata:list_books){
				if(sdata.getPhoneNumber().toUpperCase().contains(search_key) || sdata.getName().toUpperCase().contains(search_key))
				{
					list_PhoneData_search.add(sdata);
				}
				// Every entry's flag is cleared, matched or not, and pduserid("") below drops the
				// current pick, so a selection never survives a change to the search text.
				sdata.SetChecked(false);
			}
			// Row positions in this adapter index the filtered list, while the keys of
			// isCheckedMap are still positions of the full list.
			ContactAdapter myCustomAdapater=new ContactAdapter(list_PhoneData_search);
			mListView.setAdapter(myCustomAdapater);
			pduserid("");
			// The SMS button shows only when nothing matches, so the typed text can be used as a
			// number to invite.
			if(list_PhoneData_search.size()<1){uf_sms.setVisibility(View.VISIBLE);}
			else{uf_sms.setVisibility(View.GONE);}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	/**
	 * Message code 1 is posted by getBooks after parsing. Its handler schedules the adapter to be
	 * attached one second later on a new Handler, which then dismisses the loading dialog; other
	 * codes do nothing.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				new Handler().postDelayed(new Runnable() {  
		            @Override  
		            public void run() {  
		            	mAdapter = new ContactAdapter(list_books);
		            	mListView.setAdapter(mAdapter);
		        		progressDialog.dismiss();
		            }  
		        }, 1000);
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Sets the single selection. An empty id resets the count to 0; any other id is stored with a
	 * trailing "|" and the count becomes 1. For example, id "42" gives friendstr "42|" and the
	 * label "送给TA(1)".
	 */
	private void pduserid(String userid){
		 if("".equals(userid)){ 
		    friendint=0;	 
	        friendstr="";
		    dateSummary.setText("送给TA(0)");
		    }
		    else{
			friendint=1;
		    friendstr=userid+"|";
		    dateSummary.setText("送给TA(1)");
		    }   
		}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userfriends);
		// Missing extras leave these fields null, and that null is later sent to the server as
		// cpid or logid, or used as the SMS and share text.
		try{cpid=getIntent().getStringExtra("cpid");
		logid=getIntent().getStringExtra("logid");
		smsbody=getIntent().getStringExtra("smsbody");
		fxbody=getIntent().getStringExtra("fxbody");}
		catch(Exception e){}
		isCheckedMap=new HashMap<Integer, Boolean>();
        ShareSDK.initSDK(this);
        // The AMap "lbs" last known location, if there is one, supplies the share coordinates;
        // without it lat and lng stay 0.
        LocationManagerProxy lmp=LocationManagerProxy.getInstance(this);
		lmp.setGpsEnable(true);
		Location location = lmp.getLastKnownLocation("lbs");
		if(location!=null){
		lat=location.getLatitude();
        lng=location.getLongitude();
		}
		sharedu=new SharedPreferencesUtils(this, null);
		userid=sharedu.loadStringSharedPreference("userid");
		title_init();
		fromMap=getIntent().getIntExtra("fromMap", 0);
		progressDialog = new ProgressDialog(this);
		btn_give=(LinearLayout) findViewById(R.id.btn_give);
		btn_give.setOnClickListener(new sendData_listener());
		shop=(ShopInfo) getIntent().getSerializableExtra("shopInfo");
		edit=(EditText) findViewById(R.id.ubook_search);
		edit.addTextChangedListener(watcher);
		dateSummary=(TextView) findViewById(R.id.dateSummary);
		uf_sms=(Button) findViewById(R.id.uf_sms);
		uf_sms.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				String str=""+edit.getText();
				// Input shorter than 11 characters is kept only when StringUtil.toInt gives at
				// least 1; otherwise the compose screen opens with no recipient. Input of 11 or
				// more characters is always passed on.
				if(str.length()<11 && StringUtil.toInt(str)<1){str="";}
				Uri uri = Uri.parse("smsto:" + str); 
				Intent it = new Intent(Intent.ACTION_SENDTO, uri); 
		        it.putExtra("sms_body", smsbody); 
		        startActivity(it);
				
			}
		});
		ImageButton user_newfriend=(ImageButton) findViewById(R.id.btn_u_newfriend);
		user_newfriend.setVisibility(View.VISIBLE);
		user_newfriend.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent =new Intent(userfriends.this,userlist.class);				
				startActivity(intent);
				userfriends.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
			}
		});
		dateSummary.setOnClickListener(new sendData_listener());
		mListView = (ListView) findViewById(R.id.user_books_listview);
		mListView.setVisibility(View.VISIBLE);		
        // This adapter is not attached here; the list stays empty until myHandler attaches a fresh
        // one after loading.
        mAdapter = new ContactAdapter(list_books);
		getBooks();
	}
	
	void title_init()
	{
		ImageButton back=(ImageButton) findViewById(R.id.goback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				userfriends.this.finish();	
				userfriends.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		edit=(EditText) findViewById(R.id.ubook_search);
		edit.addTextChangedListener(watcher);
		((TextView)findViewById(R.id.title_name)).setText("我的好友");		
	}
	
	/**
	 * Clears the list and detaches the adapter before POSTing the stored uid. It runs from
	 * onCreate and onRestart, so coming back to this screen reloads the friends.
	 */
	public void getBooks() {
		progressDialog.setMessage("正在加载好友数据");
		progressDialog.show();
		mListView.setAdapter(null);
		list_books.clear();
		String url = "http://203.0.113.10/api/friend/friend_get.php";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", sharedu.loadStringSharedPreference("userid"));
		hru = new HttpRequestUtil(url, param, "POST",
				new HttpRequestUtil.HttpRequestInterface() {
					@Override
					public void requestSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);
							JSONArray arr = json.getJSONArray("result");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject s = arr.getJSONObject(i);
								// Every friend is built with from "client" and isReg "0", so
								// getView gives each loaded row the message and profile buttons;
								// the mobile number is used both as the phone number and as the
								// name fallback.
								PhoneData p = new PhoneData(return_nick(s
										.getString("username"), s
										.getString("mobile")), false, "@",
										"client", s.getString("fuid"), s
												.getString("mobile"), "0", s
												.getString("avatarlarge"));
								list_books.add(p);
							}
							for (int i = 0; i < list_books.size(); i++) {
								isCheckedMap.put(i, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Message msg = new Message();
						msg.what = 1;
						myHandler.sendMessage(msg);
					}

					@Override
					public void requestFail() {
						Log.e("debug", "获取好友列表数据错误");
						progressDialog.dismiss();
						ToastUtil.toastShort(userfriends.this, "获取好友列表数据错误");
					}
				});
		hru.execute("");
	}
	protected void onRestart() {
		super.onRestart();
		getBooks();
	}
	/**
	 * Uses the formatted mobile number when the username is empty or equals the mobile; otherwise
	 * it returns the username unchanged.
	 */
	private String return_nick(String nick,String mobile){
		if(nick.isEmpty() || nick.equals(mobile)){return StringUtil.phoneNumb_show(mobile);}else{return nick;}
	}
	public class ContactAdapter extends BaseAdapter {
		private List<PhoneData> list_ShowData=new ArrayList<PhoneData>();		
		private LayoutInflater mInflater;
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;
		public ContactAdapter(List<PhoneData> list_ShowData) {
			mInflater = LayoutInflater.from(userfriends.this);
			this.list_ShowData = list_ShowData;
			// Later puts overwrite earlier ones, so each letter maps to the last position that has
			// it.
			alphaIndexer=new HashMap<String, Integer>();
			sections=new String[list_ShowData.size()];
			for(int i=0;i<list_ShowData.size();i++){
				String name=Alpha.getAlpha(list_ShowData.get(i).getSort_Key());
				alphaIndexer.put(name, i);
				sections[i]=name;
			}
			
		}

		@Override
		public int getCount() {
			return list_ShowData.size();
		}

		@Override
		public Object getItem(int position) {
			return list_ShowData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.userbooks_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.u_name);
				holder.sort_key=(TextView) convertView.findViewById(R.id.alpha);
				holder.checked=(CheckBox) convertView.findViewById(R.id.ubook_checked);
				holder.ufrom=(TextView) convertView.findViewById(R.id.u_from);
				holder.usend=(Button) convertView.findViewById(R.id.u_sendmessage);
				holder.ugoto=(Button) convertView.findViewById(R.id.u_gotoinfo);
				holder.usms=(Button) convertView.findViewById(R.id.u_sendsms);
				holder.face=(ImageView) convertView.findViewById(R.id.u_booksface);
				convertView.setTag(holder);
				
			} else {
                holder = (ViewHolder) convertView.getTag();
			}
			final PhoneData info = list_ShowData.get(position);
			final CheckBox cbx=holder.checked;
			// The saved state is looked up by position, so rows of a filtered adapter read the
			// flags of the same positions in the full list.
			cbx.setChecked(isCheckedMap.get(position));
			cbx.setOnClickListener(new View.OnClickListener() { 
				@Override 
				public void onClick(View v) { 
				// A tap on a different box unticks the previous one; the catch covers the first
				// tap, when oldcbx is still null.
				try{if(oldcbx!=cbx){oldcbx.setChecked(false);oldcbx.setBackgroundResource(R.drawable.shopinfo_pj_cbx);}}catch(Exception e){}
				if(cbx.isChecked()){
				oldcbx=cbx;
				cbx.setBackgroundResource(R.drawable.shopinfo_pj_cbx_s);
				pduserid(info.getFuid()+"");}
				else{
					cbx.setBackgroundResource(R.drawable.shopinfo_pj_cbx);
					pduserid("");
				}
				} 
				}); 
			// A new ImageFetcher is made on each bind and shows user_face until the avatar loads.
			ImageFetcher ifetcher=new ImageFetcher(userfriends.this, 20);
			ifetcher.setLoadingImage(R.drawable.user_face);
			ifetcher.loadImage(list_ShowData.get(position).getImagesrc(), holder.face);
			holder.name.setText(list_ShowData.get(position).getName());
			// Rows from "client" get the message and profile buttons. Other rows get the SMS
			// invite button unless isReg is "1", in which case they are treated like client rows.
			if("client".equals(list_ShowData.get(position).getFrom())){
				holder.ufrom.setText("来自美味驿站");
				holder.usend.setVisibility(View.VISIBLE);
				holder.ugoto.setVisibility(View.VISIBLE);
				holder.usms.setVisibility(View.GONE);
			}else{
				holder.ufrom.setText("来自通讯录");
				holder.usend.setVisibility(View.GONE);
				holder.ugoto.setVisibility(View.GONE);
				holder.usms.setVisibility(View.VISIBLE);
				if(list_ShowData.get(position).getIsReg().equals("1"))
				{
					holder.usend.setVisibility(View.VISIBLE);
					holder.ugoto.setVisibility(View.VISIBLE);
					holder.usms.setVisibility(View.GONE);
				}
			}
			// Listeners are set again on every bind because a recycled view still holds the
			// previous row's listeners.
			holder.ugoto.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent intent =new Intent(userfriends.this,UserInfo.class);
					intent.putExtra("uid", list_ShowData.get(position).getFuid());
					startActivity(intent);
					userfriends.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			holder.usms.setOnClickListener(new UserSMS_listener(list_ShowData.get(position).getPhoneNumber()));
			holder.usend.setOnClickListener(new UserMessageSend_Listener(list_ShowData.get(position).getFuid(),list_ShowData.get(position).getName()));
			// The letter header shows only when this row's letter differs from the row above. Row
			// 0 is compared with " ", so it shows unless its letter is " ". For example, the
			// letters A, A, B put headers on rows 0 and 2.
			String currentStr = Alpha.getAlpha(list_ShowData.get(position).getSort_Key());
			String previewStr = (position - 1) >= 0 ? Alpha.getAlpha(list_ShowData.get(position - 1).getSort_Key()) : " ";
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
			public ImageView face;
			public TextView sort_key;
			public TextView ufrom;
			public Button ugoto;
			public Button usend;
			public Button usms;
			public CheckBox checked;
		}
		
	}
	/**
	 * Opens the SMS compose screen addressed to the stored mobile number with a fixed invite text.
	 */
	class UserSMS_listener implements OnClickListener{
		String mobilenumb="";
		public UserSMS_listener(String mobile){mobilenumb=mobile;}
		public void onClick(View v) {
			    String smsmessage="我在#美味驿站美食手机客户端#发现很多美食资讯，一起玩转美味驿站，获取更多美食推荐与美食优惠吧！点击下载：（ http://t.cn/zR0aD4O ）";
			    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms://")); 
				sendIntent.putExtra("address", mobilenumb);
				sendIntent.putExtra("sms_body", smsmessage);
				startActivity(sendIntent);
		}
	}
	/**
	 * Opens UserSendMessage with the target uid and the display name.
	 */
	class UserMessageSend_Listener implements OnClickListener{
		String sendtouid="";
		String touidnick="";
		public UserMessageSend_Listener(String tuid,String nick){sendtouid=tuid;
		touidnick=nick;
		}
		public void onClick(View v) {
			Intent intent =new Intent(userfriends.this,UserSendMessage.class);
			intent.putExtra("touid", sendtouid);
			intent.putExtra("nick", touidnick);
		    startActivity(intent);
		}
	}
	/**
	 * Shared by the give button and the counter label. With no selection it only shows a toast;
	 * otherwise it POSTs the coupon, sender, recipient and log ids with ver "2".
	 */
	class sendData_listener implements OnClickListener{
		public void onClick(View v) {
			if(friendint<1){ToastUtil.toastShort(userfriends.this,"请选中朋友后再确定送给TA~");}
			else{
			progressDialog.setMessage("正在提交数据");
		    progressDialog.show();
			// Removes the trailing "|" that pduserid added; friendint of at least 1 guarantees
			// friendstr is not empty. For example, "42|" becomes "42".
			String  touids=friendstr.substring(0,friendstr.length()-1);
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("cpid",cpid);
			param.put("uid",userid);
			param.put("touids",touids);
			param.put("logid",logid);
			param.put("ver", "2");
			String url = "http://203.0.113.10/api/coupon/coupon_give.php";
			hru = new HttpRequestUtil(url, param, "POST", new HttpRequestUtil.HttpRequestInterface() {
				@Override
				public void requestSuccess(String result) {
					try {
						JSONObject resultJson = new JSONObject(result);
						String state ="";
						String str = "";
						if (resultJson.isNull("state")){state="";}else{state=resultJson.getString("state");}
						if (resultJson.isNull("str")){str="";}else{str=resultJson.getString("str");}
						// Only state "1" counts as success. A missing state or str becomes ""
						// through the isNull checks, and any exception also ends in the failure
						// toast.
						if("1".equals(state)){
							ToastUtil.toastShort(userfriends.this, str);
							vdialog=new VersionDialog(userfriends.this, R.style.commondialog, str, "那么大方的送食物，你的小伙伴造吗？",new CommonDialogListener() {
								@Override
								public void onClick(View view) {
									// Both buttons close this screen and set coupon_use.isclose to
									// "1"; only the OK button opens the share sheet first.
									if(view.getId()==R.id.dialog_ok){
									fenxiang();
									finish();
									overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
									coupon_use.isclose="1";}else{
									vdialog.dismiss();
									finish();
									overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
									coupon_use.isclose="1";}
								}
								}, "炫耀一下", "我很低调");
							vdialog.show();
						}else{ToastUtil.toastShort(userfriends.this, "提交失败,请联系管理员");}
					}catch (Exception e) {ToastUtil.toastShort(userfriends.this, "提交失败,请联系管理员");}
					// Runs after the success, failure and exception paths alike, because the catch
					// does not rethrow.
					progressDialog.dismiss();
				}

				@Override
				public void requestFail() {
					ToastUtil.toastShort(userfriends.this, "请检查网络连接重新提交");
					progressDialog.dismiss();
				}
			});
			hru.execute("");
			}
		}
	}
	private void fenxiang(){	
		    showShare(false, null,fxbody);
	}
	
	/**
	 * Uses str as the title, text and comment, along with fixed link and site fields, and passes
	 * the coordinates from onCreate as floats. A null platform leaves the platform choice to the
	 * user; fenxiang passes silent as false.
	 */
	private void showShare(boolean silent, String platform,String str) {
		 OnekeyShare oks = new OnekeyShare();
		 oks.setNotification(R.drawable.ic_launcher, "美味驿站"); 
		 oks.setAddress("");
		 oks.setTitle(str);     
		 oks.setTitleUrl("http://url.cn/KJ5wpi"); 
		 oks.setText(str);
		 oks.setImageUrl(aboutus.TEST_IMAGE_URL);
		 oks.setUrl("http://url.cn/KJ5wpi"); 
		 oks.setComment(str); 
		 oks.setSite("美味驿站");  
		 oks.setSiteUrl("http://url.cn/KJ5wpi");
		 oks.setVenueName("美味驿站"); 
		 oks.setVenueDescription("美味驿站太好了!");
		 oks.setLatitude((float)lat); 
		 oks.setLongitude((float)lng); 
		 oks.setSilent(silent);
		 
		 if (platform != null) {  
		 oks.setPlatform(platform);  
		 }
		 
		 oks.setCallback(new OneKeyShareCallback());
		 
		 oks.show(this);
		 }
		
}
