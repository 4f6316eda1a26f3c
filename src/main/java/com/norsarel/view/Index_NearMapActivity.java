/*
 * Shows shops near the device on an AMap map and lets the user step through them, search shops by
 * keyword, plan a bus, driving or walking route to the selected one, and share or book it. init
 * reads the last known location, starts a background request for nearby shops and wires the views.
 * Worker threads never touch views; they post what-codes to handler, which updates the UI on the
 * main thread. Selection state (curIndex, selectedMarker, currentShop, currentLatlng,
 * sharePosition, endPoint) is shared by marker clicks, the previous/next buttons, search results
 * and info windows, so it is updated together. The model string switches between the map and
 * search screens, and showMode switches between stepping through shops and stepping through a
 * drawn route.
 */
package com.norsarel.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.CancelableCallback;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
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
import com.amap.api.search.route.Route.FromAndTo;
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
import com.norsarel.util.ShowDialog;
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

/*
 * 附近商家，路线，分享功能
 */
public class Index_NearMapActivity extends FragmentActivity implements
		OnInfoWindowClickListener, OnMapLoadedListener, OnMarkerClickListener,
		OnMapClickListener, OnClickListener {

	private ShopInfo currentShop; // 当前选中的商家
	private LatLng currentLatlng; // 当前选中商家的经纬度

	/**
	 * Written by the route worker thread in searchRouteResult and read by handler case 2002 after
	 * that message arrives. The whole list goes to the bus screen; driving and walking draw only
	 * its first element.
	 */
	private List<Route> routeResult;

	private Button search_submit;
	/**
	 * Compared against in the info window adapter and in onInfoWindowClick, so the
	 * current-position marker gets its own reverse-geocoding info window and ignores clicks.
	 */
	private Marker positionMarker;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set before init because init uses it for preferences, location, dialogs and
		// the map.
		setContentView(R.layout.common_map);
		context = Index_NearMapActivity.this;
		init();
	}

	/**
	 * The default constructor binds this Handler to the thread that builds the activity, the main
	 * thread, so every case here may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				String position = (String) msg.obj;
				// sharePosition and the shop address are stored before the empty check. A failed
				// lookup therefore clears sharePosition, and the navigate and share buttons then
				// refuse to act.
				sharePosition = position;
				currentShop.setAddress(position);
				positionMarker.setSnippet(position);
				if (StringUtil.isNullOrEmpty(position))
					position = "获取失败";
				content.setText(position);
				break;
			case 1000: // 搜索结果
				search_loading.setVisibility(View.GONE);
				// parseResult fills list before the adapter is built over it, and the keyboard is
				// hidden so the results are visible.
				parseResult((String) msg.obj);
				listView.setAdapter(new SResultAdapter(context, list, newContent));
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				listView.setOnItemClickListener(new MyItemClickListener());
				break;
			case 2002: // 路线查询完成
				progressDialog.dismiss();
				if (mode == 0) {
					// Restores the map listeners that showStyleDialog released before the route
					// query.
					registerListener();
					if (routeResult != null && routeResult.size() > 0) {
						// The bus routes are handed over through a static field rather than the
						// Intent.
						Constants.bus_route = routeResult;
						Intent intent = new Intent(Index_NearMapActivity.this, BusRoutesActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else {
						ToastUtil.toastShort(context, "抱歉，未找到相关路线，请选择其他方式");
					}
				} else {
					if (mode == 10) {
						title.setText("自驾方案");
					} else if (mode == 23) {
						title.setText("步行方案");
					}
					// Driving and walking draw the first route on this map. showMode 2 makes the
					// previous/next buttons step through the overlay instead of through shops, and
					// previous starts disabled because the overlay begins at its first step.
					if (routeResult != null && routeResult.size() > 0) {
						route = routeResult.get(0);
						if (route != null) {
							// Removes the earlier overlay so that successive routes do not stack
							// on the map.
							if (routeOverlay != null) routeOverlay.removeFormMap();
							routeOverlay = new RouteOverlay(context, nearMap, route);
							showMode = 2;
							pre.setEnabled(false);
							ll_daohang.setVisibility(View.GONE);
							rl_search.setVisibility(View.GONE);
							pre.setBackgroundResource(R.drawable.prev_disable);
							routeOverlay.addMarkerLine();
						}
					}
				}
				break;
			// Falls through to 2004 on purpose: a failed search first hides the search spinner,
			// then shows the error text carried in msg.obj.
			case 1001:
				search_loading.setVisibility(View.GONE);
			case 2004: // 出错提示
				registerListener();
				progressDialog.dismiss();
				ToastUtil.toastShort(Index_NearMapActivity.this, (String) msg.obj);
				break;
			case 7001: // 附近商家加载失败
				progressDialog.dismiss();
				ToastUtil.toastShort(context, "附近商家加载失败");
				break;
			case 7000: // 附近商家加载完成
				progressDialog.dismiss();
				// Markers are added only when AMapUtil.checkReady accepts the map.
				if (AMapUtil.checkReady(context, nearMap)) {
					addMarkerToMap();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Also the key into markers and the index into shopInfos; addMarkerToMap keeps the two
	 * aligned.
	 */
	private int curIndex = 0;// 当前点击的Marker在markers中的下标
	private int mode = 0; // 路线方式：0公交，10自驾，23步行
	private UiSettings uiSettings;
	private TextView title;
	private LinearLayout rl_search ;


	public void init() {
		spf = new SharedPreferencesUtils(context, null);
		loginUserId = spf.loadStringSharedPreference("userid");
		myLocationListener = new Index_NearMapActivity.MyLocationListener();
		list = new ArrayList<ShopInfo>();
		mImageFetcher = new ImageFetcher(this, 70);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		title = (TextView) findViewById(R.id.title_name);
		title.setText(getTitle());
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);

		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same behaviour as the back key in onKeyDown: leave the activity from the map
				// screen, return to the map from the search screen.
				if (model.equals("map")) {
					finish();
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else if (model.equals("search")) {
					fl_map.setVisibility(View.VISIBLE);
					ll_search_result.setVisibility(View.GONE);
					search_submit.setVisibility(View.GONE);
					ll_clear.setVisibility(View.GONE);
					search.setText("");
					model = "map";
				}
			}
		});
		locationManagerProxy = LocationManagerProxy.getInstance(context);
		locationManagerProxy.setGpsEnable(true);
		Location location = locationManagerProxy
				.getLastKnownLocation("lbs");
		// Without a last known fix the activity finishes at once and skips the rest of setup, so
		// no view, map or listener below is initialised.
		if (location == null) {
			ToastUtil.toastShort(context, "无法获取当前位置");
			finish();
			return;
		}
		cpLatLng = new LatLng(location.getLatitude(), location.getLongitude());

		// Shown before the thread starts because the thread only sends its request while this
		// dialog is showing.
		progressDialog = ShowDialog.showDialog(context, "正在加载附近商家，请稍候...");

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("lat", cpLatLng.latitude + "");
				maps.put("lng", cpLatLng.longitude + "");
				if (progressDialog.isShowing()) {
					try {
						// The response is kept in the result field rather than in the message;
						// parseAllShopInfo reads it after the 7000 message arrives on the main
						// thread.
						result = httpclient
								.requestByPost(
										"http://203.0.113.10/api/shop/shop_bynear.php",
										maps, 10000);
						Message message = handler.obtainMessage();
						message.what = "-8".equals(result) || "-9".equals(result) ? 7001 : 7000; // httpclient answers a failure with -8/-9
						handler.sendMessage(message);
					} catch (Exception e) {
						Message message = handler.obtainMessage();
						message.what = 7001;
						handler.sendMessage(message);
					}
				}
			}
		});
		thread.start();

		// The initial route start is the last known fix; MyLocationListener replaces it on every
		// later update.
		startPoint = AMapUtil.convertToLatLonPoint(cpLatLng);

		// 搜索布局
		rl_search = (LinearLayout) findViewById(R.id.rl_search);
		// 切换路线图/商家地图
		ll_change = (LinearLayout) findViewById(R.id.ll_change);
		ll_change.setVisibility(View.VISIBLE);
		// 导航布局
		ll_daohang = (LinearLayout) findViewById(R.id.ll_daohang);
		// 导航
		ll_dh = (LinearLayout) findViewById(R.id.lin_dh);
		fl_map = (FrameLayout) findViewById(R.id.fl_map);
		// 搜索为空提示
		empty_tip = (TextView) findViewById(R.id.result_empty_tip);
		// 确定搜索
		search_submit = (Button) findViewById(R.id.search_submit);
		// 搜索等待标志
		search_loading = (LinearLayout) findViewById(R.id.search_loading);
		// 搜索结果
		ll_search_result = (LinearLayout) findViewById(R.id.ll_search_result);
		listView = (ListView) findViewById(R.id.search_list);

		ll_dh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation needs an address, which is set by marker selection, search selection
				// or the position lookup.
				if (StringUtil.isNullOrEmpty(sharePosition)) {
					ToastUtil.toastShort(context, "导航地址不存在");
				} else {
					showStyleDialog();
				}
			}

		});

		ll_fx = (LinearLayout) findViewById(R.id.lin_fx);
		ll_fx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (StringUtil.isNullOrEmpty(sharePosition)) {
					ToastUtil.toastShort(context, "请选择目标分享");
				} else {
					popupShare(arg0);
				}
			}
		});

		ll_clear = (LinearLayout) findViewById(R.id.clear);
		ll_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				search.setText("");
			}
		});

		search = (EditText) findViewById(R.id.shop_search);
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the search field enters search mode: the map is hidden and the result
				// list, submit and clear controls are shown.
				fl_map.setVisibility(View.GONE);
				ll_search_result.setVisibility(View.VISIBLE);
				search_submit.setVisibility(View.VISIBLE);
				ll_clear.setVisibility(View.VISIBLE);
				model = "search";
			}
		});

		search_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The keyword is copied into a field on the main thread before the worker reads
				// it.
				newContent = search.getText().toString();
				if (StringUtil.isNullOrEmpty(newContent)) {
					ToastUtil.toastShort(context, "请输入关键字");
				} else {
					// Earlier results are cleared so that they do not mix with the new ones;
					// parseResult appends to this list.
					list.clear();
					empty_tip.setVisibility(View.GONE);
					search_loading.setVisibility(View.VISIBLE);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> maps = new HashMap<String, String>();
							maps.put("keyword", newContent);
							try {
								String result = httpclient
										.requestByPost(
												"http://203.0.113.10/api/shop/shop_search.php",
												maps, 8);
								Message message = Message.obtain();
								message.what = 1000;
								message.obj = result;
								handler.sendMessage(message);
							} catch (Exception e) {
								e.printStackTrace();
								Message message = Message.obtain();
								message.what = 1001;
								message.obj = "搜索失败，请稍后重试";
								handler.sendMessage(message);
							}
						}
					});
					thread.start();
				}
			}
		});
		next = (ImageButton) findViewById(R.id.next_index);
		pre = (ImageButton) findViewById(R.id.pre_index);
		// Previous starts with its disabled look because curIndex starts at 0.
		pre.setBackgroundResource(R.drawable.prev_disable);
		next.setOnClickListener(this);
		pre.setOnClickListener(this);

		// The map and its location style are set up only once, while nearMap is still null.
		if (nearMap == null) {
			nearMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView))
							.getMap();

			MyLocationStyle myLocationStyle = new MyLocationStyle();
			myLocationStyle.myLocationIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.location_marker));
			myLocationStyle.strokeColor(Color.BLUE);
			myLocationStyle.strokeWidth(5);

			nearMap.setMyLocationStyle(myLocationStyle);
		}
		uiSettings = nearMap.getUiSettings();
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		// Listeners are registered here and released only around a route query.
		registerListener();
		nearMap.setLocationSource(new LocationSource() {

			@Override
			public void activate(OnLocationChangedListener listener) {
				// The map's listener is kept so MyLocationListener can forward fixes to it;
				// deactivate clears it.
				locationChangedListener = listener;
				if (locationManagerProxy == null) {
					locationManagerProxy = LocationManagerProxy.getInstance(context);
				}
				if (currentPosition != null)
					ToastUtil.toastShort(context, "当前位置：" + currentPosition);
				// Marks the fix taken in init, not later fixes.
				nearMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.location_marker))
						.position(cpLatLng).anchor(0.5f, 0.5f));
				nearMap.addCircle(new CircleOptions().strokeColor(Color.BLUE)
						.strokeWidth(5));
				locationManagerProxy.setGpsEnable(true);
				// Requests updates through MyLocationListener every 5000 ms or 10 m.
				locationManagerProxy.requestLocationUpdates(
						"lbs", 5000, 10,
						myLocationListener);
			}

			@Override
			public void deactivate() {
				locationChangedListener = null;
				if (locationManagerProxy != null) {
					locationManagerProxy.removeUpdates(myLocationListener);
					locationManagerProxy.destory();
				}
				// Dropping the proxy makes a later activate obtain a new instance.
				locationManagerProxy = null;
			}
		});
		nearMap.setMyLocationEnabled(true);
		// The navigation bar has no measured height yet during onCreate, so it is read 200 ms
		// later. popupShare uses it as the popup's vertical offset so the popup sits above that
		// bar.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dh_height = ll_daohang.getHeight();
			}
		}, 200);
	}

	/**
	 * 注册监听
	 */
	public void registerListener() {
		// Pairs with releaseListener; while a route query runs, clicks on markers and info windows
		// cannot change the selection.
		nearMap.setOnMapLoadedListener(this);
		nearMap.setOnMapClickListener(this);
		nearMap.setOnMarkerClickListener(this);
		nearMap.setOnInfoWindowClickListener(this);
		nearMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
	}

	/**
	 * 释放监听
	 */

	public void releaseListener() {
		nearMap.setOnMapLoadedListener(null);
		nearMap.setOnMapClickListener(null);
		nearMap.setOnMarkerClickListener(null);
		nearMap.setOnInfoWindowClickListener(null);
		nearMap.setInfoWindowAdapter(null);
	}

	public void addMarkerToMap() {

		// markers is rebuilt on each load; an empty parse, including a failed JSON parse, ends
		// with the failure toast.
		shopInfos = parseAllShopInfo();
		markers = new HashMap<Integer, Marker>();
		if (shopInfos.isEmpty()) {
			ToastUtil.toastShort(context, "附近商家加载失败");
			return;
		}

		LatLng fLatLng;
		// The first shop's coordinates, or the second shop's when the first has none, give a
		// provisional endPoint and currentLatlng.
		if (!StringUtil.isNullOrEmpty(shopInfos.get(0).getLatitude())
				&& !StringUtil.isNullOrEmpty(shopInfos.get(0).getLongitude())) {
			fLatLng = new LatLng(Double.parseDouble(shopInfos.get(0)
					.getLatitude()), Double.parseDouble(shopInfos.get(0).getLongitude()));
		} else {
			fLatLng = new LatLng(Double.parseDouble(shopInfos.get(1)
					.getLatitude()), Double.parseDouble(shopInfos.get(1).getLongitude()));
		}

		endPoint = AMapUtil.convertToLatLonPoint(fLatLng);

		// The first shop becomes the current one and the share address comes from it, even if it
		// has no coordinates.
		currentShop = shopInfos.get(0);
		currentLatlng = fLatLng;
		sharePosition = shopInfos.get(0).getAddress();

		// Shops without coordinates are removed in place, so marker keys and titles match
		// shopInfos indices. Example: if index 1 has no coordinates, it is removed and i goes back
		// to 0; the loop then reaches the old index 2 as 1, and it is stored under key 1 with
		// title "1".
		for (int i = 0; i < shopInfos.size(); i++) {
			ShopInfo si = new ShopInfo();
			ShopInfo shop = shopInfos.get(i);
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ico_shop);
			// 判断经纬度是否为空
			if (!StringUtil.isNullOrEmpty(shopInfos.get(i).getLatitude())
					&& !StringUtil.isNullOrEmpty(shopInfos.get(i).getLongitude())) {
				LatLng latLng = new LatLng(Double.parseDouble(shop.getLatitude()),
						Double.parseDouble(shop.getLongitude()));
				Marker marker = nearMap.addMarker(new MarkerOptions()
						.position(latLng)
						.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
						.title(i + "").snippet(shop.getShopname()));
				marker.setObject(shop.getShopid());
				// The first placed marker starts selected with its info window open, matching
				// curIndex 0.
				if (i == 0) {
					marker.showInfoWindow();
					selectedMarker = marker;
					endPoint = AMapUtil.convertToLatLonPoint(marker.getPosition());
				}
				markers.put(i, marker);
			} else {
				shopInfos.remove(i);
				i--;
			}
		}
	}

	public void clearMarkers() {
		if (nearMap != null) {
			// Removes every marker and overlay on the map, including the nearby shop markers.
			nearMap.clear();
		}
	}

	/**
	 * 解析搜索到的Json数据
	 * 
	 * @param result
	 */
	private void parseResult(String result) {
		try {
			// A count below 1 shows the empty tip. A JSON error also shows it, but entries parsed
			// before the error stay in list.
			JSONObject jsonObject = new JSONObject(result);
			int resultCount = jsonObject.getInt("count");
			if (resultCount < 1) {
				empty_tip.setVisibility(View.VISIBLE);
			} else {
				JSONArray array = jsonObject.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject2 = (JSONObject) array.opt(i);
					int shopid = jsonObject2.getInt("shopid");
					String name = jsonObject2.getString("shopname");
					String area = jsonObject2.getString("townname");
					String caixi = jsonObject2.getString("foodname");
					String address = jsonObject2.getString("address");
					String lat = jsonObject2.getString("latitude");
					String lng = jsonObject2.getString("longitude");
					String mainpic = jsonObject2.getString("mainpic");
					ShopInfo s = new ShopInfo();
					s.setAddress(address);
					s.setLatitude(lat);
					s.setLongitude(lng);
					s.setMainpic(mainpic);
					s.setShopname(name);
					s.setShopid(shopid);
					s.setFoodname(caixi);
					s.setTownname(area);
					list.add(s);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			empty_tip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 分享
	 */
	private void popupShare(View v) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The popup is half the display width.
		int pWidth = wm.getDefaultDisplay().getWidth() / 2;
		View shareView = LayoutInflater.from(context).inflate(R.layout.share,
				null);
		final PopupWindow popupWindow = new PopupWindow(context);
		popupWindow.setContentView(shareView);
		popupWindow.setWidth(pWidth);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.shareBottomPopupAnimation);
		ColorDrawable dw = new ColorDrawable(Color.HSVToColor(0x11, new float[] {
				0, 0, 255 }));
		// A background drawable is set so that, with outside touch enabled, a touch outside the
		// popup dismisses it.
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		// Anchored to the bottom-right corner and raised by the navigation bar height measured in
		// init.
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) dh_height);
		popupWindow.update();
		
		RadioGroup radioGroup = (RadioGroup) shareView.findViewById(R.id.share_group);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.sendSMS:
					// Opens the SMS composer with no recipient and a message that embeds
					// sharePosition.
					String content = "我通过#美味随行美食手机客户端#在" + sharePosition + "发现好吃的，推荐你也来美味随行;看看吧！点击下载美味随行：（http://app.example/download）";
					Uri uri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", content);
					startActivity(it);
					break;
				case R.id.sendMMS:
					// This option requires a logged-in user. It opens UserBooks with the current
					// shop and fromMap 1, then closes this activity.
					if (StringUtil.isNullOrEmpty(loginUserId)) {
						noLogin();
					} else {
						if (currentShop != null) {
							Intent intent = new Intent(Index_NearMapActivity.this,
									UserBooks.class);
							intent.putExtra("shopInfo", currentShop);
							intent.putExtra("fromMap", 1);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							finish();
						} else {
							ToastUtil.toastLong(context, "分享的商家有误");
						}
					}
					break;
				case R.id.sendWechat:
					BaseWXChat wx = new BaseWXChat(context);
					// Shares the current coordinates and address.
					wx.shareWebMapToWX(currentLatlng, sharePosition);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Parses the nearby-shop response in the result field. On a JSON error it returns the shops
	 * parsed so far, which may be none.
	 */
	public List<ShopInfo> parseAllShopInfo() {
		List<ShopInfo> list = new ArrayList<ShopInfo>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONArray("result");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				ShopInfo shop = new ShopInfo();
				shop.setShopname(object.getString("shopname"));
				shop.setAddress(object.getString("address"));
				shop.setLatitude(object.getString("latitude"));
				shop.setLongitude(object.getString("longitude"));
				shop.setMainpic(object.getString("mainpic"));
				shop.setShopid(object.getInt("shopid"));
				list.add(shop);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 自定义信息窗口内容
	 */

	class MyInfoWindowAdapter implements InfoWindowAdapter {

		/**
		 * Returning null keeps the map's default frame and fills it with getInfoContents.
		 */
		@Override
		public View getInfoWindow(Marker arg0) {
			// 返回 null 即使用默认的窗口
			return null;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			View localView = null;
			// 当前位置的标记点的信息框
			if (marker.equals(positionMarker)) {
				localView = LayoutInflater.from(context).inflate(
						R.layout.position_info, null);
				content = (TextView) localView.findViewById(R.id.snippet);
				// Reverse geocoding runs off the main thread; the content view is assigned first
				// so that handler case 10 can write the address into it.
				Thread thread = new Thread( new Runnable() {
					@Override
					public void run() {
						String pos = AMapUtil.getFromLatLng(context, marker.getPosition());
						android.os.Message msg = Message.obtain();
						msg.what = 10;
						msg.obj = pos;
						handler.sendMessage(msg);
					}
				});
				thread.start();
			}

			// 其他标记点的信息框
			else {
				localView = LayoutInflater.from(context).inflate(
						R.layout.custom_info_contents, null);
				ScaleImageView badge = (ScaleImageView) localView.findViewById(R.id.badge);
				LinearLayout goto_there = (LinearLayout) localView.findViewById(R.id.goto_there);
				TextView title = (TextView) localView.findViewById(R.id.title);
				TextView snippet = (TextView) localView.findViewById(R.id.snippet);
				// 从搜索列表选中商家时使用shopInfo，否则按标记点的下标取shopInfos
				String url;
				String address;
				String name;
				// The marker added from a search result has the shop name as its title, not an
				// index, so its data comes from shopInfo.
				if (shopInfo != null && marker.equals(shopMarker)) {
					url = shopInfo.getMainpic();
					address = shopInfo.getAddress();
					name = shopInfo.getShopname();
				} else {
					// Nearby markers carry their shopInfos index as title, as set in
					// addMarkerToMap.
					int shopIndex = Integer.parseInt(marker.getTitle());
					address = shopInfos.get(shopIndex).getAddress();
					name = shopInfos.get(shopIndex).getShopname();
					url = shopInfos.get(shopIndex).getMainpic();
				}

				mImageFetcher.loadImage(url, badge);
				// Addresses longer than 10 characters are cut: a 14-character address shows its
				// first 10 characters followed by "...".
				if (address.length() > 10) {
					address = address.substring(0, 10) + "...";
				}
				title.setText(name);
				snippet.setText(address);
				goto_there.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the travel-mode dialog for the selected marker.
						showStyleDialog();
					}
				});
			}
			return localView;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		if (marker.equals(positionMarker)) {
			// 点击的时候，窗口的事件响应，当前位置不响应
		} else {
			// Opens the shop screen with the marker's shop id only while isFinish is "false".
			if (isFinish.equals("false")) {
				Intent intent = new Intent();
				intent.putExtra("sid", marker.getObject().toString());
				intent.putExtra("isFinish", "false");
				intent.setClass(context, shopinfo.class);
				context.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}
	}

	/**
	 * 商家的导航方式选择
	 */
	public void showStyleDialog() {
		// Item indices 0, 1 and 2 map to route modes 0, 10 and 23; item 3 launches the external
		// map app.
		alertDialog = new AlertDialog.Builder(context).setAdapter(
				new ModeChoiceAdapter(context), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							mode = 0;
							// Listeners are released before the query; handler case 2002 (bus) and
							// case 2004 (error) register them again.
							releaseListener();
							// The route always ends at the selected marker's current position,
							// whatever endPoint held before.
							endPoint = AMapUtil.convertToLatLonPoint(selectedMarker.getPosition());
							searchRouteResult(startPoint, endPoint);
							break;
						case 1:
							mode = 10;
							releaseListener();
							endPoint = AMapUtil.convertToLatLonPoint(selectedMarker.getPosition());
							searchRouteResult(startPoint, endPoint);
							break;
						case 2:
							mode = 23;
							releaseListener();
							endPoint = AMapUtil.convertToLatLonPoint(selectedMarker.getPosition());
							searchRouteResult(startPoint, endPoint);
							break;
						case 3:
							// Launches the package only when AMapUtil reports it installed;
							// otherwise a toast is shown.
							boolean result = AMapUtil.isInstallerGDMap(context);
							if (result) {
								Intent intent = new Intent();
								intent = getPackageManager().getLaunchIntentForPackage(
										"com.autonavi.minimap");
								startActivity(intent);
							} else {
								ToastUtil.toastLong(context, "手机未安装高德地图");
							}
							break;
						default:
							break;
						}
						alertDialog.dismiss();
					}
				}).show();
	}

	/**
	 * 查找路线图
	 * 
	 * @param startPoint
	 *            开始地址坐标
	 * @param endPoint
	 *            结束地址坐标
	 */
	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint) {
		// The dialog is cancelable; if the user cancels before the route returns, isShowing is
		// false and no 2002 message is sent.
		progressDialog = ProgressDialog.show(context, null, "正在获取线路", true, true);

		FromAndTo fromAndTo = new FromAndTo(startPoint, endPoint);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocking route call on the worker thread, using the mode chosen in
					// showStyleDialog.
					routeResult = Route.calculateRoute(context, fromAndTo,
							mode);
					if (progressDialog.isShowing()) {
						android.os.Message message = handler.obtainMessage();
						message.what = 2002;
						handler.sendMessage(message);
					}
				} catch (AMapException e) {
					android.os.Message msg = new android.os.Message();
					msg.what = 2004;
					msg.obj = e.getErrorMessage();
					handler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Selecting any marker updates selectedMarker, so the route dialog targets it.
		marker.showInfoWindow();
		selectedMarker = marker;
		// The search marker's title is a shop name, so it returns before parsing the title as an
		// index.
		if (marker.equals(shopMarker)) {
			return false;
		}
		curIndex = Integer.parseInt(marker.getTitle());
		sharePosition = shopInfos.get(curIndex).getAddress();
		currentLatlng = marker.getPosition();
		currentShop = shopInfos.get(curIndex);
		// Returning false keeps the map's default marker-click handling.
		return false;
	}

	@Override
	public void onMapLoaded() {
		// Centres on the starting fix at zoom level 13 once the map has loaded.
		nearMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cpLatLng, 13));
	}

	public void addMarker() {
		// Used after a search selection has cleared the map, so this becomes the only shop marker.
		shopMarker = nearMap.addMarker(new MarkerOptions().position(shopLatLng)
				.title(shopInfo.getShopname()).snippet(shopInfo.getAddress())
				.anchor(0.5f, 0.5f).draggable(true)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_shop)));
		shopMarker.setObject(shopInfo.getShopid());
		shopMarker.showInfoWindow();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(shopLatLng, 13);// 13地图缩放比例级别
		nearMap.animateCamera(cameraUpdate, new CancelableCallback() {

			@Override
			public void onFinish() {
				// endPoint is updated only when the camera animation finishes; a cancelled
				// animation leaves the previous value.
				endPoint = AMapUtil.convertToLatLonPoint(shopLatLng);
			}

			@Override
			public void onCancel() {
			}
		});
		// Set at once, so the route dialog uses this marker even before the animation ends.
		selectedMarker = shopMarker;
	}

	@Override
	public void onMapClick(LatLng latlng) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre_index:
			// showMode 1 steps through shops; any other value steps through routeOverlay, which
			// exists once a route has been drawn.
			if (showMode == 1) {
				isEnabled = showPreShopInfo();
			} else {
				isEnabled = routeOverlay.showPrePopInfo();
			}
			// Each button is enabled from the step result, and the opposite button is always
			// re-enabled because a step moved away from that end.
			pre.setEnabled(isEnabled);
			next.setEnabled(true);
			if (!isEnabled) {
				pre.setBackgroundResource(R.drawable.prev_disable);
				next.setBackgroundResource(R.drawable.btn_route_next);
			} else {
				pre.setBackgroundResource(R.drawable.btn_route_pre);
				next.setBackgroundResource(R.drawable.btn_route_next);
			}
			break;
		case R.id.next_index:
			if (showMode == 1) {
				isEnabled = showNextShopInfo();
			} else {
				isEnabled = routeOverlay.showNextPopInfo();
			}
			next.setEnabled(isEnabled);
			pre.setEnabled(true);
			if (!isEnabled) {
				pre.setBackgroundResource(R.drawable.btn_route_pre);
				next.setBackgroundResource(R.drawable.next_disable);
			} else {
				pre.setBackgroundResource(R.drawable.btn_route_pre);
				next.setBackgroundResource(R.drawable.btn_route_next);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @Purpose 显示上一个商家的信息窗口
	 * @return 如果已经是第一个，返回fasle否则true
	 */
	private boolean showPreShopInfo() {
		// Example: with curIndex 1 it moves to 0, selects that marker keeping the zoom, and
		// returns false, so the previous button is disabled.
		if (curIndex > 0) {
			curIndex--;
			Marker cMarker = markers.get(curIndex);
			endPoint = AMapUtil.convertToLatLonPoint(cMarker.getPosition());
			selectedMarker = cMarker;
			nearMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					cMarker.getPosition(), nearMap.getCameraPosition().zoom));// 保持当前缩放级别
			cMarker.showInfoWindow();
			sharePosition = shopInfos.get(curIndex).getAddress();

			currentShop = shopInfos.get(curIndex);
			currentLatlng = cMarker.getPosition();
		}
		// At curIndex 0 nothing moves and false is returned.
		return curIndex != 0;
	}

	/**
	 * @Purpose 显示下一个商家的信息窗口
	 * @return 如果已经是最后一个，返回fasle否则true
	 */
	private boolean showNextShopInfo() {
		// Example: with 5 markers and curIndex 3 it moves to 4 and returns false, so the next
		// button is disabled.
		if (curIndex < markers.size() - 1) {
			curIndex++;
			Marker cMarker = markers.get(curIndex);
			endPoint = AMapUtil.convertToLatLonPoint(cMarker.getPosition());
			selectedMarker = cMarker;
			nearMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					cMarker.getPosition(), nearMap.getCameraPosition().zoom));// 保持当前缩放级别
			cMarker.showInfoWindow();
			sharePosition = shopInfos.get(curIndex).getAddress();

			currentShop = shopInfos.get(curIndex);
			currentLatlng = cMarker.getPosition();
		}
		return curIndex != (markers.size() - 1);
	}

	class MyItemClickListener implements OnItemClickListener {
		@Override
		// 搜索结果点击事件
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long arg3) {
			// Uses the result list built by parseResult, indexed by list position; currentShop
			// changes even when the shop has no coordinates.
			shopInfo = list.get(position);
			currentShop = shopInfo;
			if (!StringUtil.isNullOrEmpty(shopInfo.getLatitude()) && !StringUtil.isNullOrEmpty(shopInfo.getLongitude())) {
				fl_map.setVisibility(View.VISIBLE);
				ll_search_result.setVisibility(View.GONE);
				shopLatLng = new LatLng(Double.parseDouble(shopInfo.getLatitude()),
						Double.parseDouble(shopInfo.getLongitude()));
				// The nearby markers are cleared, leaving only the selected search result, and the
				// screen returns to map mode.
				clearMarkers();
				sharePosition = shopInfo.getAddress();
				addMarker();
				search_submit.setVisibility(View.GONE);
				ll_clear.setVisibility(View.GONE);
				search.setText("");
				model = "map";
				isFinish = "false";
				currentLatlng = shopLatLng;
			} else {
				ToastUtil.toastShort(context, "该商家未提供坐标");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (model.equals("map")) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			} else if (model.equals("search")) {
				fl_map.setVisibility(View.VISIBLE);
				ll_search_result.setVisibility(View.GONE);
				search_submit.setVisibility(View.GONE);
				ll_clear.setVisibility(View.GONE);
				search.setText("");
				model = "map";
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	// 对话框
	public void noLogin() {
		// On OK it opens the login screen with finish set to true; both buttons dismiss the
		// dialog.
		vdialog = new VersionDialog(context, R.style.commondialog, "你还未登录",
				"是否现在登录？", new VersionDialog.CommonDialogListener() {
					@Override
					public void onClick(View view) {
						if (view.getId() == R.id.dialog_ok) {
							Intent intent = new Intent(context, UserLogin.class);
							intent.putExtra("finish", true);
							context.startActivity(intent);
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

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the user id so that a login made on the login screen takes effect when the user
		// returns here.
		loginUserId = spf.loadStringSharedPreference("userid");
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and releases the proxy before the activity is destroyed.
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(myLocationListener);
			locationManagerProxy.destory();
		}
		locationManagerProxy = null;
		super.onDestroy();
	}

	class MyLocationListener implements AMapLocationListener {
		/**
		 * Only the AMapLocation overload below acts; these platform callbacks are left empty.
		 */
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			// Forwards the fix to the map's location layer through the listener that activate
			// stored.
			locationChangedListener.onLocationChanged(location);
			// This local shadows the cpLatLng field, so the field keeps the fix from init and only
			// startPoint follows new fixes.
			LatLng cpLatLng = new LatLng(location.getLatitude(), location
					.getLongitude());
			// The location description is shown by activate the next time it runs.
			currentPosition = location.getExtras().getString("desc");
			startPoint = AMapUtil.convertToLatLonPoint(cpLatLng);
		}
	}

	private AlertDialog alertDialog;
	private ShopInfo shopInfo;
	private LatLng shopLatLng; // 选中商家的经纬度
	private Marker selectedMarker; // 选中的Marker
	private Marker shopMarker;
	private LatLng cpLatLng;
	private LatLonPoint startPoint;
	private LatLonPoint endPoint;
	private LocationSource.OnLocationChangedListener locationChangedListener;
	private LocationManagerProxy locationManagerProxy;
	private MyLocationListener myLocationListener;
	private TextView empty_tip;
	private Map<Integer, Marker> markers; // 存储所有的Marker
	private FrameLayout fl_map;

	/**
	 * 1 while stepping through shops; set to 2 once a driving or walking route is drawn.
	 */
	private int showMode = 1;

	private boolean isEnabled = true;

	private String currentPosition = null;

	private String sharePosition = null;

	private LinearLayout ll_search_result, ll_clear, ll_dh, ll_fx, ll_daohang,
			ll_change, search_loading;
	private EditText search;
	private ListView listView;

	private String newContent;

	private AMap nearMap;// 附近地图

	private ProgressDialog progressDialog;
	/**
	 * Holds the same value as the what code of handler case 10.
	 */
	private final int GETPOSITION = 10;
	/**
	 * The raw nearby-shop response, written by the init worker and read by parseAllShopInfo.
	 */
	private String result = null;

	private SharedPreferencesUtils spf;
	private ImageButton next, pre, goback;
	private RouteOverlay routeOverlay;
	private Route route;
	private String loginUserId;
	private VersionDialog vdialog;
	private Context context;
	/**
	 * Either "map" or "search"; it decides what the back key and the back button do.
	 */
	private String model = "map";
	private String isFinish = "false";
	/**
	 * list holds keyword search results; shopInfos holds nearby shops that have coordinates,
	 * aligned with markers.
	 */
	private List<ShopInfo> list, shopInfos;
	/**
	 * Navigation bar height in pixels, measured 200 ms after init; it stays 0 until then.
	 */
	private float dh_height = 0;

	/**
	 * The address view of the position info window currently shown, filled by handler case 10.
	 */
	private TextView content;
	private ImageFetcher mImageFetcher;
}
