/*
 * Activity screen where a user writes a review of a shop: three scores out of ten, text, average
 * spending, a shop category, yes/no amenities, an optional coordinate, and two photo grids (taste
 * and environment). On creation it loads the category list on a worker thread and builds the views
 * in def(). It then restores a draft if the intent carries hcid, and autosaves the form to a local
 * draft store every 15 seconds while resumed. Submission goes handlePj, then ShopPj (or NearShopPj
 * when no shop is set), then AddShopPj on a worker thread, whose reply reaches the main-thread
 * handler as message 0. That handler deletes the draft and either finishes or starts MyAsyncTask
 * to upload the photos against the returned comment id. Album and camera photos pass through
 * getNewImg, and each grid's last bitmap is kept as the add-photo placeholder.
 */
package com.norsarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.model.LatLng;
import com.norsarel.adapter.ImageAdapter;
import com.norsarel.api.op_shopinfo;
import com.norsarel.common.DataUtil;
import com.norsarel.models.PictureInfo;
import com.norsarel.models.ShopComment;
import com.norsarel.models.ShopInfo;
import com.norsarel.sqlite.boxcache_op;
import com.norsarel.util.BitmapUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.UploadUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.CriticGridView;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.VersionDialog;
import com.norsarel.widget.VersionDialog.CommonDialogListener;
import com.tencent.mm.algorithm.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, focus and radio-group listeners itself, so one instance dispatches by view
 * id in onClick, onFocusChange and onCheckedChanged.
 */
