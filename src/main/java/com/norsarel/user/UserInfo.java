/*
 * Shows another user's profile screen. onCreate reads the target id from the "uid" extra and
 * closes the screen if it is missing. Otherwise _init sets up the back button and title, shows a
 * progress dialog and sends a friend-state check, then builds the top shop pager, then uload
 * requests the profile and builds the three-page event pager. Each request goes through
 * HttpRequestUtil with a success/fail callback, and each new request replaces the shared hru
 * field. Event pages load on first visit, guarded by the once_ flags, and their accumulated row
 * counts set the event pager's height.
 */
package com.norsarel.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.util.DensityUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.MessageActivity;
import com.norsarel.view.R;
import com.norsarel.view.shopinfo;
import com.norsarel.widget.ItemsDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for viewing one user's profile, friend state, favourite shops and event history; all
 * views come from R.layout.usercenter.
 */
@SuppressLint("ResourceAsColor")
public class UserInfo extends BaseActivity {
	/**
	 * Holds whichever request was started last; each new HttpRequestUtil overwrites it, so it does
	 * not keep earlier requests.
	 */
	private HttpRequestUtil hru;
	/**
	 * Id of the profile being viewed, from the "uid" extra; the viewer's own id is read separately
	 * from shared preferences under "userid".
	 */
	private String userid;
	private String u_mobile;
	String imgstr;
	ImageView user_face;
	/**
	 * Reassigned in top_pager and again inside uload's success callback, both times with the size
	 * argument 240.
	 */
	private ImageFetcher mImageFetcher;
	private SharedPreferencesUtils sharedu;
	Gson gson;

	private ViewPager mViewPager;// 页卡内容
	/**
	 * Last selected page of the top shop pager, written by myOnPageChangeListener.
	 */
	private int currIndex=0;
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;

	private RadioButton uRgone;
	private RadioButton uRlike;
	private RadioButton uRshared;
	/**
	 * Event pages in fixed order: 0 gone, 1 like, 2 shared; the index is both the pager position
	 * and the eventtype string sent to the server.
	 */
	private List<View> ueViews;
	private ViewPager ueventPager;//页卡内容
	private int event =1;
	private ProgressBar uevent_wait;	//等待控件		
	private ProgressDialog progressDialog;
	private TextView uevent_more;
	private LinearLayout mLe, mRi, mCent;
	UserCenter_item_left itemLe;
	UserCenter_item_right itemRi;
	Context ctx;
	/**
	 * Last selected event page, written by ueventPageChageListener.
	 */
	private int currEventPage=1;

	/**
	 * Sent as the "page" parameter of every event request; when it is 1 the very first row gets
	 * the smaller 32dp spacer margin.
	 */
	private int currLike=1;

	/**
	 * Shared between rows: each row sets it before its centre spacer image is created with that
	 * top margin.
	 */
	int marginTop = 0;
	private Boolean once_gone=false;
	/**
	 * True means the page's load has already been started; like starts true because
	 * UserEvent_Pages loads page 1 directly, so selecting it later does not load it twice.
	 */
	private Boolean once_like=true;
	private Boolean once_shared=false;
	
	ItemsDialog  itemdialog;
	/*记录数据长度*/
	private int goneItemCount ;
	/**
	 * Running totals of rows appended to each event page, read by setObjectHeight.
	 */
	private int likeItemCount ;
	private int sharedItemCount;

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before _upinit, since _init looks up views; sharedu must
		// exist too, because _init reads the viewer id from it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter);
		userid = getIntent().getStringExtra("uid");
		sharedu = new SharedPreferencesUtils(UserInfo.this, null);
		ctx = UserInfo.this;
		gson = new GsonBuilder().create();
		currIndex = 0;
		

