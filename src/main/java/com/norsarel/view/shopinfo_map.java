/*
 * Shows a shop or a tapped point on an AMap map, and lets the user search shops by keyword, plan a
 * route to the target and share it. Input comes from the launching intent (an optional ShopInfo),
 * from map events (taps, marker and info-window clicks, location updates) and from background
 * threads. Those threads hand their results to routeHandler, which applies them on the main thread
 * according to the message code. Shared fields carry state between these paths: startPoint follows
 * the device location, while endPoint, shopLatLng and sharePosition follow the chosen target. The
 * model field records whether the map or the search list is showing. Map listeners are released
 * while a route is being calculated and registered again when the result or error arrives.
 */
package com.norsarel.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.Projection;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;
import com.norsarel.adapter.ModeChoiceAdapter;
import com.norsarel.adapter.SResultAdapter;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.map.AMapUtil;
import com.norsarel.map.Constants;
import com.norsarel.map.RouteOverlay;
import com.norsarel.models.ShopInfo;
import com.norsarel.user.UserBooks;
import com.norsarel.user.UserLogin;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.VersionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shopinfo_map extends FragmentActivity implements AMap.OnMapLoadedListener,AMap.OnMapClickListener,
AMap.OnInfoWindowClickListener,AMap.OnMarkerClickListener,View.OnClickListener{
	
	Button btntest;
	ProgressDialog dialog;
	LinearLayout lin_dh;
	LinearLayout lin_fx;// 分享按钮
	Context ctx;
	boolean islook = false;
	private FrameLayout fl_map;
	private TextView empty_tip;
	private ListView listView;
	private Button search_submit;
	private LinearLayout search_loading;
	private LinearLayout ll_search_result,rl_search,ll_clear;
	private EditText search;
	private LinearLayout ll_daohang;
	private List<ShopInfo> list;
	private ImageFetcher mImageFetcher;
	private AMap shopAMap;
	private UiSettings uiSettings;
	private LocationManagerProxy locationManagerProxy;
	private LocationSource.OnLocationChangedListener locationChangedListener;
	private MyLocationListener myLocationListener;
	private String currentPosition = null;
	/**
	 * Compared with "false" in onInfoWindowClick, where only that value opens the shop detail
	 * screen before this one closes. A search pick sets it to "false".
	 */
	private String isFinish = null;
	/**
	 * Address used by the navigate and share buttons; both refuse to act while it is null or
	 * empty.
	 */
	private String sharePosition = null;
	/**
	 * Target that is shared or booked. It is the intent's shop, a search pick, or a new ShopInfo
	 * built from a map tap.
	 */
	private ShopInfo currentShop = null;
	private LatLng currentLatlng = null;
	private LatLng shopLatLng = null;
	private LatLng cpLatLng = null;
	/**
	 * startPoint is the route origin, updated from each location fix. endPoint is the route
	 * destination, set whenever a target is chosen or the camera reaches the shop.
	 */
	private LatLonPoint startPoint,endPoint;
	private Intent intent;
	private Marker shopMarker,positionMarker,searchMarker;
	private ShopInfo shopInfo;
	private TextView content;
	Button shopinfo_map_btnsms;
	Button shopinfo_map_btnmms;
	Button shopinfo_map_btnwx;
	private AlertDialog alertDialog;
	/**
	 * Route mode passed to Route.calculateRoute. The choice dialog sets 0, 10 or 23, and
	 * routeHandler opens the bus route list only for 0.
	 */
	private int mode = 0;
	/**
	 * what-code for a reverse-geocoded address posted by the info-window thread.
	 */
	private final int GETPOSITION = 0;
	private SharedPreferencesUtils spf;
	private String loginUserId;
	private PopupWindow popupWindow;
	/**
	 * Either "map" or "search". The back key and the back button read it to decide between closing
	 * the screen and leaving the search list.
	 */
	private String model = "map";
	/**
	 * Height of the navigation bar, used as the share popup's bottom offset. It is read 200 ms
	 * after init, once layout has run.
	 */
	private float dh_height = 0;
	int y;
	private String newContent = null;
	private TextView title_name;
	LinearLayout ll_change;
	private ImageButton pre,next;
	ImageButton goback;
	private RouteOverlay routeOverlay;
	private List<Route> routeResult;
	private Route route;
	private boolean isEnabled;
	/**
	 * Created on the main thread, so every handleMessage below and every posted Runnable runs on
	 * the UI thread. Worker threads use it to reach views.
	 */
	private Handler routeHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETPOSITION:
				// Reverse-geocode result. It becomes the share address, the picked point's address
				// and the marker snippet. An empty result shows a failure text but still
				// overwrites those fields.
				String position = (String) msg.obj;
				sharePosition = position;
				// currentShop is not null here, because the position marker that triggers this
				// lookup is only created after currentShop is set.
				currentShop.setAddress(sharePosition);
				positionMarker.setSnippet(position);
				if(!StringUtil.isNullOrEmpty(position)){
				}else {
					position = "获取失败";
				}
				content.setText(position);
				break;
			// Route error path, sent as 2004 by searchRouteResult. Listeners are restored and the
			// error text is shown.
			case 1001:
			case 2004:
				registerListener();
				progressDialog.dismiss();
				ToastUtil.toastShort(shopinfo_map.this, (String)msg.obj);
				break;
			// Keyword search result. list was cleared before the request, so the adapter shows
			// only this search's rows.
			case 1000:
				search_loading.setVisibility(View.GONE);
				parseResult((String)msg.obj);
				listView.setAdapter(new SResultAdapter(ctx, list, newContent));
				// 点击搜索，隐藏键盘
				InputMethodManager imm=(InputMethodManager)shopinfo_map.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(),0);
				listView.setOnItemClickListener(new MyItemClickListener());
				break;
			// Route calculation finished while the progress dialog was still showing.
			case 2002:
				progressDialog.dismiss();
				// Mode 0 hands the whole route list to BusRoutesActivity through the static
				// Constants.bus_route and keeps this map unchanged.
				if(mode == 0){
					registerListener();
					if(routeResult!=null && routeResult.size()>0){
						Constants.bus_route = routeResult;
						Intent intent = new Intent(shopinfo_map.this, BusRoutesActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else {
						ToastUtil.toastShort(ctx, "抱歉，未找到相关路线，请选择其他方式");
					}
					return;
				}
				if(mode == 10){
					title_name.setText("自驾方案");
				} else if(mode == 23){
					title_name.setText("步行方案");
				}
				// The step switcher starts hidden with "previous" disabled, because the overlay
				// begins at its first step.
				ll_change.setVisibility(View.GONE);
				pre.setEnabled(false);
				pre.setBackgroundResource(R.drawable.prev_disable);
				// Only the first calculated route is drawn. Any earlier overlay is removed first
				// so lines do not pile up.
				if(routeResult!=null && routeResult.size()>0){
					route = routeResult.get(0);
					if (route == null) {
						return;
					}
					if (routeOverlay != null) routeOverlay.removeFormMap();
					routeOverlay = new RouteOverlay(ctx, shopAMap, route);
					routeOverlay.addMarkerLine();
					// Hides the search bar and the navigation bar so the step switcher has the
					// screen while a route is shown.
					rl_search.setVisibility(View.GONE);
					ll_daohang.setVisibility(View.GONE);
					ll_change.setVisibility(View.VISIBLE);
				} else {
					ToastUtil.toastShort(shopinfo_map.this, "抱歉，未查询到你所需要的信息");
				}
				break;
			default:
				break;
			}
		};
		// Appends every parsed shop to list. A count below 1 shows the empty tip. A missing key
		// throws JSONException, which also shows the tip, and shops parsed before the failing item
		// stay in the list.
		private void parseResult(String result) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int resultCount = jsonObject.getInt("count");
				if(resultCount<1)
				{
					empty_tip.setVisibility(View.VISIBLE);
				} else
				{
					JSONArray array = jsonObject.getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						// Each item must carry shopid as an int, plus the string fields read
						// below. Coordinates are kept as strings and parsed only when a row is
						// picked.
						JSONObject jsonObject2 =(JSONObject) array.opt(i);
						int shopid = jsonObject2.getInt("shopid");
						String name = jsonObject2.getString("shopname");
						String area = jsonObject2.getString("townname");
						String caixi = jsonObject2.getString("foodname");
						String address = jsonObject2.getString("address");
						String lat = jsonObject2.getString("latitude");
						String lng = jsonObject2.getString("longitude");
						String mainpic = jsonObject2.getString("mainpic");
						ShopInfo shopInfo = new ShopInfo();
						shopInfo.setAddress(address);
						shopInfo.setLatitude(lat);
						shopInfo.setLongitude(lng);
						shopInfo.setMainpic(mainpic);
						shopInfo.setShopname(name);
						shopInfo.setShopid(shopid);
						shopInfo.setFoodname(caixi);
						shopInfo.setTownname(area);
						list.add(shopInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				empty_tip.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Created for each route search. Because it is cancelable, dismissing it makes the worker skip
	 * showing the result.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取intent内容
		intent = getIntent();
		// The shop extra is optional. Without it the screen starts in pick mode: taps place a
		// point and the camera centres on the last known location.
		shopInfo = (ShopInfo)intent.getSerializableExtra("shopInfo");
		if(shopInfo !=null){
			currentShop = shopInfo;
			sharePosition = shopInfo.getAddress();
			isFinish = intent.getStringExtra("isFinish");
			// Requires latitude and longitude to be decimal strings, because Double.parseDouble
			// throws on anything else.
			shopLatLng = new LatLng(Double.parseDouble(shopInfo.getLatitude()),Double.parseDouble(shopInfo.getLongitude())); 		
		}
		// Must come before init, since init looks up views in this layout.
		setContentView(R.layout.common_map);
		init();
	}
	
	/**
	 * Builds the map, the location source, the views and their listeners. It finishes by
	 * registering the map listeners and scheduling the bar-height read.
	 */
	private void init() {
		ctx = this;
		spf = new SharedPreferencesUtils(this, null);
		loginUserId = spf.loadStringSharedPreference("userid");
		myLocationListener = new MyLocationListener();
		list = new ArrayList<ShopInfo>();
		mImageFetcher = new ImageFetcher(this, 70);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		shopAMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		uiSettings = shopAMap.getUiSettings();// 定义一个UiSettings对象
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细
		shopAMap.setMyLocationStyle(myLocationStyle);
		locationManagerProxy = LocationManagerProxy.getInstance(ctx);
		locationManagerProxy.setGpsEnable(true);
		// Seeds the route origin from the last cached fix, so a route can be requested before the
		// first live update.
		Location location = locationManagerProxy.getLastKnownLocation("lbs");
		if (location != null) {
			cpLatLng = new LatLng(location.getLatitude(),location.getLongitude());
			startPoint = AMapUtil.convertToLatLonPoint(new LatLng(location.getLatitude(),location.getLongitude()));
		}
		
		//实例化控件
		fl_map = (FrameLayout)findViewById(R.id.fl_map);
		empty_tip = (TextView) findViewById(R.id.result_empty_tip);
		search_submit = (Button)findViewById(R.id.search_submit);
		search_loading = (LinearLayout)findViewById(R.id.search_loading);
		ll_search_result = (LinearLayout)findViewById(R.id.ll_search_result);
		listView = (ListView) findViewById(R.id.search_list);//搜索结果listView
		rl_search = (LinearLayout)findViewById(R.id.rl_search);//顶部搜索框
		rl_search.setVisibility(View.VISIBLE);
		ll_clear = (LinearLayout)findViewById(R.id.clear);
		ll_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
			}
		});
		ll_daohang=(LinearLayout)findViewById(R.id.ll_daohang);
		//定义搜索edittext
		search = (EditText)findViewById(R.id.shop_search);
		// Tapping the search field swaps the map for the result list and switches model to
		// "search".
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fl_map.setVisibility(View.GONE);
				ll_search_result.setVisibility(View.VISIBLE);//listview的包裹层
				search_submit.setVisibility(View.VISIBLE);
				ll_clear.setVisibility(View.VISIBLE);
				model="search";
			}
		});
		
		/**
		 *  检索条件newcontent
		 */
		search_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on the UI thread into a field, so the worker thread and the list adapter
				// both use the same keyword.
				newContent = search.getText().toString();
				if (StringUtil.isNullOrEmpty(newContent)) {
					ToastUtil.toastShort(ctx, "请输入关键字");
					return;
				}
				list.clear();
				empty_tip.setVisibility(View.GONE);
				search_loading.setVisibility(View.VISIBLE);
				// The network call runs off the main thread. Success goes to routeHandler as
				// message 1000, and failure posts a Runnable that hides the spinner and shows a
				// toast.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> maps = new HashMap<String, String>();
						maps.put("keyword", newContent);
						String result;
						try {
							result = httpclient.requestByPost("http://203.0.113.10/api/shop/shop_search.php", maps, 8);
							Message message = Message.obtain();
							message.what = 1000;
							message.obj = result;
							routeHandler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
							routeHandler.post(new Runnable() {
								@Override
								public void run() {
									search_loading.setVisibility(View.GONE);
									ToastUtil.toastShort(ctx, "搜索失败，请稍后重试");
								}
							});
						}
					}
				});
				thread.start();
			}
		});				
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getTitle());
		
		ll_change = (LinearLayout) findViewById(R.id.ll_change);
		pre = (ImageButton) findViewById(R.id.pre_index);
		next = (ImageButton) findViewById(R.id.next_index);
		pre.setOnClickListener(this);
		next.setOnClickListener(this);
		
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new listener_goback());
		lin_dh = (LinearLayout) findViewById(R.id.lin_dh);
		lin_dh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Route planning needs a target address; without one only a toast is shown.
				if(StringUtil.isNullOrEmpty(sharePosition)){
					ToastUtil.toastShort(ctx, "导航地址不存在");
				}else{
					showStyleDialog();
				}
			}
		});
		lin_fx = (LinearLayout) findViewById(R.id.lin_fx);
		lin_fx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(StringUtil.isNullOrEmpty(sharePosition)){
					ToastUtil.toastShort(ctx, "请选择目标分享");
				}else{
					popupShare(v);
				}
			}
		});
		// 设置定位监听
		shopAMap.setLocationSource(new LocationSource() {
			@Override
			public void activate(OnLocationChangedListener listener) {
				// The map calls activate once setMyLocationEnabled(true) is set. Updates come from
				// the "lbs" provider at most every 5000 ms or every 10 m, and go to
				// myLocationListener.
				locationChangedListener = listener;
				if (locationManagerProxy == null) {
					locationManagerProxy = LocationManagerProxy.getInstance(ctx);
				}
				if(currentPosition!=null){
					ToastUtil.toastShort(ctx, "当前位置："+currentPosition);
				}
				// Adds a location marker at the cached fix, if one exists, before live updates
				// arrive.
				if (cpLatLng != null)
				shopAMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker))
				.position(cpLatLng).anchor(0.5f, 0.5f));
				shopAMap.addCircle(new CircleOptions()
				.strokeColor(Color.BLUE).strokeWidth(5));
				locationManagerProxy.setGpsEnable(true);
				locationManagerProxy.requestLocationUpdates("lbs",5000,10,myLocationListener);
			}

			@Override
			public void deactivate() {
				// Stops updates and destroys the proxy, then sets it to null. The null check here
				// and in onDestroy keeps the proxy from being destroyed twice.
				locationChangedListener = null;
				if (locationManagerProxy != null) {
					locationManagerProxy.removeUpdates(myLocationListener);
					locationManagerProxy.destory();
				}
				locationManagerProxy = null;
			}
		});
		
		uiSettings.setCompassEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		// Enabling my-location is what triggers activate on the location source set above.
		shopAMap.setMyLocationEnabled(true);
		registerListener();
		// Measured after a delay because getHeight returns 0 before the first layout pass.
		routeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dh_height = ll_daohang.getHeight();
			}
		}, 200);
	}
	
	/**
	 * Shows the share popup anchored at the bottom right, raised by dh_height above the navigation
	 * bar. Its width is half the display, for example 540 px on a 1080 px wide screen.
	 */
	private void popupShare(View v) {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int pWidth = wm.getDefaultDisplay().getWidth()/2;
		View shareView = LayoutInflater.from(ctx).inflate(R.layout.share, null);
		popupWindow = new PopupWindow(ctx);
		popupWindow.setContentView(shareView);
		popupWindow.setWidth(pWidth);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.shareBottomPopupAnimation);
		ColorDrawable dw = new ColorDrawable(Color.HSVToColor(17, new float[]{0,0,255}));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.showAtLocation(v,Gravity.BOTTOM|Gravity.RIGHT,0,(int)dh_height);
		popupWindow.update();
		RadioGroup radioGroup = (RadioGroup) shareView.findViewById(R.id.share_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The popup closes on any choice before that choice's action runs.
				popupWindow.dismiss();
				switch (checkedId) {
				case R.id.sendSMS:
					// Builds the SMS body around sharePosition and opens the messaging app with no
					// recipient, through an smsto: URI.
					String content = "我通过#莞吃莞喝美食手机客户端#在"+
					sharePosition+"发现好吃的，推荐你也来莞吃莞喝;看看吧！点击下载莞吃莞喝：（http://url.cn/KJ5wpi）";
					Uri uri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", content);
					startActivity(it);
					break;
				case R.id.sendMMS:
					// Booking requires a stored user id; without one the login prompt is shown.
					// onRestart reloads the id after returning from the login screen.
					if(StringUtil.isNullOrEmpty(loginUserId)){
						noLogin();
					}else {
						if(currentShop==null || currentShop.getAddress()==null){
							ToastUtil.toastLong(ctx, "分享信息有误");
						}else{
							Intent intent = new Intent(ctx, UserBooks.class);
							intent.putExtra("shopInfo", currentShop);
							intent.putExtra("fromMap", 1);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							finish();
						}
					}
					break;
				// Shares currentLatlng, which is null until a shop is loaded or a point is tapped.
				case R.id.sendWechat:
					BaseWXChat wx = new BaseWXChat(ctx);
					wx.shareWebMapToWX(currentLatlng,sharePosition);
					break;
				}
			}
		});
		
	}

	/**
	 * 注册监听
	 */
	private void registerListener() {
		// Re-attaches all map callbacks. It runs at start-up and again after each route search
		// ends, because showStyleDialog detaches them first.
		shopAMap.setOnMapLoadedListener(this);
		shopAMap.setOnMapClickListener(this);
		shopAMap.setOnMarkerClickListener(this);
		shopAMap.setOnInfoWindowClickListener(this);
		shopAMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
	}

	/**
	 * 取消监听
	 */
	private void releaseListener() {
		// Leaves the map-loaded listener in place and detaches only the tap, marker and
		// info-window handling, so the map ignores taps while a route is calculated.
		shopAMap.setOnMapClickListener(null);
		shopAMap.setOnMarkerClickListener(null);
		shopAMap.setOnInfoWindowClickListener(null);
		shopAMap.setInfoWindowAdapter(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Same teardown as deactivate, for the case where the map did not call deactivate before
		// destruction.
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(myLocationListener);
			locationManagerProxy.destory();
		}
		locationManagerProxy = null;
		super.onDestroy();
	}

	/**
	 * 在地图上添加marker
	 */
	public void addMarker() {
		// Shop id 0 marks a plain position rather than a shop, so it gets the position icon and
		// title. Both branches need shopInfo and shopLatLng to be set.
		if(shopInfo.getShopid()==0){
			positionMarker = shopAMap.addMarker(new MarkerOptions()
			.position(shopLatLng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_selectposition))
			.anchor(0.5f, 0.5f).draggable(true).visible(true)
			.title("当前位置").snippet(shopInfo.getAddress()));
			positionMarker.showInfoWindow();
		} else {
			
			shopMarker = shopAMap.addMarker(new MarkerOptions()
			.position(shopLatLng)
			.title(shopInfo.getShopname())
			.snippet(shopInfo.getAddress())
			.anchor(0.5f, 0.5f)
			.draggable(true)
			.icon(BitmapDescriptorFactory
			.fromResource(R.drawable.ico_shop)));
			shopMarker.showInfoWindow();
		}
	}

	@Override
	public void onMapLoaded() {
		// With a shop, the camera zooms to level 13 on it. Without one, it centres on the cached
		// location, if any.
		if(shopInfo!=null){
			addMarker();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(shopLatLng,13);
			// endPoint is set in both onFinish and onCancel, so the route destination is filled
			// whether or not the camera animation completes.
			shopAMap.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
				@Override
				public void onFinish() {
					endPoint = AMapUtil.convertToLatLonPoint(shopLatLng);
				}
				@Override
				public void onCancel() {
					endPoint = AMapUtil.convertToLatLonPoint(shopLatLng);
					
				}
			});
			currentLatlng = shopLatLng;
		}else if(cpLatLng != null){
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(cpLatLng,13);
			shopAMap.animateCamera(cameraUpdate);
		}
	}

	/**
	 * 清除marker
	 */
	public void clearMarkers() {
		// Removes every overlay on the map, including markers, the location circle and any drawn
		// route.
		if (shopAMap != null) {
			shopAMap.clear();
		}
	}
	/**
	 * 动画效果
	 */
	public void jumpPoint(final Marker marker) {
		// Drops the marker from 100 screen pixels above the shop position onto the shop. It blends
		// the two coordinates with a BounceInterpolator over 1500 ms, in frames about 16 ms apart.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = shopAMap.getProjection();
		// Converts to screen pixels so the drop height is the same at any zoom, then converts back
		// to a coordinate.
		Point sPoint = proj.toScreenLocation(shopLatLng);
		sPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(sPoint);
		final long duration = 1500;
		
		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// At 750 ms the input to the interpolator is 0.5. Here t = 0 places the marker at
				// startLatLng and t = 1 places it on the shop.
				float t = interpolator.getInterpolation((float) elapsed/ duration);
				double lng = t * shopLatLng.longitude + (1 - t)* startLatLng.longitude;
				double lat = t * shopLatLng.latitude + (1 - t)* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				// The frame loop stops only once the interpolated value reaches 1.
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}
	
	/**
	 * 
	 * 显示进度框
	 */
	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint) {
		// The dialog is created on the calling thread, which must be the UI thread, before the
		// worker starts.
		progressDialog = ProgressDialog.show(this, null, "正在获取线路", true, true);
		final Route.FromAndTo fromAndTo = new Route.FromAndTo(startPoint, endPoint);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					routeResult = Route.calculateRoute(
							shopinfo_map.this, fromAndTo, mode);
					// If the user cancelled the dialog, the result is discarded and only the map
					// listeners are restored on the main thread.
					if (progressDialog.isShowing()) {
						Message message = routeHandler.obtainMessage();
						message.what = 2002;
						routeHandler.sendMessage(message);
					} else {
						routeHandler.post(new Runnable() {
							@Override
							public void run() {
								registerListener();
							}
						});
					}
				} catch (AMapException e) {
					// Both the success path and this failure path end in registerListener, through
					// message 2002 or 2004.
					Message msg = new Message();
					msg.what = 2004;
					msg.obj = e.getErrorMessage();
					routeHandler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only the shop marker bounces and resets the share address; other markers fall through.
		if (marker.equals(shopMarker)) {
			sharePosition = shopInfo.getAddress();
			jumpPoint(marker);
		}
		// Returning false leaves the click to the map's own marker handling.
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Taps place a point only in pick mode, when no shop was given or chosen from the search
		// list.
		if(shopInfo == null){
			currentShop = new ShopInfo();
			currentShop.setLatitude(latLng.latitude+"");
			currentShop.setLongitude(latLng.longitude+"");
			clearMarkers();
			// clearMarkers has just removed every overlay, so only the new point remains on the
			// map. The point also becomes the route destination.
			endPoint = AMapUtil.convertToLatLonPoint(latLng);
			positionMarker = shopAMap.addMarker(new MarkerOptions()
			.position(latLng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_selectposition))
			.anchor(0.5f, 0.5f).draggable(true).visible(true)
			.title("当前选中位置").snippet(""));
			// The empty snippet makes getInfoContents start a reverse-geocode thread for this
			// point.
			positionMarker.showInfoWindow();
			currentLatlng = latLng;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Taps on position or search markers are ignored. Any other marker is the shop marker,
		// which closes this screen.
		if (marker.equals(positionMarker) || marker.equals(searchMarker)) {
			return;
		} else {
			if (isFinish.equals("false")) {
				Intent intent = new Intent(this, shopinfo.class);
				intent.putExtra("sid",shopInfo.getShopid() + "");
				startActivity(intent);
			}
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * 弹出Dialog,选择路径规划方案
	 */
	public void showStyleDialog() {
		// Item positions 0 to 2 set the route mode and start a route search with map listeners
		// detached. Position 3 launches an installed external map app instead.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				/**
				 * 公交
				 */
				case 0:
					mode = 0;
					releaseListener();
					searchRouteResult(startPoint, endPoint);
					break;
				/**
				 * 自驾
				 */
				case 1:
					mode = 10;
					releaseListener();
					searchRouteResult(startPoint, endPoint);
					break;
				/**
				 * 步行
				 */
				case 2:
					mode = 23;
					releaseListener();
					searchRouteResult(startPoint, endPoint);
					break;
				/**
				 * 高德
				 */
				case 3:
					boolean result =AMapUtil.isInstallerGDMap(ctx);
					if(result){
						Intent intent = new Intent();
						intent = getPackageManager().getLaunchIntentForPackage("com.autonavi.minimap");
						startActivity(intent);						
					}else{
						ToastUtil.toastLong(ctx, "手机未安装高德地图");
					}
					break;
				}
				// Runs after every choice, so the dialog always closes.
				alertDialog.dismiss();
			}
		};
		alertDialog = new AlertDialog.Builder(ctx).setAdapter(new ModeChoiceAdapter(ctx), listener).show();
	}

	/**
	 * Builds the info-window body: a short address view for position markers, or a shop card with
	 * picture, title, address and a route button.
	 */
	class MyInfoWindowAdapter implements AMap.InfoWindowAdapter {

		public MyInfoWindowAdapter() {

		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame and uses getInfoContents for the
			// body.
			return null;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			View view = null;
			String addr = "";
			if (marker.equals(positionMarker) || marker.equals(searchMarker)) {
				view = LayoutInflater.from(ctx).inflate(R.layout.position_info,null);
				content = ((TextView) view.findViewById(R.id.snippet));
				addr = marker.getSnippet().toString();
				// An empty snippet on the picked-point marker starts a background address lookup.
				// The view is returned at once, and message GETPOSITION fills content later.
				if (marker.equals(positionMarker)&& StringUtil.isNullOrEmpty(addr)) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							String pos = AMapUtil.getFromLatLng(ctx, marker.getPosition());
							Message msg = Message.obtain();
							msg.what = GETPOSITION;
							msg.obj = pos;
							routeHandler.sendMessage(msg);
						}
					});
					thread.start();
					return view;
				}
				// Long addresses are cut to 10 characters plus an ellipsis; for example, a
				// 14-character address shows its first 10 characters and "...".
				if (addr.length() > 10) {
					addr = addr.substring(0, 10) + "...";
				}
				content.setText(addr);
			} else {
				view = LayoutInflater.from(ctx).inflate(R.layout.custom_info_contents,null);
				ScaleImageView badge = (ScaleImageView) view.findViewById(R.id.badge);
				LinearLayout goto_there = (LinearLayout) view.findViewById(R.id.goto_there);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView snippet = (TextView) view.findViewById(R.id.snippet);
				// Uses the current shopInfo picture, so the card depends on shopInfo being the
				// marker's shop.
				mImageFetcher.loadImage(shopInfo.getMainpic(), badge);
				addr = marker.getSnippet();
				if (addr.length() > 10) {
					addr = addr.substring(0, 10) + "...";
				}
				title.setText(marker.getTitle());
				snippet.setText(addr);
				goto_there.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showStyleDialog();
					}
				});
			}
			return view;
		}
	}

	/**
	 * Forwards each AMap fix to the map's blue dot and keeps the latest description, coordinate
	 * and route origin. The plain Location callback and the status callbacks do nothing.
	 */
	class MyLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation location) {
			// Relies on activate having stored the map's listener, since it is set to null after
			// deactivate.
			locationChangedListener.onLocationChanged(location);
			currentPosition = location.getExtras().getString("desc");
			cpLatLng = new LatLng(location.getLatitude(),location.getLongitude());
			startPoint = AMapUtil.convertToLatLonPoint(cpLatLng);
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}
	}
	
	/**
	 * Reads only the first PDU of an incoming SMS. When its body matches the share text it returns
	 * early, and no branch takes any further action.
	 */
	class SMSBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if(pdusObj.length!=0){
					Object p = pdusObj[0];
					SmsMessage sms = SmsMessage.createFromPdu((byte[])p);
					String msgTxt = sms.getMessageBody();
					if(msgTxt.trim().equals("我在"+sharePosition+"...来自莞吃莞喝")){
						return;
					}
				}
			}
		}
		
	}
	
	//---------------------路径规划---------------------
	@Override
	public void onClick(View view) {
		// Step switcher for a drawn route. Each overlay call's return value decides whether the
		// button just pressed stays enabled, and the opposite button is always re-enabled.
		switch (view.getId()) {
		case R.id.pre_index:
			// Assumes a route overlay exists, which holds only after a non-bus route result has
			// been drawn.
			isEnabled = routeOverlay.showPrePopInfo();
			pre.setEnabled(isEnabled);
			next.setEnabled(true);
			if(!isEnabled){
				pre.setBackgroundResource(R.drawable.prev_disable);
				next.setBackgroundResource(R.drawable.btn_route_next);
			}else {
				pre.setBackgroundResource(R.drawable.btn_route_pre);
				next.setBackgroundResource(R.drawable.btn_route_next);
			}
			break;
		case R.id.next_index:
			isEnabled = routeOverlay.showNextPopInfo();
			next.setEnabled(isEnabled);
			pre.setEnabled(true);
			if(!isEnabled){
				pre.setBackgroundResource(R.drawable.btn_route_pre);
				next.setBackgroundResource(R.drawable.next_disable);
			}else {
				pre.setBackgroundResource(R.drawable.btn_route_pre);
				next.setBackgroundResource(R.drawable.btn_route_next);
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Handles the first press only, ignoring key repeats, and always consumes Back. In map
		// mode the screen closes; in search mode the map view is restored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0)) {
			if(model.equals("map")){
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}else if(model.equals("search")){
				fl_map.setVisibility(View.VISIBLE);
				ll_search_result.setVisibility(View.GONE);
				search_submit.setVisibility(View.GONE);
				ll_clear.setVisibility(View.GONE);
				model = "map";
				search.setText("");
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * 本地搜索关键字，跳转到地图显示
	 */
	class MyItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Turns a search hit into the current target: the map is redrawn around it, and it becomes
		 * the share address and the route destination.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Setting shopInfo leaves pick mode, so later map taps no longer place points.
			shopInfo = list.get(position);
			currentShop = shopInfo;
			if(!StringUtil.isNullOrEmpty(shopInfo.getLatitude())&&
					!StringUtil.isNullOrEmpty(shopInfo.getLongitude())){
				fl_map.setVisibility(View.VISIBLE);
				ll_search_result.setVisibility(View.GONE);//搜索结果列表隐藏
				shopLatLng = new LatLng(Double.parseDouble(shopInfo.getLatitude()),Double.parseDouble(shopInfo.getLongitude())); 		
				clearMarkers();
				addMarker();
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(shopLatLng,13);
				shopAMap.animateCamera(cameraUpdate);
				sharePosition = shopInfo.getAddress();
				search_submit.setVisibility(View.GONE);
				ll_clear.setVisibility(View.GONE);
				search.setText("");
				model = "map";
				// Makes an info-window tap open this shop's detail screen.
				isFinish = "false";
				currentLatlng = shopLatLng;
				endPoint = AMapUtil.convertToLatLonPoint(shopLatLng);
			}else{
				ToastUtil.toastShort(ctx, "该商家未提供坐标");
			}
		}
	}
	
	/**
	 * Asks the user to log in. OK opens the login screen with the finish flag, and both buttons
	 * close the dialog.
	 */
	public void noLogin(){
		vdialog = new VersionDialog(ctx, R.style.commondialog, "你还未登录", "是否现在登录？", new VersionDialog.CommonDialogListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.dialog_ok) {
					Intent intent = new Intent(ctx, UserLogin.class);
					intent.putExtra("finish", true);
					ctx.startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					vdialog.dismiss();
				} else if (view.getId() == R.id.dialog_cancel) {
					vdialog.dismiss();
				}
			}
		});
		vdialog.show();
	}
	VersionDialog vdialog;
	@Override
	protected void onRestart() {
		super.onRestart();
		// Picks up a user id saved while the login screen was open.
		loginUserId = spf.loadStringSharedPreference("userid");
	}
	
	/**
	 * Back-button version of the Back key logic, except that it has no repeat check.
	 */
	class listener_goback implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(model.equals("map")){
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}else if(model.equals("search")){
				fl_map.setVisibility(View.VISIBLE);
				ll_search_result.setVisibility(View.GONE);
				search_submit.setVisibility(View.GONE);
				ll_clear.setVisibility(View.GONE);
				search.setText("");
				model = "map";
			}
		}

	}
}