public class shopinfo_zjdp extends BaseActivity implements
		OnClickListener, OnFocusChangeListener, OnCheckedChangeListener {
	/**
	 * Request code for the camera capture started in show(); onActivityResult only processes
	 * results that carry it.
	 */
	private static final int PHOTOHRAPH = 1;
	/**
	 * Base directory under which both the camera target file and the re-encoded copies made by
	 * getNewImg are written, in norsarel/camera.
	 */
	private static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private Button btn_fbdp;
	private EditText dp_taste, dp_env, dp_service, dp_text,dp_textyjh;
	private Context context;
	private ImageButton goback;
	private TextView dp_average, dp_type,dp_latlng;
	private RelativeLayout rl_average, rl_type,rl_position;
	private ItemsDialog items;
	private String[] list;
	private String average_value, type_value;
	/**
	 * Options of the photo-source dialog built in show(): index 0 opens the album screen, any
	 * other index starts the camera. ShopPj reassigns this array when no shop is set.
	 */
	private String[] camtype = { "相册", "拍照" };
	private ItemsDialog itemdialog;
	/**
	 * Maps each category label shown in the type dialog to the value sent with the review; filled
	 * by handler message 111 together with list.
	 */
	private Map<String, String> type_map;
	/**
	 * userid is read from preferences at submission and reused by MyAsyncTask for the photo
	 * uploads; commentId is the second comma-separated field of the submit reply.
	 */
	private String userid, content, yjh, commentId;
	private VersionDialog vd;
	private Bitmap bitmap;
	private RadioGroup receipt_group, balcony_group, wifi_group, card_group,
			parking_group, takeaway_group;
	/**
	 * Amenity answers, 1 for the yes button and 0 for the no button; they stay 0 when the user
	 * never touches a group.
	 */
	private int receipt, balcony, wifi, card, parking, takeaway;
	private ProgressDialog dialog;
	private CriticGridView gridView, gridView_env;
	private Button camera_taste, camera_env;
	/**
	 * Pictures to upload, in the same order as the thumbnails in bitmaps and bitmaps_env, except
	 * that each bitmap list also ends with an add-photo placeholder.
	 */
	private ArrayList<PictureInfo> pictures, pictures_env;
	private PictureInfo pi;
	private ArrayList<PictureInfo> infos;
	/**
	 * path holds the camera target file between show() and onActivityResult, or the image passed
	 * in the launching intent; picType "0" selects the taste grid and "1" the environment grid.
	 */
	private String path, picType;
	/**
	 * Raw reply of the submit call, written by the worker thread in AddShopPj and parsed by the
	 * handler on message 0; for example "true,57" means success with comment id 57.
	 */
	private String result;
	private List<Bitmap> bitmaps, bitmaps_env;
	private ImageAdapter imageAdapter, imageAdapter_env;
	/**
	 * Sent with the review: 1 when posted without a shop through ShopPj's first option, 0 when the
	 * review is tied to a shop.
	 */
	private int etype;
	/**
	 * Parsed scores; handlePj checks that each lies between 0 and 10 before anything is sent.
	 */
	private float taste, env, service;
	private ShopInfo shopInfo;
	private FrameLayout fl_tip;
	private SharedPreferencesUtils spf;
	/**
	 * Main-thread handler for worker and location results: 0 is the submit reply, 111 the category
	 * JSON, 222 a category load failure, and 333 a new coordinate.
	 */
	private Handler handler;
	private LocationManagerProxy mAMapLocManager = null;
	private MyLocationChanged myLocationChanged;
	private VersionDialog vdialog;
	/**
	 * pic_num counts images saved by getNewImg and feeds their file names; swidth and sheight are
	 * the screen size used to bound the decoded photo.
	 */
	private int pic_num = 0, swidth = 0, sheight = 0;
	/**
	 * Id of the camera button whose grid receives the next photo; getNewImg, handlePhoto and
	 * addImgButton all route by it, so it must be set before a picture arrives.
	 */
	private int whichId = 0;
	/**
	 * Coordinate sent with the review; it is seeded from the shop, set by a location fix or by
	 * choosing a nearby shop, and cleared through getLatlng.
	 */
	private LatLng latlng = null;
	/**
	 *状态，0为处理中，1为可操作.
	 */
	int isstate=1;
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopinfo_zjdp);
		Intent intent = getIntent();
		// The shop may be absent from the intent; ShopPj then asks whether to post without a shop
		// or to pick a nearby one.
		shopInfo = (ShopInfo) intent.getSerializableExtra("shopinfo");
		infos = (ArrayList<PictureInfo>) intent.getSerializableExtra("pictures");
		path = intent.getStringExtra("path");
		picType = intent.getStringExtra("pic_type");
		System.out.println("picType--->" + picType);
		// A null shopInfo throws here and is ignored, leaving hdshopid empty; that empty value is
		// what the draft store then receives as the shop id.
		try{
	    	 hdshopid=shopInfo.getShopid()+"";
	    }catch (Exception e) {
		}
		// Fetches the category list. Success posts the response body as message 111 and any
		// exception posts 222. run() dereferences handler, so the thread is started only after
		// handler is assigned below.
		Thread tp_shopInfo = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = httpclient
							.requestByGet(
									"http://203.0.113.1/api/shop/shop_type.php",
									8);
					Message message = Message.obtain();
					message.what = 111;
					message.obj = result;
					handler.sendMessage(message);
				} catch (Exception e) {
					Message message = Message.obtain();
					message.what = 222;
					handler.sendMessage(message);
				}
			}
		});
		// The location proxy and listener are created up front, but updates only start from the
		// confirm dialog in getLatlng.
		mAMapLocManager = LocationManagerProxy.getInstance(this);
		myLocationChanged = new MyLocationChanged();
		// The screen size bounds the full-size decode in getNewImg.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		swidth = dm.widthPixels;
		sheight = dm.heightPixels;
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The reply is a comma list whose first field is "true" on success and whose
				// second is the new comment id. isstate is reopened here so ShopPj accepts another
				// tap.
				if (msg.what == 0) {// 发布点评的结果
					isstate=1;
					if (result.split(",")[0].equals("true")) {
						hcdel();//草稿箱删除
						// Photos are uploaded only after the comment exists, because each upload
						// is keyed by commentId; with no photos the screen closes at once.
						if (pictures.size() > 0 || pictures_env.size() > 0) {
							commentId = result.split(",")[1];
							new MyAsyncTask()
									.execute("http://203.0.113.1/api/comment/comment_img_add.php");
						} else {
							success_exit();
						}
					} else {
						// A reply without a leading "true" is shown verbatim unless it contains
						// "false", which gets the generic failure toast instead.
						if (result.contains("false")) {
							dialog.dismiss();
							basetoast("评价失败");
						} else {
							dialog.dismiss();
							basetoast(result);
						}
					}
				} else if (msg.what == 111) {
					// Expected JSON is an object whose "result" array holds items with "descp" and
					// "value"; descp fills the dialog list and a null value maps to an empty
					// string. A parse error leaves list null or only partly filled.
					type_map = new HashMap<String, String>();
					String result = msg.obj.toString();
					try {
						JSONObject json_object = new JSONObject(result);
						JSONArray result_array = json_object
								.getJSONArray("result");
						list = new String[result_array.length()];
						for (int i = 0; i < result_array.length(); i++) {
							JSONObject ckObject = result_array.getJSONObject(i);
							if (ckObject != null) {
								list[i] = ckObject.getString("descp");
								String value = "";
								if (ckObject.isNull("value")) {
									value = "";
								} else {
									value = ckObject.getString("value");
								}
								type_map.put(ckObject.getString("descp"), value);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (msg.what == 222) {// 网络异常
					basetoast("商家分类加载失败，请检测网络");
				} else if (msg.what == 333) {// 当前定位坐标
					dialog.dismiss();
					dp_latlng.setText(latlng.latitude+","+latlng.longitude);
					mAMapLocManager.removeUpdates(myLocationChanged);
				}
			}

		};
		tp_shopInfo.start(); // once the handler that takes its reply is there
		// def must run before loadhc, which writes into the views that def looks up.
		def();
		//草稿箱载入
	    try{		
	    	// A draft id in the intent reloads that draft. A draft shop id then replaces shopInfo
	    	// with an object carrying only that id. Any exception, such as a non-numeric shop id,
	    	// abandons the rest of the restore silently.
	    	hcid=getIntent().getStringExtra("hcid");	    	
	    	if (!StringUtil.isNullOrEmpty(hcid)){
	    		loadhc();
	    		hdshopid=getIntent().getStringExtra("hdshopid");
	    		if (!StringUtil.isNullOrEmpty(hdshopid)) {
	    			shopInfo=new ShopInfo();
	    			shopInfo.setShopid(Integer.parseInt(hdshopid));
				} 		    			
		    }
	    }
	    catch (Exception e) {
	    }
	  //草稿箱15秒自动存草稿一次
		myhandler.postDelayed(runnable, 15*1000);
	}

	/**
	 * Looks up every view, seeds latlng from the shop's coordinate strings, creates both grid
	 * adapters over their bitmap lists, places any photo handed in by the intent, and wires all
	 * listeners. Everything else in the activity relies on these fields being set.
	 */
	private void def() {
		context = this;
		pictures = new ArrayList<PictureInfo>();
		pictures_env = new ArrayList<PictureInfo>();
		bitmaps = new ArrayList<Bitmap>();
		bitmaps_env = new ArrayList<Bitmap>();
		camera_taste = (Button) findViewById(R.id.camera_taste);
		camera_env = (Button) findViewById(R.id.camera_env);
		gridView = (CriticGridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView_env = (CriticGridView) findViewById(R.id.gridview_env);
		gridView_env.setSelector(new ColorDrawable(Color.TRANSPARENT));
		dp_taste = (EditText) findViewById(R.id.zjdp_taste);
		dp_env = (EditText) findViewById(R.id.zjdp_env);
		dp_service = (EditText) findViewById(R.id.zjdp_service);
		dp_average = (TextView) findViewById(R.id.zjdp_average);
		dp_type = (TextView) findViewById(R.id.zjdp_type);
		dp_latlng=(TextView) findViewById(R.id.zjdp_latlng);
		rl_type = (RelativeLayout) findViewById(R.id.rl_type);
		rl_average = (RelativeLayout) findViewById(R.id.rl_average);
		rl_position= (RelativeLayout) findViewById(R.id.rl_latlng);
		btn_fbdp = (Button) findViewById(R.id.btn_fbdp);
		dp_text = (EditText) findViewById(R.id.dp_text);
		dp_textyjh = (EditText) findViewById(R.id.dp_textyjh);
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getTitle());
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		receipt_group = (RadioGroup) findViewById(R.id.receipt_group);
		balcony_group = (RadioGroup) findViewById(R.id.balcony_group);
		parking_group = (RadioGroup) findViewById(R.id.parking_group);
		takeaway_group = (RadioGroup) findViewById(R.id.takeaway_group);
		card_group = (RadioGroup) findViewById(R.id.card_group);
		wifi_group = (RadioGroup) findViewById(R.id.wifi_group);
		fl_tip = (FrameLayout) findViewById(R.id.fl_tip);
		if (shopInfo != null) {
			if (!StringUtil.isNullOrEmpty(shopInfo.getLatitude())
					&& !StringUtil.isNullOrEmpty(shopInfo.getLongitude())) {
				// Both strings must be non-empty; a non-numeric one makes parseDouble throw.
				latlng = new LatLng(Double.parseDouble(shopInfo.getLatitude()),
						Double.parseDouble(shopInfo.getLongitude()));
			}
		}

		imageAdapter = new ImageAdapter(context, bitmaps);
		gridView.setAdapter(imageAdapter);
		imageAdapter_env = new ImageAdapter(context, bitmaps_env);
		gridView_env.setAdapter(imageAdapter_env);
		// A single image path from the intent: its thumbnail goes into the grid chosen by picType,
		// followed by the add-photo placeholder, and that grid's camera button is hidden. The
		// picture itself goes to pictures_env only when picType is "1".
		if (path != null) {
			pi = new PictureInfo();
			pi.setImagePath(path);
			int degree = BitmapUtil.readPictureDegree(path);
			("1".equals(picType) ? pictures_env : pictures).add(pi);
			// The thumbnail is scaled to 105 by 105 and rotated by the angle read from the file
			// above.
			Bitmap bitmap = BitmapUtil.scalePicture(path, 105, 105);
			bitmap = BitmapUtil.rotaingImageView(degree, bitmap);
			if (picType + "" != null && (picType + "").equals("0")) {
				bitmaps.add(bitmap);
				Drawable drawable = this.getResources().getDrawable(R.drawable.taste_camera_03);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps.add(bitmap);
				camera_taste.setVisibility(View.GONE);
				imageAdapter_env.notifyDataSetChanged();
			} else if (picType + "" != null && (picType + "").equals("1")) {
				bitmaps_env.add(bitmap);
				Drawable drawable = this.getResources().getDrawable(R.drawable.env_camera_03);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps_env.add(bitmap);
				camera_env.setVisibility(View.GONE);
				imageAdapter.notifyDataSetChanged();
			}
		} else {
			// A list of pictures from the intent is routed by picType through handlePhoto, which
			// needs whichId set first.
			if (infos != null) {
				if (picType + "" != null && (picType + "").equals("0")) {
					whichId = R.id.camera_taste;
					camera_taste.setVisibility(View.GONE);
				} else if (picType + "" != null && (picType + "").equals("1")) {
					whichId = R.id.camera_env;
					camera_env.setVisibility(View.GONE);
				}
				this.handlePhoto(infos);
			}
		}
		// The hint overlay appears while the stored isfirst flag is 0; tapping it stores 1, so it
		// does not show again.
		if (pictures.size() > 0 || pictures_env.size() > 0) {
			spf = new SharedPreferencesUtils(context, "isfirst");
			int isfirst = spf.loadIntSharedPreference("isfirst");
			if (isfirst == 0) {
				fl_tip.setVisibility(View.VISIBLE);
			}
		}
		fl_tip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fl_tip.setVisibility(View.GONE);
				spf = new SharedPreferencesUtils(context, "isfirst");
				spf.saveSharedPreferences("isfirst", 1);
			}
		});
		goback.setOnClickListener(new listener_goback());
		camera_taste.setOnClickListener(new CameraOnClickListener());
		camera_env.setOnClickListener(new CameraOnClickListener());
		gridView_env.setOnItemClickListener(new PicOnItemClickListener());
		gridView.setOnItemClickListener(new PictureOnItemClickListener());
		btn_fbdp.setOnClickListener(this);
		receipt_group.setOnCheckedChangeListener(this);
		balcony_group.setOnCheckedChangeListener(this);
		takeaway_group.setOnCheckedChangeListener(this);
		wifi_group.setOnCheckedChangeListener(this);
		parking_group.setOnCheckedChangeListener(this);
		card_group.setOnCheckedChangeListener(this);
		rl_type.setOnClickListener(this);
		rl_average.setOnClickListener(this);
		rl_position.setOnClickListener(this);
		dp_env.setOnFocusChangeListener(this);
		dp_service.setOnFocusChangeListener(this);
		dp_taste.setOnFocusChangeListener(this);
		// Score entry helper. Deleting any character clears the field, and a single digit other
		// than 1 gets a dot appended, so typing 8 yields "8." while 1 is left open for 10. The
		// setText calls re-enter this watcher, but the new text has length 2 or 0, so it settles
		// after that pass.
		dp_env.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (count < before) {
					dp_env.setText("");
				} else {
					if (s.length() == 1 && !s.toString().equals("1")) {
						dp_env.setText(s + ".");
						dp_env.setSelection(dp_env.getText().length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Same entry rule as the environment score field.
		dp_service.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (count < before) {
					dp_service.setText("");
				} else {
					if (s.length() == 1 && !s.toString().equals("1")) {
						dp_service.setText(s + ".");
						dp_service.setSelection(dp_service.getText().length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Same entry rule as the environment score field.
		dp_taste.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (count < before) {
					dp_taste.setText("");
				} else {
					if (s.length() == 1 && !s.toString().equals("1")) {
						dp_taste.setText(s + ".");
						dp_taste.setSelection(dp_taste.getText().length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.zjdp_taste:
			if (!hasFocus) {
				if (dp_taste.getText().length() == 2
						&& dp_taste.getText().toString().contains(".")) {
					dp_taste.setText(dp_taste.getText().toString() + "0");
				}
			}
			break;
		case R.id.zjdp_env:
			if (!hasFocus) {
				if (dp_env.getText().length() == 2
						&& dp_env.getText().toString().contains(".")) {
					dp_env.setText(dp_env.getText().toString() + "0");
				}
			}
			break;
		case R.id.zjdp_service:
			if (!hasFocus) {
				if (dp_service.getText().length() == 2
						&& dp_service.getText().toString().contains(".")) {
					dp_service.setText(dp_service.getText().toString() + "0");
				}
			}
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Action "DP" adds the selected pictures; "UPDATE" reflects deletions made in the preview
	 * screen. For deletions, delete_num is split on commas, its first field skipped, and each
	 * later field is removed from the named grid's bitmaps in listed order, each removal indexing
	 * the list as already shortened. The pictures list is then replaced by the one in the intent.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		infos = (ArrayList<PictureInfo>) intent.getSerializableExtra("pictures");
		if (action.equals("DP")) {
			handlePhoto(infos);

		} else if (action.equals("UPDATE")) {
			String type = intent.getStringExtra("type");
			String delete_num = intent.getStringExtra("delete_num");
			String[] num = delete_num.split(",");
			if (type.equals("env")) {
				for (int i = 1; i < num.length; i++) {
					bitmaps_env.remove(Integer.parseInt(num[i]));
				}
				imageAdapter_env.notifyDataSetChanged();
				pictures_env = infos;
			} else if (type.equals("common")) {
				for (int i = 1; i < num.length; i++) {
					bitmaps.remove(Integer.parseInt(num[i]));
				}
				imageAdapter.notifyDataSetChanged();
				pictures = infos;
			}
		}
		if (pictures.size() > 0 || pictures_env.size() > 0) {
			spf = new SharedPreferencesUtils(context, "isfirst");
			int isfirst = spf.loadIntSharedPreference("isfirst");
			if (isfirst == 0) {
				fl_tip.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Turns on GPS in the proxy and requests network-provider updates to myLocationChanged; the
	 * handler removes them after the first fix.
	 */
	public void enableMyLocation() {// 开启实时定位
		mAMapLocManager.setGpsEnable(true);
		mAMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork,
				500, 10, myLocationChanged);
	}

	/**
	 * The null check lets this run after onDestroy has cleared the proxy.
	 */
	public void disableMyLocation() {// 关闭定位监听
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(myLocationChanged);
		}
	}

	/**
	 * For each picture, getNewImg saves it and swaps the grid's placeholder for its thumbnail;
	 * this loop then re-appends the placeholder and refreshes the adapter. The first invalid image
	 * ends the loop, keeping those added before it.
	 */
	private void handlePhoto(ArrayList<PictureInfo> infos) {
		for (int i = 0; i < infos.size(); i++) {
			int r = getNewImg(infos.get(i).getImagePath());
			if (r == -1) {
				break;
			}
			if (whichId == R.id.camera_taste) {
				Drawable drawable = this.getResources().getDrawable(
						R.drawable.taste_camera_03);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps.add(bitmap);
				camera_taste.setVisibility(View.GONE);
			} else if (whichId == R.id.camera_env) {
				Drawable drawable = this.getResources().getDrawable(
						R.drawable.env_camera_03);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps_env.add(bitmap);
				camera_env.setVisibility(View.GONE);
			}
			if (whichId == R.id.dp_camera || whichId == R.id.camera_taste) {
				imageAdapter.notifyDataSetChanged();
			} else if (whichId == R.id.camera_env) {
				imageAdapter_env.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.receipt_group:
			if (checkedId == R.id.receipt_have) {
				receipt = 1;
			} else if (checkedId == R.id.receipt_no) {
				receipt = 0;
			}
			break;
		case R.id.balcony_group:
			if (checkedId == R.id.balcony_have) {
				balcony = 1;
			} else if (checkedId == R.id.balcony_no) {
				balcony = 0;
			}
			break;
		case R.id.parking_group:
			if (checkedId == R.id.parking_have) {
				parking = 1;
			} else if (checkedId == R.id.parking_no) {
				parking = 0;
			}
			break;
		case R.id.takeaway_group:
			if (checkedId == R.id.takeaway_have) {
				takeaway = 1;
			} else if (checkedId == R.id.takeaway_no) {
				takeaway = 0;
			}
			break;
		case R.id.wifi_group:
			if (checkedId == R.id.wifi_have) {
				wifi = 1;
			} else if (checkedId == R.id.wifi_no) {
				wifi = 0;
			}
			break;
		case R.id.card_group:
			if (checkedId == R.id.card_can) {
				card = 1;
			} else if (checkedId == R.id.card_not) {
				card = 0;
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fbdp:
			handlePj();
			break;
		case R.id.rl_average:
			choiceAverage();
			break;
		case R.id.rl_type:
			choiceType();
			break;
		case R.id.rl_latlng:
			getLatlng();
			break;
		}

	}

	/**
	 * The category list exists only after message 111 was handled; until then a toast asks for
	 * another tap. Picking an entry shows its label and stores its mapped value in type_value.
	 */
	private void choiceType() {
		if (list != null) {
			items = new ItemsDialog(context, R.style.commondialog, "请选择类型",
					list, new OnClickListener() {
						@Override
						public void onClick(View v) {
							items.dismiss();
						}
					}, new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							dp_type.setText(list[arg2]);
							type_value = type_map.get(list[arg2]);
							System.out.println("type_value--->" + type_value);
							items.dismiss();
						}
					});
			items.show();
		} else {
			basetoast("还未加载到商家分类，请重新点击");
		}
	}

	/**
	 * A confirm dialog comes first. With no coordinate, confirming shows a progress dialog and
	 * starts location updates, and message 333 later fills the text and dismisses it. With a
	 * coordinate, confirming clears it.
	 */
	private void getLatlng() {// 获取定位信息
		String message;
		String ok;
		String cancel;
		if (latlng == null) {// 如果坐标为空
			message = "当前操作会覆盖当前商家坐标，是否继续？";
			ok = "覆盖";
			cancel = "取消";
		} else {
			message = "商家已存在坐标数据，是否清空？";
			ok = "清空";
			cancel = "取消";
		}
		vdialog = new VersionDialog(context, R.style.commondialog, "注意，请确定你是在店里",
				message, new CommonDialogListener() {

					@Override
					public void onClick(View view) {
						if (view.getId() == R.id.dialog_ok) {
							vdialog.dismiss();
							if (latlng == null) {// 如果坐标为空
								dialog = ShowDialog.showDialog(context,
										"正在获取当前坐标， 请稍候...");
								if (dialog.isShowing()) {
									enableMyLocation();
								}
							} else {
								latlng = null;// 否则清空
								dp_latlng.setText("");
							}
						} else {
							vdialog.dismiss();
						}
					}
				}, ok, cancel);
		vdialog.show();
	}

	/**
	 * DataUtil.averages and avearage_values are indexed together, so the label shown and the value
	 * sent come from the same position.
	 */
	private void choiceAverage() {
		items = new ItemsDialog(context, R.style.commondialog, "请选择人均消费",
				DataUtil.averages, new OnClickListener() {
					@Override
					public void onClick(View v) {
						items.dismiss();
					}
				}, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						dp_average.setText(DataUtil.averages[arg2]);
						average_value = DataUtil.avearage_values[arg2];
						System.out.println("average_value--->"
								+ average_value);
						items.dismiss();
					}
				});
		items.show();
	}

	/**
	 * Text and all three scores are required. Scores are parsed as floats and must lie between 0
	 * and 10, and the first field out of range gets focus; for example "8.5" passes and "12" fails
	 * the taste check. A missing average or category only triggers a confirm before submitting.
	 */
	private void handlePj() {// 处理评价显示
		yjh=dp_textyjh.getText()+"";
		content = dp_text.getText().toString();
		String t = dp_taste.getText().toString();
		String e = dp_env.getText().toString();
		String s = dp_service.getText().toString();
		String a = dp_average.getText().toString();
		String type = dp_type.getText().toString();
		if (!StringUtil.isNullOrEmpty(content)
				&& !StringUtil.isNullOrEmpty(t) && !StringUtil.isNullOrEmpty(e)
				&& !StringUtil.isNullOrEmpty(s)) {
			taste = Float.parseFloat(t);
			env = Float.parseFloat(e);
			service = Float.parseFloat(s);
		} else {
			basetoast("信息不完整");
			return;
		}
		if (taste < 0||taste>10) {
			basetoast("美食分数在十分以内");
			dp_taste.setFocusable(true);
			dp_taste.setFocusableInTouchMode(true);
			dp_taste.requestFocus();
		} else if (env < 0||env>10) {
			basetoast("环境分数在十分以内");
			dp_env.setFocusable(true);
			dp_env.setFocusableInTouchMode(true);
			dp_env.requestFocus();
		} else if (service < 0||service>10) {
			basetoast("服务分数在十分以内");
			dp_service.setFocusable(true);
			dp_service.setFocusableInTouchMode(true);
			dp_service.requestFocus();
		} else if (StringUtil.isNullOrEmpty(a)
				|| StringUtil.isNullOrEmpty(type)) {
			vdialog = new VersionDialog(context, R.style.commondialog, "友情提示",
					"填写未完整，是否继续发布", new CommonDialogListener() {

						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.dialog_ok:
								vdialog.dismiss();
								ShopPj();
								break;
							case R.id.dialog_cancel:
								vdialog.dismiss();
								break;
							}
						}

					}, "是", "否");
			vdialog.show();
		} else {
			ShopPj();
		}
	}

	/**
	 * Without a shop, a dialog offers posting without a shop (etype 1, no shop id or coordinate)
	 * or choosing a nearby shop; isstate blocks repeat taps until the reply or the draft timer
	 * resets it. With a shop, the comment carries its id, the current latlng and etype 0.
	 */
	private void ShopPj() {
		if (shopInfo==null) {//没有商铺信息则choice
			camtype=new String[]{"分享到个人中心","选择附近商家评论"};
			itemdialog = new ItemsDialog(context, R.style.commondialog,
				"请选择操作", camtype,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						itemdialog.dismiss();
					}
				}, new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if(isstate==0){
							basetoast("数据加载中");
						}else{
							isstate=0;
						if (arg2 == 0) {						
							itemdialog.dismiss();
							etype = 1;
							ShopComment shopContent = new ShopComment();
							shopContent.setYjh(yjh);
							shopContent.setContent(content);
							shopContent.setDptype(1);
							shopContent.setE(env);
							shopContent.setS(service);
							shopContent.setEtype(etype);
							shopContent.setT(taste);
							shopContent.setAverage(average_value);
							shopContent.setShoptype(type_value);
							shopContent.setWifi(wifi);
							shopContent.setBalcony(balcony);
							shopContent.setCard(card);
							shopContent.setTakeaway(takeaway);
							shopContent.setBalcony(balcony);
							shopContent.setParking(parking);
							shopContent.setReceipt(receipt);
							// With no stored user id, -1 is sent as the user.
							userid = new SharedPreferencesUtils(shopinfo_zjdp.this,null
									).loadStringSharedPreference("userid");
							if (StringUtil.isNullOrEmpty(userid)) {
								userid = "-1";
							}
							shopContent.setUserid(Integer.parseInt(userid));
							AddShopPj(shopContent);
						} else if (arg2 == 1) {
							NearShopPj();
							itemdialog.dismiss();
						}
					}
					}
				});
		itemdialog.show();
	} else {
		ShopComment shopContent = new ShopComment();
		shopContent.setYjh(yjh);
		shopContent.setContent(content);
		shopContent.setDptype(1);
		shopContent.setE(env);
		shopContent.setS(service);
		shopContent.setShopid(shopInfo.getShopid());
		if(latlng!=null){
			shopContent.setLat(latlng.latitude+"");
			shopContent.setLng(latlng.longitude+"");	
		}
		shopContent.setEtype(0);
		shopContent.setT(taste);
		shopContent.setAverage(average_value);
		shopContent.setShoptype(type_value);
		shopContent.setWifi(wifi);
		shopContent.setBalcony(balcony);
		shopContent.setCard(card);
		shopContent.setTakeaway(takeaway);
		shopContent.setBalcony(balcony);
		shopContent.setParking(parking);
		shopContent.setReceipt(receipt);
		userid = new SharedPreferencesUtils(this,null).loadStringSharedPreference("userid");
		if (StringUtil.isNullOrEmpty(userid)) {
			userid = "-1";
		}
		shopContent.setUserid(Integer.parseInt(userid));
		AddShopPj(shopContent);
	}
	
}

	/**
	 * Loads nearby shops asynchronously, and a null list closes the choice dialog with a toast.
	 * Choosing a shop and confirming sets shopInfo and, when the shop has coordinates, latlng. It
	 * then calls ShopPj again, which now takes the with-shop branch and submits.
	 */
	private void NearShopPj() {// 附近商家点评
		dialog = ShowDialog.showDialog(context, "正在加载附近商家...");
		LoadNearShops loadShops = new LoadNearShops(context);
		loadShops.getNearShops(new ICallBack() {

					@Override
					public void getValue(final ArrayList<ShopInfo> shops,
							String[] list) {
						dialog.dismiss();
						if (shops == null) {
							itemdialog.dismiss();
							basetoast("当前签到范围内未找到商家");
						} else {
							itemdialog = new ItemsDialog(context,
									R.style.commondialog, "附近商家列表", list,
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											itemdialog.dismiss();
										}
									}, new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> arg0,
												View arg1, final int arg2,
												long arg3) {
											vd = new VersionDialog(context,
													R.style.commondialog,
													"确定商家", "是否选择此商家？",
													new CommonDialogListener() {
														@Override
														public void onClick(
																View view) {
															itemdialog
																	.dismiss();
															switch (view
																	.getId()) {
															case R.id.dialog_ok:
																shopInfo = shops
																		.get(arg2);
																if (!StringUtil
																		.isNullOrEmpty(shopInfo
																				.getLatitude())
																		&& !StringUtil
																				.isNullOrEmpty(shopInfo
																						.getLongitude())) {
																	latlng = new LatLng(
																			Double.parseDouble(shopInfo
																					.getLatitude()),
																			Double.parseDouble(shopInfo
																					.getLongitude()));
																}
																ShopPj();
																vd.dismiss();
																break;
															case R.id.dialog_cancel:
																vd.dismiss();
																break;
															}
														}
													});
											vd.show();
										}
									});
							itemdialog.show();
						}

					}
				});
	}

	/**
	 * The worker submits only if the progress dialog is still showing. The reply is left in
	 * result, and message 0 tells the handler to read it on the main thread, where the UI may be
	 * touched.
	 */
	private void AddShopPj(final ShopComment shopContent) {// 提交发布
		dialog = ShowDialog.showDialog(context, "正在发布，请稍候...");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					result = op_shopinfo.pjshopinfo(shopContent);
					Message m = Message.obtain();
					m.what = 0;
					handler.sendMessage(m);
				}
			}
		});
		thread.start();
	}

	/**
	 * The album option tells the album screen it came from this review page (from "dp", usertype
	 * "zj"). The camera option needs mounted external storage. It names the target file by the MD5
	 * of the current time to the second plus .jpg and keeps it in path, so onActivityResult can
	 * read it back.
	 */
	private void show() {
		itemdialog = new ItemsDialog(context, R.style.commondialog, "请选择",
				camtype, new OnClickListener() {
					@Override
					public void onClick(View v) {
						itemdialog.dismiss();
					}
				}, new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if (arg2 == 0) {
							itemdialog.dismiss();
							Intent intent = new Intent(context,
									PhotoAlbumActivity.class);
							intent.putExtra("from", "dp");
							intent.putExtra("usertype", "zj");
							context.startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						} else {
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								String dirName = SDCARD_ROOT
										+ "/norsarel/camera";
								File dir = new File(dirName);
								if (!dir.exists()) {
									dir.mkdirs();
								}
								String s = android.text.format.DateFormat
										.format("yyyy-MM-dd-HH-mm-ss", System
												.currentTimeMillis()).toString();
								String fileName = MD5
										.getMessageDigest(s.getBytes());
								fileName += ".jpg";
								path = dir + "/" + fileName;
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								File file = new File(path);
								Uri imageUri = Uri.fromFile(file);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										imageUri);
								startActivityForResult(intent, PHOTOHRAPH);
							} else {
								basetoast("未检测到SD卡");
							}
						}
						itemdialog.dismiss();
					}
				});
		itemdialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PHOTOHRAPH) {
				int r = getNewImg(path);
				if (r != -1) {
					addImgButton();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-appends the placeholder bitmap after getNewImg replaced it, keeping the add-photo cell
	 * last in the grid.
	 */
	private void addImgButton() {
		if (whichId == R.id.camera_taste) {
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.taste_camera_03);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmaps.add(bitmap);
			camera_taste.setVisibility(View.GONE);
			imageAdapter.notifyDataSetChanged();
		} else if (whichId == R.id.camera_env) {
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.env_camera_03);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmaps_env.add(bitmap);
			camera_env.setVisibility(View.GONE);
			imageAdapter_env.notifyDataSetChanged();
		}
	}

	/**
	 * Decodes the photo bounded by screen size and rotates it. With external storage mounted, it
	 * re-encodes the photo as JPEG quality 85 into the camera folder, named by the MD5 of "pic"
	 * plus pic_num, and records that file for upload. The thumbnail then replaces the active
	 * grid's last bitmap, the placeholder: grid [A, +] becomes [A, B], and the caller appends +
	 * again. It returns -1 when decoding or opening the output fails.
	 */
	private int getNewImg(String path) {
		int degree = BitmapUtil.readPictureDegree(path);
		Bitmap bm = BitmapUtil.getDrawable(path, 1, swidth, sheight);
		if (bm == null) {
			basetoast("此图片无效！");
			return -1;
		} else {
			bm = BitmapUtil.rotaingImageView(degree, bm);
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String dirName = SDCARD_ROOT + "/norsarel/camera";
				File dir = new File(dirName);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String s = "pic" + pic_num;
				String fileName = MD5.getMessageDigest(s.getBytes());
				fileName += ".jpg";
				File file = new File(dir, fileName);
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					basetoast("此图片无效！");
					return -1;
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				pi = new PictureInfo();
				pi.setImagePath((file.getAbsolutePath()));
				if (whichId == R.id.camera_taste) {
					pictures.add(pi);
				} else if (whichId == R.id.camera_env) {
					pictures_env.add(pi);
				}
				pic_num++;
			} else {
				basetoast("未检测到SD卡");
			}
			// The thumbnail comes from the source path, not from the re-encoded copy.
			Bitmap bitmap = BitmapUtil.scalePicture(path, 105, 105);
			bitmap = BitmapUtil.rotaingImageView(degree, bitmap);
			if (whichId == R.id.camera_taste) {
				if (bitmaps.size() > 0) {
					bitmaps.remove(bitmaps.size() - 1);
				}
				bitmaps.add(bitmap);
			} else if (whichId == R.id.camera_env) {
				if (bitmaps_env.size() > 0) {
					bitmaps_env.remove(bitmaps_env.size() - 1);
				}
				bitmaps_env.add(bitmap);
			}
			return 1;
		}
	}

	// 图片添加相片
	class CameraOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Remembering which button was tapped decides which grid receives the next photo.
			whichId = v.getId();
			show();
		}
	}

	// 点评图片预览
	class PicOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The last cell is the add-photo placeholder and reopens the source dialog; any other
			// cell opens the preview at that position for the environment pictures, tagged "env"
			// for handleIntent's UPDATE case.
			if (position == bitmaps_env.size() - 1) {
				whichId = R.id.camera_env;
				show();
			} else {
				Intent intent = new Intent(shopinfo_zjdp.this,
						ImagePreviewActivity.class);
				intent.putExtra("currentPos", position);
				intent.putExtra("pictures", pictures_env);
				intent.putExtra("type", "env");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}
	}

	// 点评图片预览
	class PictureOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The last cell reopens the source dialog; any other cell previews the taste pictures,
			// tagged "common", which handleIntent's UPDATE case expects back.
			if (position == bitmaps.size() - 1) {
				whichId = R.id.camera_taste;
				show();
			} else {
				Intent intent = new Intent(shopinfo_zjdp.this,
						ImagePreviewActivity.class);
				intent.putExtra("currentPos", position);
				intent.putExtra("pictures", pictures);
				intent.putExtra("type", "common");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}
	}

	public void success_exit() {// 点评成功，结束当前activity
		// Closes the progress dialog shown by AddShopPj and sets the static shopinfo.isRestart to
		// "2" before finishing.
		dialog.dismiss();
		basetoast("发布成功");
		shopinfo.isRestart = "2";
		this.finish();
		shopinfo_zjdp.this
				.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
	}

	class listener_goback implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 添加返回键监听
		// A first back press (not a repeat) goes through the same exit dialog as the on-screen
		// back button and is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With any text field filled, it asks whether to keep a draft: confirming saves it, and any
	 * other button deletes the stored draft; both stop the timer and finish. With nothing entered,
	 * only confirming exits.
	 */
	public void cancel() {
			if(is_draft()){
				vdialog = new VersionDialog(context, R.style.commondialog, "提示", "是否保存草稿？",
						new CommonDialogListener() {
							@Override
							public void onClick(View view) {

								if (view.getId() == R.id.dialog_ok) {
									/*保存草稿，关闭定时器，finish自身*/
									hc();
									myhandler.removeCallbacks(runnable);
									finish();
									overridePendingTransition(R.anim.push_right_in,
											R.anim.push_right_out);

								} else {
									/*否放弃，删除草稿，关闭定时器，finish自身*/
									hcdel();
									myhandler.removeCallbacks(runnable);
									finish();
									overridePendingTransition(R.anim.push_right_in,
											R.anim.push_right_out);
								}

							}
						}, "确定", "取消");
				vdialog.show();
			}
			else
			{
				vdialog = new VersionDialog(context, R.style.commondialog, "提示", "是否退出？",
						new CommonDialogListener() {
							@Override
							public void onClick(View view) {

								if (view.getId() == R.id.dialog_ok) {
									/*关闭定时器，finish自身*/
									myhandler.removeCallbacks(runnable);
									finish();
									overridePendingTransition(R.anim.push_right_in,
											R.anim.push_right_out);

								} else {
									/*继续，留在本页*/
									vdialog.dismiss();
								}

							}
						}, "退出", "继续");
				vdialog.show();
			}
	}

	@Override
	public void onResume() {
		// Restarts the 15 second draft timer; removing first keeps a single pending run even
		// though onCreate also posted one.
		super.onResume();
		MobclickAgent.onResume(this);
		myhandler.removeCallbacks(runnable);
		myhandler.postDelayed(runnable, 15*1000);
	}

	@Override
	public void onPause() {
		// Stopping the timer here means drafts are autosaved only while the screen is in front.
		super.onPause();
		MobclickAgent.onPause(this);
		myhandler.removeCallbacks(runnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(myLocationChanged);
			mAMapLocManager.destory();
		}
		mAMapLocManager = null;
		/*销毁线程*/
		myhandler.removeCallbacks(runnable);
	}

	/**
	 * Uploads taste pictures with category "2", then environment ones with "1", each tied to
	 * commentId and userid, with a 300 ms pause between uploads. The first reply other than "true"
	 * is returned at once; a full run of "true" replies leads onPostExecute to success_exit.
	 */
	class MyAsyncTask extends AsyncTask<String, Void, String> {// 图片提交点评
		@Override
		protected String doInBackground(String... params) {
			String res = null;
			try {
				UploadUtil uu = new UploadUtil();
				for (int i = 0; i < pictures.size(); i++) {
					res = uu.uploadFile(pictures.get(i).getImagePath(),
							commentId, userid, pictures.get(i).getName(),
							pictures.get(i).getIntroduce(), "2", params[0],
							"false");
					if (!"true".equals(res)) return res;
					Thread.sleep(300);
				}
				for (int i = 0; i < pictures_env.size(); i++) {
					res = uu.uploadFile(pictures_env.get(i).getImagePath(),
							commentId, userid, pictures_env.get(i).getName(),
							pictures_env.get(i).getIntroduce(), "1", params[0],
							"false");
					if (!"true".equals(res)) return res;
					Thread.sleep(300);
				}
			} catch (Exception e) {
				basetoast("图片上传失败");
				dialog.dismiss();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("true".equals(result)) {
				success_exit();
			} else {
				basetoast("图片上传失败");
				dialog.dismiss();
			}
		}
	}

	/**
	 * Only the AMapLocation overload acts: it stores the fix in latlng and posts 333, so the view
	 * update and the unsubscription happen on the main thread.
	 */
	class MyLocationChanged implements AMapLocationListener {

		@Override
		public void onLocationChanged(Location arg0) {
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			if (location != null) {
				latlng = new LatLng(location.getLatitude(),
						location.getLongitude());
				Message message = Message.obtain();
				message.what = 333;
				handler.sendMessage(message);
			}
		}
	}
	//草稿箱
	      Handler myhandler = new Handler();
	    	/**
	    	 * Autosave: saves a draft when any field has text, reopens isstate, and reschedules
	    	 * itself 15 seconds later. An exception in hc skips the reschedule, so autosave stops
	    	 * until onResume posts the task again.
	    	 */
	    	Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
			        try {	
			        	hc();
			        	isstate=1;
			        	myhandler.postDelayed(this, 15*1000);// 打开定时器，执行操作 	        	
					} catch (Exception e) {
					}			        
			    }
			};
			//当前草稿箱的id
			String hcid="";
			/**
			 * Shop id stored with each draft; it comes from shopInfo or from the draft intent.
			 */
			String hdshopid="";
		/**
		 * Reads the draft JSON by hcid and writes each key back into its view or value field; a
		 * missing or null key becomes an empty string. A failure before the assignments, such as a
		 * missing record, leaves the form unchanged. The coordinate returns only as text in
		 * dp_latlng, not into latlng.
		 */
		private void loadhc() {			
			boxcache_op boxcache_op=new boxcache_op(context);
			String str=boxcache_op.cache_select(hcid);//从数据库取出草稿箱
			try {
				JSONObject obj=new JSONObject(str);
				String s_taste="";
				if (obj.isNull("s_taste")) {
					s_taste="";
				}
				else {
					s_taste=obj.getString("s_taste");
				}
				String s_env="";
				if (obj.isNull("s_env")) {
					s_env="";
				}
				else {
					s_env=obj.getString("s_env");
				}
				String s_service="";
				if (obj.isNull("s_service")) {
					s_service="";
				}
				else {
					s_service=obj.getString("s_service");
				}
				String s_yjh="";
				if (obj.isNull("s_yjh")) {
					s_yjh="";
				}
				else {
					s_yjh=obj.getString("s_yjh");
				}
				String s_text="";
				if (obj.isNull("s_text")) {
					s_text="";
				}
				else {
					s_text=obj.getString("s_text");
				}
				String s_ave="";
				if (obj.isNull("s_ave")) {
					s_ave="";
				}
				else {
					s_ave=obj.getString("s_ave");
				}
				String s_ave_v="";
				if (obj.isNull("s_ave_v")) {
					s_ave_v="";
				}
				else {
					s_ave_v=obj.getString("s_ave_v");
				}
				String s_type="";
				if (obj.isNull("s_type")) {
					s_type="";
				}
				else {
					s_type=obj.getString("s_type");
				}
				String s_type_v="";
				if (obj.isNull("s_type_v")) {
					s_type_v="";
				}
				else {
					s_type_v=obj.getString("s_type_v");
				}
				String s_latlng="";
				if (obj.isNull("s_latlng")) {
					s_latlng="";
				}
				else {
					s_latlng=obj.getString("s_latlng");
				}
				//赋值
				dp_taste.setText(s_taste);
				dp_env.setText(s_env);
				dp_service.setText(s_service);
				dp_textyjh.setText(s_yjh);
				dp_text.setText(s_text);
				dp_average.setText(s_ave);
				average_value=s_ave_v;
				dp_type.setText(s_type);
				type_value=s_type_v;
				dp_latlng.setText(s_latlng);
				

			}
			catch (Exception e) {
			}	
		}
		/**
		 * Removes the stored draft only when one was saved or loaded, which is when hcid is set.
		 */
		private void hcdel() {
			boxcache_op boxcache_op=new boxcache_op(context);
			if (!StringUtil.isNullOrEmpty(hcid)){
				boxcache_op.cache_delete(hcid);			
			}			
		}
	/**
	 * The first save creates a record and keeps its id in hcid, and later saves update that
	 * record. Each record holds the dp_textyjh text, "1", the time in seconds, hdshopid and the
	 * hcstr JSON.
	 */
	private void hc() {	
		// 当输入信息时存草稿，不添加图片
		if (is_draft()) {
			boxcache_op boxcache_op=new boxcache_op(context);
			Long tsLong = System.currentTimeMillis()/1000;
			String ts= tsLong.toString();
			if (StringUtil.isNullOrEmpty(hcid)){
				hcid=boxcache_op.cache_add(dp_textyjh.getText()+"","1",ts,hdshopid,hcstr());
			}
			else {
				boxcache_op.cache_update(hcid,dp_textyjh.getText()+"","1",ts,hdshopid,hcstr());
			}
			basetoast("已保存到草稿箱…");
		}
	}
	/**
	 * Keys here must match the ones loadhc reads. The two value fields may be null, and
	 * JSONObject.put drops a null value, which loadhc then reads back as empty.
	 */
	private String hcstr() {
		String s_taste=dp_taste.getText()+"";
		String s_env=dp_env.getText()+"";
		String s_service=dp_service.getText()+"";
		String s_yjh=dp_textyjh.getText()+"";
		String s_text=dp_text.getText()+"";
		String s_ave=dp_average.getText()+"";
		String s_ave_v=average_value;
		String s_type=dp_type.getText()+"";
		String s_type_v=type_value;
		String s_latlng=dp_latlng.getText()+"";
		String s="";
		//存以上的数
		try {
			JSONObject obj=new JSONObject();
			obj.put("s_taste",s_taste);
			obj.put("s_env", s_env);
			obj.put("s_service", s_service);
			obj.put("s_yjh", s_yjh);
			obj.put("s_text", s_text);
			obj.put("s_ave",s_ave );
			obj.put("s_ave_v", s_ave_v);
			obj.put("s_type", s_type);
			obj.put("s_type_v", s_type_v);
			obj.put("s_latlng", s_latlng);
			System.out.println("obj.toString()=>"+obj.toString());
			s=obj.toString();
		}
		catch (Exception e) {
		}
		return s;
	}
	/**
	 * True when any score, text, average or category field has text; photos and the coordinate do
	 * not count. It drives both the autosave and the choice of exit dialog.
	 */
	public boolean is_draft(){//是写的草稿吗
		String s_taste=dp_taste.getText()+"";
		String s_env=dp_env.getText()+"";
		String s_service=dp_service.getText()+"";
		String s_yjh=dp_textyjh.getText()+"";
		String s_text=dp_text.getText()+"";
		String s_ave=dp_average.getText()+"";
		String s_type=dp_type.getText()+"";
		return (!StringUtil.isNullOrEmpty(s_taste))||(!StringUtil.isNullOrEmpty(s_env))||(!StringUtil.isNullOrEmpty(s_service))||(!StringUtil.isNullOrEmpty(s_yjh))||(!StringUtil.isNullOrEmpty(s_text))||(!StringUtil.isNullOrEmpty(s_ave))||(!StringUtil.isNullOrEmpty(s_type));
	}
	
}