		_upinit();
	}

	void _upinit() {
		// Without a target id no request can be built, so the screen shows a toast and closes
		// instead.
		if (userid != null && !userid.isEmpty()) {
			_init();
		} else {
			ToastUtil.toastShort(this, "参数错误");
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	void _init() {
		ImageButton back = (ImageButton) findViewById(R.id.goback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		TextView tv = (TextView) findViewById(R.id.title_name);
		tv.setText("会员资料");
		// Shown before any request starts and dismissed only by uload's callbacks, not by the
		// friend check.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中..");
		progressDialog.show();
		
		/*好友相关*/
		final Button user_btn_books = (Button) findViewById(R.id.user_btn_books);
		user_btn_books.setText("好友");
		// The friend check sends the viewer's id as "uid" and the profile's id as "fuid".
		final String url = "http://203.0.113.1/api/friend/friend_check.php";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", sharedu
				.loadStringSharedPreference("userid"));
		param.put("fuid", userid);

		hru = new HttpRequestUtil(url, param, "POST", new HttpRequestUtil.HttpRequestInterface() {

			public void requestFail() {

			}

			public void requestSuccess(String result) {
				HashMap<String, String> s = new HashMap<String, String>();
				
				Gson gson  = new GsonBuilder().create();
				// The whole response is read as a flat string map; for example
				// {"state":"true","friendstate":"0"} gives the pending label and a non-clickable
				// button.
				s = gson.fromJson(result, new TypeToken<HashMap<String, String>>() {}.getType());
				Log.e("isfriend_debug",s.toString());
				if (s.containsKey("error_code")) {
					ToastUtil.toastShort(UserInfo.this, "数据错误:"+s.get("error"));
					
				} else if(s.containsKey("state")){
					// State "true" means a relation already exists: friendstate "0" and "2" get
					// their own labels, any other value the friend label, and the button stops
					// taking clicks. Any other state offers the add action through frofriend. A
					// response with neither key leaves the default label.
					if(s.get("state").equals("true")){
						
						if(s.get("friendstate").equals("0"))
						{
							user_btn_books.setText("待通过");
						}else if(s.get("friendstate").equals("2")){
							user_btn_books.setText("不同意");
						}else{
							user_btn_books.setText("好友");
						}
						user_btn_books.setClickable(false);
					} else {
						user_btn_books.setText("加好友");
						user_btn_books.setClickable(true);
						user_btn_books.setOnClickListener(new frofriend());
					}
				}
			}
		});
		hru.execute("");
		/*好友相关*/
		
		top_pager();

		uload(userid);

	}

	/**
	 * Sends the target id to the profile endpoint, fills the nick, level, favourite areas,
	 * favourite foods and avatar on success, and starts building the event pager right after
	 * sending, without waiting for the reply.
	 */
	void uload(final  String userid) {
		final String url = "http://203.0.113.1/api/user/user_get.php";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("userid", userid);
		Log.e("userinfo_userid",userid);
		hru = new HttpRequestUtil(url, param, "POST", new HttpRequestUtil.HttpRequestInterface() {

			public void requestFail() {
				progressDialog.dismiss();

			}

			public void requestSuccess(String result) {
				progressDialog.dismiss();
				// A null or empty reply leaves the profile views as they are; the dialog is still
				// dismissed above.
				if (null != result&& !("".equals(result) )) {
					
					try {
						Log.e("userinfo_result",result.toString());
						
						Gson gson  = new GsonBuilder().create();
						// Any exception from parsing or filling the views is caught below and only
						// logged, so views filled before it keep their values.
						HashMap<String, String> s = gson.fromJson(result, new TypeToken<HashMap<String, String>>() {}.getType());
						
						TextView umobile = (TextView) UserInfo.this
								.findViewById(R.id.user_center_nick);
						umobile.setText(return_nick(s.get("nick"),s.get("mobile")));
						TextView userlevel = (TextView) UserInfo.this
								.findViewById(R.id.user_level);
						userlevel.setText("LV."+StringUtil.getString(s.get("userlevel")));
						
						TextView userfoodareas = (TextView) UserInfo.this
								.findViewById(R.id.userfoodareas);
						userfoodareas.setText(StringUtil.getString(s.get("likeareaname")));
						
						TextView userfoodstyles = (TextView) UserInfo.this
								.findViewById(R.id.userfoodstyles);
						userfoodstyles.setText(StringUtil.getString(s.get("likefoodname")));

						user_face = (ImageView) UserInfo.this
								.findViewById(R.id.user_face);
						mImageFetcher = new ImageFetcher(UserInfo.this, 240);
						mImageFetcher.loadImage(s.get("avatarlarge"), user_face);
						// The avatar URL is kept in imgstr; the click listener set next has an
						// empty onClick.
						imgstr=s.get("avatarlarge");
						user_face.setOnClickListener(new listener_userImage());

					} catch (Exception e) {
						Log.e("UserInfo", "数据错误.");
					}
				}
			}
		});
		hru.execute("");
		
		UserEvent_Pages();
	}

	/**
	 * Builds the top pager from three pages inflated from the same layout and fills them from a
	 * parameterless GET of the shop list. Page i takes result entry i, and tapping a page's image
	 * opens shopinfo with that shop's id as "sid". The page count stays three whatever the reply
	 * holds.
	 */
	void top_pager() {
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mViewPager = (ViewPager) findViewById(R.id.user_like_viewpager);
		mViewPager.setOnPageChangeListener(new myOnPageChangeListener());
		
		
		LayoutInflater mInflater = LayoutInflater.from(this);
		final ArrayList<View> mViews = new ArrayList<View>();
		
		mViews.add(mInflater.inflate(R.layout.userlikeitem, null));
		mViews.add(mInflater.inflate(R.layout.userlikeitem, null));
		mViews.add(mInflater.inflate(R.layout.userlikeitem, null));
		String U = "http://203.0.113.1/api/shop/shop_loveshop.php";
		mImageFetcher = new ImageFetcher(this, 240);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		hru = new HttpRequestUtil(U,null,"GET", new HttpRequestUtil.HttpRequestInterface() {

			public void requestFail() {
				Log.v("http_error", "get data in error");
			}

			public void requestSuccess(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					JSONArray lovers = obj.getJSONArray("result");
					for (int i = 0; i < lovers.length(); i++) {
						JSONObject s = (JSONObject) lovers.opt(i); // result
						
						View v = mViews.get(i);
						
						TextView tv_shopname = (TextView) v
								.findViewById(R.id.userlike_shoptitle);
						tv_shopname.setText(s.getString("shopname"));
						
						TextView tv_foodname= (TextView) v
								.findViewById(R.id.userlike_shoptype);
						tv_foodname.setText(s.getString("foodname"));
						
						TextView tv_areaname = (TextView) v
								.findViewById(R.id.userlike_shoparea);
						tv_areaname.setText(s.getString("townname"));
						// Held in a final local so each page's click listener captures its own
						// shop id.
						final String shopid = s.getString("shopid");
						
						ImageView m1 = (ImageView) v
								.findViewById(R.id.userlike_imgview);
						mImageFetcher.loadImage(s.get("mainpic"), m1);
						m1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(UserInfo.this,
										shopinfo.class);
								intent.putExtra("sid", shopid);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
							}
						});
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		hru.execute("");

		// The pages are prebuilt: instantiateItem adds the stored view and returns that same view
		// as its key, so isViewFromObject can compare by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			public int getCount() {
				return mViews.size();
			}

			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(mViews.get(position));
			}

			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(mViews.get(position));
				return mViews.get(position);
			}
		};
		mViewPager.setAdapter(mPagerAdapter);

	}

	
	/**
	 * 点击日期
	 * @param view
	 */
	public void UserDate_OnClick(View view) {
		
		Intent intent = new Intent(UserInfo.this, UserDateMap.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	
	/**
	 * 点击设置
	 * @param view
	 */
	public void UserSetting_OnClick(View view) {
		
		Intent intent = new Intent(UserInfo.this, UserSetting.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	
	/**
	 * 点击好友(无操作)
	 * @param view
	 */
	public void UserBooks_OnClick(View view) {
	}

	
	/**
	 * 点击邮件
	 * @param view
	 */
	public void UserMail_OnClick(View view) {
		
		Intent intent = new Intent(UserInfo.this, MessageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	
	/**
	 *  静态pagerview
	 */
	public void UserEvent_Pages(){
		// 行为
		uRgone = (RadioButton) findViewById(R.id.userevent_gone);
		uRgone.setOnClickListener(new ueventClickListener(0));
		uRgone.setText("ta去过的");
		uRlike = (RadioButton) findViewById(R.id.userevent_like);
		uRlike.setOnClickListener(new ueventClickListener(1));
		uRlike.setText("ta喜欢的");
		uRshared = (RadioButton) findViewById(R.id.userevent_share);
		uRshared.setOnClickListener(new ueventClickListener(2));
		uRshared.setText("ta分享的");
		ueventPager = (ViewPager) findViewById(R.id.ueventPager);
		ueventPager.setOnPageChangeListener(new ueventPageChageListener());
		
		LayoutInflater mLi = LayoutInflater.from( this);
		View v_gone = mLi.inflate(R.layout.userevent_pager, null);
		View v_like = mLi.inflate(R.layout.userevent_pager, null);
		View v_shared = mLi.inflate(R.layout.userevent_pager,null);
		ueViews = new ArrayList<View>();
		ueViews.add(v_gone);
		ueViews.add(v_like);
		ueViews.add(v_shared);
		
		// Page 1 is loaded here directly; once_like is already true, so neither listener loads it
		// again.
		View v = ueViews.get(1);
		UserCenter_item_add("1",v);
		
		
		PagerAdapter mUeventAdapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			@Override
			public int getCount() {
				return ueViews.size();
			}
			
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(ueViews.get(position));
			}
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(ueViews.get(position));
				return ueViews.get(position);
			}
			
		};
		
		ueventPager.setAdapter(mUeventAdapter);
		// The pager starts on the like page, which matches the page loaded above.
		ueventPager.setCurrentItem(1);
	}
	
	
	/**
	 * 添加listview 的 item条目
	 * @param v
	 */
	public void UserCenter_item_add(final String event,final View v) {
			// 等待同步
			final TextView uevent_more = (TextView) v.findViewById(R.id.uevent_more);
			uevent_more.setVisibility(View.GONE);
			final ProgressBar uevent_wait = (ProgressBar) v.findViewById(R.id.uevent_wait);
			uevent_wait.setVisibility(View.VISIBLE);

			// The runnable is posted to a Handler created on the calling thread, so the request
			// starts 2000 ms later on that thread's looper.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The columns are looked up inside the given page view, so each event page
					// fills only its own layouts.
					final LinearLayout mLe = (LinearLayout) v.findViewById(R.id.usercenter_linearlayout_left);
					final LinearLayout mRi = (LinearLayout) v.findViewById(R.id.usercenter_linearlayout_right);
					final LinearLayout mCent = (LinearLayout) v.findViewById(R.id.usercenter_relativelayout_cneter);

					final String url = "http://203.0.113.1/api/msg/userevent.php";
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("userid", userid);
					param.put("eventtype", event);
					param.put("count", "10");
					param.put("page", String.valueOf(currLike));
					hru = new HttpRequestUtil(url, param, "POST",  new HttpRequestUtil.HttpRequestInterface() {

						public void requestFail() {
							Log.e("用户中心用户行为", "数据获取错误");
						}

						public void requestSuccess(String result) {
							uevent_wait.setVisibility(View.GONE);
							uevent_more.setVisibility(View.VISIBLE);
							Log.e("event_debug", "用户行为数据获取成功");
							try {
								JSONObject s = new JSONObject(result);
								int count= s.getInt("count");
								int countpage= s.getInt("countpage");

							// Rows are added only when the server reports a positive count and
							// currLike is at most countpage; for example count 12, countpage 2 and
							// currLike 1 passes.
							if (count > 0&&currLike < countpage+1)
							{
								RelativeLayout rl=(RelativeLayout) v.findViewById(R.id.uevent_bag);
								rl.setBackgroundResource(R.drawable.user_like_tab_mainbg);
								JSONArray rows = s.getJSONArray("result");
								for (int i = 0; i < rows.length(); i++) {

									// This v is the JSON row and shadows the page view parameter
									// for the rest of the loop; the page layouts were already
									// fetched above.
									JSONObject v = rows.getJSONObject(i);
									final String shopid = v.getString("shopid");

									if (i % 2 == 0) {
										// 0 2 4 6 ...
										
										if(i ==0 && currLike ==1){
											marginTop = DensityUtil.dip2px(ctx,32);
										}else{
											marginTop = DensityUtil.dip2px(ctx,56);
										}
										

										itemLe = new UserCenter_item_left(ctx);
										itemLe.name.setText(v
												.getString("shopname"));
										itemLe.area.setText(v
												.getString("townname"));
										itemLe.type.setText(v
												.getString("foodname"));
										itemLe.dateline.setText(v
												.getString("addtime"));

										itemLe.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(
														UserInfo.this,
														shopinfo.class);
												intent.putExtra("sid", shopid);
												startActivity(intent);
												
												overridePendingTransition(
														R.anim.push_left_in,
														R.anim.push_left_out);
											}
										});
										mLe.addView(itemLe);
									} else {
										// 1 3 5 7 ...
										marginTop = DensityUtil.dip2px(ctx,29);

										itemRi = new UserCenter_item_right(ctx);
										itemRi.name.setText(v.getString("shopname"));
										itemRi.area.setText(v.getString("townname"));
										itemRi.type.setText(v.getString("foodname"));
										itemRi.dateline.setText(v.getString("addtime"));

										itemRi.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(UserInfo.this,shopinfo.class);
												intent.putExtra("sid", shopid);
												startActivity(intent);
												overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
											}
										});
										mRi.addView(itemRi);
									}
									
									
									
									// Every row, in either column, adds exactly one spacer image
									// to the centre column.
									ImageView mCenter_image=new ImageView(ctx);  
									mCenter_image.setBackgroundResource(R.drawable.usercenter_item_tbmidd);  
									//1.设置布局 
									
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									//2.设置上边距  
									lp.setMargins(0, marginTop, 0, 0);							
									//3.应用  
									mCenter_image.setLayoutParams(lp);
									mCent.addView(mCenter_image);
									
									uevent_more.setClickable(false);
								}

								// 现数据 少于 10 条
								if (rows.length() < 10) {
									// 信息不完全时 开启更多
									uevent_more.setClickable(true);
									uevent_more.setText("暂无更多数据..");
								} 
								
								// Counts are added under the event string passed in, then the
								// height is recomputed.
								if(rows.length()>0)
								{
									if (event.equals("0")) {
										goneItemCount=goneItemCount+rows.length();
									}else if(event.equals("1")){
										likeItemCount=likeItemCount+rows.length();
									}else if(event.equals("2")){
										sharedItemCount=sharedItemCount+rows.length();
									}
									setObjectHeight(event);
								}
								
							}else{
								// 暂时无更多信息
								uevent_more.setClickable(true);
								uevent_more.setText("暂无更多数据..");
							}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					});
					hru.execute("");
				}
			}, 2000); // 2秒后
		} 
	
	
	
	/**
	 * 设置显示的页卡框体大小
	 */
	private void setObjectHeight(String event){
		
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) ueventPager
				.getLayoutParams(); // 取控件ueventPager当前的布局参数
		event = String.valueOf(ueventPager.getCurrentItem());
		int height=0;
		int itemHeight=50;
		if (event.equals("0")) {
			 height = goneItemCount*itemHeight+150;
		}else if(event.equals("1")){
			 height = likeItemCount*itemHeight+150;
		}else if(event.equals("2")){
			 height = sharedItemCount*itemHeight+150;
		}
		if(height < 300)
		{
			linearParams.height=DensityUtil.dip2px(UserInfo.this,300);
		}else{
			linearParams.height=DensityUtil.dip2px(UserInfo.this,height);
		}
		
		ueventPager.setLayoutParams(linearParams);
	}
	
	
	
	/**
	 * Click handler for the add-friend button: posts the viewer's id and the target's id to the
	 * add endpoint, and uses the clicked view, cast to Button, to show the result.
	 */
	class frofriend implements View.OnClickListener {
		
		@Override
		public void onClick(final View v) {
			final String url = "http://203.0.113.1/api/friend/friend_add.php";
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("uid", sharedu
					.loadStringSharedPreference("userid"));
			param.put("fuid", userid);
			
			hru = new HttpRequestUtil(url, param, "POST", new HttpRequestUtil.HttpRequestInterface() {

				public void requestFail() {

				}

				public void requestSuccess(String result) {
					HashMap<String, String> s = new HashMap<String, String>();
					
					Gson gson  = new GsonBuilder().create();
					s = gson.fromJson(result, new TypeToken<HashMap<String, String>>() {}.getType());
					// On an error_code the button is made clickable again so the user can retry.
					if (s.containsKey("error_code")) {
						ToastUtil.toastShort(UserInfo.this, "操作失误,请重新操作");
						v.setClickable(true);
					} else {
						// A state other than "true" leaves the button unchanged.
						if(s.get("state").equals("true")){	
							ToastUtil.toastShort(UserInfo.this, "提交成功");
							((Button)v).setText("待通过");
							v.setClickable(false);
						}
					}
				}
			});
			hru.execute("");
			}
	}

	/**
	 * Updates the top pager's page indicators and writes the 1-based page number into
	 * userlike_number, so page 0 shows "1".
	 */
	class myOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {

			TextView num = (TextView) findViewById(R.id.userlike_number);

			switch (arg0) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio2));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio));
				break;
			case 1:
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio2));
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio));
				break;
			case 2:
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio2));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.user_bar_radio));
				break;
			default:
				break;
			}
			currIndex = arg0;
			
			num.setText(String.valueOf(arg0 + 1));
		}
	}

	/**
	 * Uses the nick unless it is empty or equal to the mobile number, in which case the number is
	 * formatted with StringUtil.phoneNumb_show. The initial default is replaced on both branches.
	 * A null nick throws at isEmpty, and uload's catch logs that.
	 */
	private String return_nick(String n,String m){
		String nick="ta的昵称";
		if(n.isEmpty() ||n.equals(m))
		{
			nick=StringUtil.phoneNumb_show(m);
		}else{
			nick=n;
		}
		return nick;
	}
	/**
	 * On swipe, highlights the selected radio button (user_hbar2 with white text), restyles the
	 * other two, and starts the page's first load if its once_ flag is still false.
	 */
	class ueventPageChageListener  implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			// The page view is fetched before the switch so the load goes into the page that was
			// just selected.
			View cv = ueViews.get(arg0);
			switch (arg0) {
			case 0:
				uRgone.setBackgroundResource(R.drawable.user_hbar2);
				uRgone.setTextColor(getResources().getColor(R.color.white));
				uRlike.setBackgroundResource(R.drawable.user_hbar3);
				uRlike.setTextColor(getResources().getColor(R.color.eventRadioColor));
				uRshared.setBackgroundResource(R.drawable.user_hbar3);
				uRshared.setTextColor(getResources().getColor(R.color.eventRadioColor));
				
				if(!once_gone){
					once_gone=true;
					UserCenter_item_add(String.valueOf(arg0),cv );
				}
				break;
			case 1:
				uRgone.setBackgroundResource(R.drawable.user_hbar3);
				uRgone.setTextColor(getResources().getColor(R.color.eventRadioColor));
				uRlike.setBackgroundResource(R.drawable.user_hbar2);
				uRlike.setTextColor(getResources().getColor(R.color.white));
				uRshared.setBackgroundResource(R.drawable.user_hbar3);
				uRshared.setTextColor(getResources().getColor(R.color.eventRadioColor));
				
				if(!once_like){
					once_like=true;
					UserCenter_item_add(String.valueOf(arg0),cv );
				}
				break;
			case 2:
				uRgone.setBackgroundResource(R.drawable.user_hbar3);
				uRgone.setTextColor(getResources().getColor(R.color.eventRadioColor));
				uRlike.setBackgroundResource(R.drawable.user_hbar3);
				uRlike.setTextColor(getResources().getColor(R.color.eventRadioColor));
				uRshared.setBackgroundResource(R.drawable.user_hbar2);
				uRshared.setTextColor(getResources().getColor(R.color.white));
				
				if(!once_shared){
					once_shared=true;
					UserCenter_item_add(String.valueOf(arg0),cv );
				}
				break;

			default:
				break;
			}
			currEventPage = arg0;
		}
		
	}
	
	/**
	 * Radio button click handler: moves the event pager to its position and starts that page's
	 * first load. It shares the once_ flags with ueventPageChageListener, so whichever handler
	 * runs first starts the load and the other skips it.
	 */
	class ueventClickListener implements View.OnClickListener {

		private int index = 1;

		public ueventClickListener(int position) {
			// The constructor always overwrites the default index of 1.
			index = position;
		}

		@Override
		public void onClick(View v) {
			ueventPager.setCurrentItem(index);
			View cv = ueViews.get(index);
			switch (index) {
			case 0:
				if(!once_gone){
					once_gone=true;
					UserCenter_item_add(String.valueOf(index),cv );
				}
				break;
			case 1:
				if(!once_like){
					once_like=true;
					UserCenter_item_add(String.valueOf(index),cv );
				}
				break;
			case 2:
				if(!once_shared){
					once_shared=true;
					UserCenter_item_add(String.valueOf(index),cv );
				}
				break;
			default:
				break;
			}
			

		}

	}
	
	/**
	 * Click handler for the avatar; its onClick is empty, so tapping the avatar has no effect.
	 */
	class listener_userImage implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
		}
	}
	
}
