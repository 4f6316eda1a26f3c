/*
 * Shows a list of entries as image tiles in a pull-to-refresh XListView, filled first from a
 * cached JSON page and then from the server, with a search panel of three pick lists. Start-up
 * runs loaddata, then AddItemToContainer, then ContentTask: its background parseNewsJSON fetches
 * and parses the JSON, and its onPostExecute either replaces (type 1) or appends to (type 2) the
 * shared mInfos list that StaggeredAdapter renders. Pull-to-refresh, the retry image and each
 * pick-list choice restart at page 1, while reaching the end of the list calls onLoadMore for the
 * next page. The fields currentPage, isgeting, ismore and iscache are shared by these paths and
 * decide whether a fetch may start and what a failure shows. Tapping a tile opens
 * Index_LocationActivity with the tile's title and tid; the back key and the menu button are
 * handed to the parent activity.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.norsarel.api.op_index;
import com.norsarel.common.Helper;
import com.norsarel.imghandle.DiskLruCache;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.lib.internal.PLA_AbsListView;
import com.norsarel.lib.internal.PLA_AdapterView;
import com.norsarel.models.Order;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.waterfall.XListView;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.VersionDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Index_OrderActivity extends FragmentActivity implements
		XListView.IXListViewListener {
	/**
	 * Static, so it holds the list of whichever instance ran onCreate last; every paging callback
	 * in this class reaches the list through this field.
	 */
	public static XListView mAdapterView = null;
	private StaggeredAdapter mAdapter = null;
	
	SharedPreferences sp;
	SharedPreferencesUtils sharedu;
	/**
	 * Friendly text of the last successful refresh, built from key "time" in the "gcgh_tj"
	 * preferences, or "请稍候" when nothing is stored.
	 */
	String lasttime="";
	/**
	 * Parses a JSON object's "result" array into Orders, using 0 or "" for missing or null fields.
	 * On any exception it returns the items parsed so far: if the third element is malformed, the
	 * first two come back.
	 */
	private List<Order> getcache(String json1){
		List<Order> order = new ArrayList<Order>();
		try {
			JSONObject json = new JSONObject(json1);
			JSONArray blogsJson = json
					.getJSONArray("result");
			for (int i = 0; i < blogsJson.length(); i++) {
				JSONObject newsInfoLeftObject = blogsJson
						.getJSONObject(i);
				Order o = new Order();
				o.setTid(newsInfoLeftObject.isNull("tid")?0:newsInfoLeftObject.getInt("tid"));
				o.setTtype(newsInfoLeftObject.isNull("ttype")?0:newsInfoLeftObject.getInt("ttype"));
				o.setName(newsInfoLeftObject.isNull("name") ? ""
								: newsInfoLeftObject.getString("name"));
				o.setPicurl(newsInfoLeftObject.isNull("picurl") ? ""
						: newsInfoLeftObject.getString("picurl"));
				o.setPwidth(newsInfoLeftObject.isNull("pwidth")?0:newsInfoLeftObject.getInt("pwidth"));
				o.setPheight(newsInfoLeftObject.isNull("pheight")?0:newsInfoLeftObject.getInt("pheight"));
				order.add(o);
			}
			return order;
		} catch (Exception e) {
			e.printStackTrace();
			return order;
		}
	}
	
	/**
	 * The cached page is written by parseNewsJSON under "index_ph" on page-1 fetches, so a
	 * relaunch shows it at once while the network fetch at the end of this method runs.
	 */
	private void loaddata() {
		String json1 = op_index.op_var_select(ctx, "index_ph");
		if (!StringUtil.isNullOrEmpty(json1)) {
			List<Order> result=getcache(json1);
			mAdapter.addItemTop(result);
			mAdapter.notifyDataSetChanged();
			mAdapterView.setstart();
			// With iscache at 1, a failed first fetch keeps this cached list on screen and does
			// not switch to the error panel.
			iscache = 1;
		} else {
			mAdapterView.setstart();
			iscache = 0;
		}
		LocationManagerProxy aMapLocManager = LocationManagerProxy
				.getInstance(ctx);
		// lat and lng stay null when the "lbs" provider has no last known fix.
		Location location = aMapLocManager
				.getLastKnownLocation("lbs");
		if (location != null) {
			System.out.println("lat->" + location.getLatitude() + "lng->"
					+ location.getLongitude());
			lat = location.getLatitude();
			lng = location.getLongitude();
		}
		currentPage = 1;
		AddItemToContainer(currentPage, 1);
	}
	
	/***
	 * 头部开始
	 */
	private ListView listone;
	private ListView listtwo;
	private ListView listthree;
	private EditText txtSearch;
	private ImageView tabIcon1;
	private ImageView tabIcon2;
	private ImageView tabIcon3;
	private ImageView tabIcon4;
	private TextView btnarea;
	private TextView btntype;
	private TextView btnorder;
	private LinearLayout btns_bg1;
	private LinearLayout btns_bg2;
	private LinearLayout btns_bg3;
	private LinearLayout btns_bg4;
	private LinearLayout btn_bg1;
	private LinearLayout btn_bg2;
	private LinearLayout btn_bg3;
	private LinearLayout btn_bg4;
	SimpleAdapter adapter1;
	SimpleAdapter adapter2;
	SimpleAdapter adapter3;
	private LinearLayout tsearchLayout;
	private LinearLayout bsearchLayout;
	LinearLayout list_d1;
	LinearLayout list_d2;
	LinearLayout list_d3;
	ImageView list_i1;
	ImageView list_i2;
	ImageView list_i3;
	/**
	 * AddItemToContainer checks the status of this instance before it starts a fetch.
	 */
	ContentTask task = new ContentTask(this, 1);
	int currentPage = 1;
	String ntype = "";
	String narea = "";
	String npx = "";
	int isgeting = 1;// 1 获取中 0、 获取完毕
	int pagesize = 10;
	/**
	 * onPostExecute compares currentPage with this value: at 1, the first page hides load-more and
	 * sets ismore to 0; for type 2, reaching it ends paging.
	 */
	int pages = 1;
	int isnet = 1;// 1、有网络 0、 无网络
	int iscache = 0;// 1、有数据 0、 无数据
	int ismore = 1;// 1、有更多数据 0、 无数据
	/**
	 * Parallel to order_id: label i pairs with value i, so "距离最近" binds to "3". Both arrays must
	 * keep the same length, because threebindData walks order_s by index and reads order_id at the
	 * same index.
	 */
	String[] order_s = new String[] { "默认排序", "距离最近", "按评价", "费用高到低",
			"费用低到高" };
	String[] order_id = new String[] { "", "3", "0", "1", "2" };
	/**
	 * data1 and data2 come from op_index, first from its cache and then from the network; data3 is
	 * built locally from the two arrays above.
	 */
	List<HashMap<String, Object>> data1, data2, data3;

	/***
	 * 头部结束
	 */

	boolean issearch = false;

	// refreshes the filter lists once the background load has finished
	Handler myMessageHandler = new Handler() {
		// The handler is created while the activity is constructed on the main thread, so this
		// runs there; that is why the worker in binddata posts what=1 and does not touch the
		// adapters itself.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setdata();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The adapter is attached later by setdata. A click copies the row's label to btntype and its
	 * hidden value to ntype, then reloads from page 1.
	 */
	private void onebindData() {
		listone = (ListView) findViewById(R.id.listone);
		listone.setDividerHeight(0);
		listone.setHeaderDividersEnabled(false);
		listone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Closes every dropdown before the reload starts.
				colsealllist();
				TextView txt_search = (TextView) arg1
						.findViewById(R.id.txt_search);
				// txt_id shows the "value" column bound by setdata, which is the id kept for the
				// filter.
				TextView txt_id = (TextView) arg1.findViewById(R.id.txt_id);
				btntype.setText("" + txt_search.getText());
				ntype = "" + txt_id.getText();
				isnet = 1;
				mAdapterView.showLoadMore();
				currentPage = 1;
				mAdapterView.setstart();
				// Cleared so that a failed fetch shows the error panel and does not keep the
				// current list.
				iscache = 0;
				AddItemToContainer(currentPage, 1);

			}
		});
	}

	/**
	 * Same flow as onebindData for the second list, writing btnarea and narea.
	 */
	private void twobindData() {
		listtwo = (ListView) findViewById(R.id.listtwo);
		listtwo.setDividerHeight(0);
		listtwo.setHeaderDividersEnabled(false);
		listtwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				colsealllist();
				TextView txt_search = (TextView) arg1
						.findViewById(R.id.txt_search);
				TextView txt_id = (TextView) arg1.findViewById(R.id.txt_id);
				btnarea.setText("" + txt_search.getText());
				narea = "" + txt_id.getText();
				isnet = 1;
				mAdapterView.showLoadMore();
				currentPage = 1;
				mAdapterView.setstart();
				iscache = 0;
				AddItemToContainer(currentPage, 1);
			}
		});
	}

	/**
	 * Builds the ordering list from order_s and order_id. Unlike the other two lists, its click
	 * handler does not call colsealllist, so the dropdowns stay as they are.
	 */
	private void threebindData() {
		listthree = (ListView) findViewById(R.id.listthree);
		data3 = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < order_s.length; i++) {
			HashMap<String, Object> h = new HashMap<String, Object>();
			h.put("name", order_s[i]);
			h.put("value", order_id[i]);
			data3.add(h);
		}
		adapter3 = new SimpleAdapter(this, data3, R.layout.index_top_items,
				new String[] { "name", "value" }, new int[] {
						R.id.txt_search, R.id.txt_id });
		listthree.setAdapter(adapter3);
		listthree.setDividerHeight(0);
		listthree.setHeaderDividersEnabled(false);
		listthree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				TextView txt_search = (TextView) arg1
						.findViewById(R.id.txt_search);
				TextView txt_id = (TextView) arg1.findViewById(R.id.txt_id);
				btnorder.setText("" + txt_search.getText());
				npx = "" + txt_id.getText();
				isnet = 1;
				mAdapterView.showLoadMore();
				currentPage = 1;
				mAdapterView.setstart();
				iscache = 0;
				AddItemToContainer(currentPage, 1);

			}
		});
	}

	/**
	 * Hides all three dropdown containers together with their indicator images.
	 */
	private void colsealllist() {
		list_d1.setVisibility(LinearLayout.GONE);
		list_d2.setVisibility(LinearLayout.GONE);
		list_d3.setVisibility(LinearLayout.GONE);
		list_i1.setVisibility(View.GONE);
		list_i2.setVisibility(View.GONE);
		list_i3.setVisibility(View.GONE);
	}

	/**
	 * Order matters: views and listeners are bound first, then cached data1 and data2 are shown at
	 * once, then a worker thread swaps in fresh lists and posts what=1, which rebinds them on the
	 * main thread.
	 */
	public void binddata() {
		list_d1 = (LinearLayout) findViewById(R.id.list_d1);
		list_d2 = (LinearLayout) findViewById(R.id.list_d2);
		list_d3 = (LinearLayout) findViewById(R.id.list_d3);
		list_i1 = (ImageView) findViewById(R.id.list_i1);
		list_i2 = (ImageView) findViewById(R.id.list_i2);
		list_i3 = (ImageView) findViewById(R.id.list_i3);
		onebindData();
		twobindData();
		threebindData();
		data1 = op_index.gettypebycache();
		data2 = op_index.getareabycache();
		setdata();
		new Thread(new Runnable() {
			@Override
			public void run() {
				data1 = op_index.gettype();
				data2 = op_index.getarea();
				Message m = new Message();
				m.what = 1;
				myMessageHandler.sendMessage(m);
			}
		}).start();
	}

	/**
	 * Creates new adapters instead of notifying the old ones, because data1 and data2 are replaced
	 * by new list objects. listone and listtwo must already be bound by onebindData and
	 * twobindData.
	 */
	public void setdata() {
		adapter1 = new SimpleAdapter(this, data1, R.layout.index_top_items,
				new String[] { "name", "value" }, new int[] {
						R.id.txt_search, R.id.txt_id });
		listone.setAdapter(adapter1);
		adapter2 = new SimpleAdapter(this, data2, R.layout.index_top_items,
				new String[] { "name", "value" }, new int[] {
						R.id.txt_search, R.id.txt_id });
		listtwo.setAdapter(adapter2);
	}

	// shows the search panels when they are hidden, hides them otherwise
	private void searchShow(boolean iss) {
		// iss is the current state, so false leads to showing. bsearchLayout takes clicks only
		// while it is shown, and hiding also closes any open dropdown through colsealllist.
		if (!iss) {
			issearch = true;
			bsearchLayout.setClickable(true);
			Animation ani1 = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.shopinfo_dp_bj_in);
			index_bj_s.setVisibility(View.VISIBLE);
			index_bj_s.startAnimation(ani1);
			tsearchLayout.setVisibility(View.VISIBLE);
			tsearchLayout.startAnimation(ani1);
			bsearchLayout.setVisibility(View.VISIBLE);
			bsearchLayout.startAnimation(ani1);
		} else {
			issearch = false;
			colsealllist();
			bsearchLayout.setClickable(false);
			Animation ani1 = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.shopinfo_dp_bj_out);
			index_bj_s.setVisibility(View.GONE);
			index_bj_s.startAnimation(ani1);
			// INVISIBLE keeps the panels' layout space, while the backdrop above goes GONE.
			tsearchLayout.setVisibility(View.INVISIBLE);
			tsearchLayout.startAnimation(ani1);
			bsearchLayout.setVisibility(View.INVISIBLE);
			bsearchLayout.startAnimation(ani1);
		}
	}

	RelativeLayout index_bj;
	RelativeLayout index_bj_s;
	ScaleImageView tx_img;
	Context ctx;
	LinearLayout ll_tip;
	TextView message_tip;
	/**
	 * Screen width in pixels; getView sizes each tile at half of it.
	 */
	int mobilewidth;
	LinearLayout layout;
	PopupWindow popupWindow;

	private String path;

	int message = 0;
	int msg_count = 0;

	/************ 选择图片 ********************/
	ImageButton btn_search;
	ImageButton btn_control;
	ImageButton btn_camera;
	private static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	private static final int PHOTOHRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2; // 缩放
	private String[] camtype = { "相册", "拍照" };
	VersionDialog dialog;
	private int swidth = 0;
	private int sheight = 0;

	/**
	 * Boxed values that stay null until loaddata finds a last known location.
	 */
	Double lat;
	Double lng;
	/************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences MyPreferences = this.getSharedPreferences("index", MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putString("curr", "0");
		editor.commit();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_order);
		ctx = this;
		// 屏幕宽度（像素）
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		mobilewidth = d.getWidth();
		diverror = (RelativeLayout) this.findViewById(R.id.diverror);
		divloading = (LinearLayout) this.findViewById(R.id.divloading);
		imgtxt = (TextView) this.findViewById(R.id.imgtxt);
		ImageView imgref = (ImageView) this.findViewById(R.id.imgref);
		// Retry: swaps the error panel for the loading panel and restarts at page 1. iscache is
		// left as it was.
		imgref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				diverror.setVisibility(View.GONE);
				divloading.setVisibility(View.VISIBLE);
				mAdapterView.setVisibility(View.GONE);
				isgeting = 0;
				isnet = 1;
				currentPage = 1;
				AddItemToContainer(currentPage, 1);
			}
		});
		mAdapterView = (XListView) this.findViewById(R.id.list);
		mAdapterView.setVisibility(View.VISIBLE);
		mAdapterView.setPullLoadEnable(true);
		mAdapterView.setXListViewListener(this);
		mAdapter = new StaggeredAdapter(this, mAdapterView);
		// Created before setAdapter, so getView never finds mImageFetcher null.
		mImageFetcher = new ImageFetcher(this, 300);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher
				.setExitTasksEarly(false);
		mAdapterView
				.setAdapter(mAdapter);
		mAdapterView
				.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(PLA_AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(PLA_AbsListView view,
							final int firstVisibleItem,
							final int visibleItemCount, final int totalItemCount) {
						// True once the last item is visible: first 5 + visible 5 == total 10. An
						// empty list also matches (0+0==0). It fires on every scroll callback at
						// the bottom; the guard in onLoadMore lets only one fetch run at a time.
						if (firstVisibleItem + visibleItemCount == totalItemCount) {
							mAdapterView.startLoadMore();
							onLoadMore();
						}
					}
				});
		mAdapterView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int i = event.getAction();
				switch (i) {
				case MotionEvent.ACTION_UP:
					// A positive header height on finger release means a pull is under way, so the
					// refresh-time label is rebuilt from the stored time. Returning false lets
					// XListView still handle the touch.
					int httop = mAdapterView.getheight();
					if (httop > 0) {
						lasttime = sp.getString("time", "");
						if (!"".equals(lasttime)) {
							lasttime = StringUtil.friendly_time(lasttime);
						} else {
							lasttime = "请稍候";
						}
						mAdapterView.setRefreshTime(lasttime);
					}
					break;
				}
				return false;
			}

		});
		TextView tx = (TextView) this.findViewById(R.id.menu_title_name);
		tx.setVisibility(View.VISIBLE);
		tx.setText("美食排行");

		tsearchLayout = (LinearLayout) this.findViewById(R.id.tsearchLayout);
		bsearchLayout = (LinearLayout) this.findViewById(R.id.bsearchLayout);
		bsearchLayout.setVisibility(View.INVISIBLE);
		tsearchLayout.setVisibility(View.INVISIBLE);
		btn_control = (ImageButton) this.findViewById(R.id.gomenu);
		btn_control.setVisibility(View.VISIBLE);
		btn_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int y = btn_control.getTop();
				// The popup is anchored one fifth of the screen width from the left, at the
				// button's top. The cast requires the hosting parent to be an Index_Menu.
				int x = getWindowManager().getDefaultDisplay().getWidth() / 5;
				menu_iface = (Index_Menu) getParent();
				menu_iface.showPopupWindow(x, y);
			}
		});
		index_bj = (RelativeLayout) findViewById(R.id.index_bj);
		// 150 of 255, so the background is partly transparent.
		index_bj.getBackground().setAlpha(150);

		ll_tip = (LinearLayout) findViewById(R.id.ll_tip);
		message_tip = (TextView) findViewById(R.id.message_tip);
		// The same preferences that onPostExecute writes "time" to after each successful fetch.
		sp = getSharedPreferences("gcgh_tj", MODE_PRIVATE);
		lasttime = sp.getString("time", "");
		if (!"".equals(lasttime)) {
			lasttime = StringUtil.friendly_time(lasttime);
		} else {
			lasttime = "请稍候";
		}
		mAdapterView.setRefreshTime(lasttime);
		// Load-more stays hidden until a first-page result calls showLoadMore.
		mAdapterView.hidLoadMore();
		loaddata();
		mAdapterView
				.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							PLA_AdapterView<?> parent, View view,
							int position, long id) {
						// txt_title and talkview hold the name and the tid text set in getView, so
						// these become the "title" and "tid" extras.
						TextView tx = (TextView) view
								.findViewById(R.id.txt_title);
						TextView tid = (TextView) view
								.findViewById(R.id.talkview);
						Intent localIntent = new Intent(
								Index_OrderActivity.this,
								Index_LocationActivity.class);
						Bundle bd = new Bundle();
						bd.putString("title", tx.getText() + "");
						bd.putString("tid", tid.getText() + "");
						localIntent.putExtras(bd);
						startActivity(localIntent);
						// The transition is applied on the parent, since this activity runs inside
						// it.
						getParent()
								.overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	protected void onResume() {
		// When the "close" flag is 1, it is reset to 0 before the process is killed, so the next
		// launch does not exit again in its own onResume.
		boolean ext = getSharedPreferences("close", MODE_PRIVATE).getInt("close", 0) == 1;
		if (ext) {
			SharedPreferences MyPreferences = this.getSharedPreferences(
					"close", 0);
			SharedPreferences.Editor editor = MyPreferences.edit();
			editor.putInt("close", 0);
			editor.commit();
			android.os.Process.killProcess(android.os.Process.myPid());
			this.finish();
			System.exit(0);
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	test_exit menu_iface;

	/**
	 * Renders the outer mInfos list, which this constructor creates and assigns. HTTP_CACHE_DIR
	 * and HTTP_CACHE_SIZE name and size the DiskLruCache that getView reads pictures from.
	 */
	public class StaggeredAdapter extends BaseAdapter {
		private Context mContext;
		public String HTTP_CACHE_DIR = "http";
		private int HTTP_CACHE_SIZE = 5 * 1024 * 1024;// 5MB
		private XListView mListView;

		public StaggeredAdapter(Context context, XListView xListView) {
			mContext = context;
			mInfos = new LinkedList<Order>();
			mListView = xListView;
		}

		/**
		 * Reuses the row and its ViewHolder through the view tag, sizes the picture from the
		 * Order's dimensions, then tries the disk cache before asking ImageFetcher.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final Order order = mInfos.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.index_order_infos, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView
						.findViewById(R.id.news_pic);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.likeView = (TextView) convertView
						.findViewById(R.id.likeview);
				holder.talkView = (TextView) convertView
						.findViewById(R.id.talkview);
				holder.txt_title = (TextView) convertView
						.findViewById(R.id.txt_title);
				holder.pointview = (LinearLayout) convertView
						.findViewById(R.id.pointview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int w2=order.getPwidth();
			int h2=order.getPheight();
			if(w2>0&&h2>0){
				// Keeps the picture's aspect ratio at half the screen width. With mobilewidth 720
				// and a 400x600 picture: 720*600/(400*2) = 540 high and 360 wide. Multiplying
				// before dividing keeps integer precision.
				int height = mobilewidth * h2 / (w2 * 2);
				holder.imageView.getLayoutParams().height = height;
				holder.imageView.getLayoutParams().width = mobilewidth / 2;
			}
			else
			{
				// With unknown dimensions the tile is a square of half the width, 360x360 on a
				// 720-pixel screen.
				holder.imageView.getLayoutParams().height =mobilewidth / 2;
				holder.imageView.getLayoutParams().width = mobilewidth / 2;
			}
			try {
				// Looks up the file DiskLruCache would hold for this picture URL and decodes it
				// directly; a null bitmap, for a missing or undecodable file, falls back to
				// ImageFetcher, and so does an exception.
				File cacheDir = DiskLruCache.getDiskCacheDir(mContext,
						HTTP_CACHE_DIR);
				DiskLruCache cache = DiskLruCache.openCache(mContext, cacheDir,
						HTTP_CACHE_SIZE);
				File cacheFile = new File(
						cache.createFilePath(order.getPicurl()));
				Bitmap bm = BitmapFactory.decodeFile(cacheFile.toString());
				if (bm != null) {
					holder.imageView.setImageBitmap(bm);
				} else {
					mImageFetcher.loadImage(order.getPicurl(),
							holder.imageView,1);
				}
			} catch (Exception ex) {
				mImageFetcher.loadImage(order.getPicurl(),
						holder.imageView,1);
			}

			holder.contentView.setText(order.getName());
			holder.txt_title.setText(order.getName());
			// The tid is kept as text so the item click listener can read it back.
			holder.talkView.setText(order.getTid()+"");
			return convertView;
		}

		class ViewHolder {
			ScaleImageView imageView;
			TextView contentView;
			TextView likeView;
			TextView talkView;
			TextView txt_title;
			LinearLayout pointview;
		}

		public int getCount() {
			return mInfos.size();
		}

		public Object getItem(int arg0) {
			return mInfos.get(arg0);
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Appends the page; used for type 2 results.
		 */
		public void addItemLast(List<Order> datas) {
			mInfos.addAll(datas);
		}

		/**
		 * Also appends, one item at a time, at the end of the LinkedList; for a page-1 reload,
		 * onPostExecute clears mInfos before calling it.
		 */
		public void addItemTop(List<Order> datas) {
			for (Order info : datas) {
				mInfos.add(info);
			}
		}
	}

	/**
	 * Pull-to-refresh: type 1 with page 1, so a successful result replaces the whole list.
	 */
	public void onRefresh() {
		isnet = 1;
		mAdapterView.showLoadMore();
		currentPage = 1;
		AddItemToContainer(currentPage, 1);
	}

	/**
	 * currentPage is raised before the fetch starts. On failure onPostExecute lowers it again, so
	 * a failed page 2 drops back to 1 and the next try asks for 2 again.
	 */
	public void onLoadMore() {
		isnet = 1;
		if (isgeting == 0 && ismore == 1) {
			isgeting = 1;
			System.out.println("正在获取更多数据..");
			AddItemToContainer(++currentPage, 2);
		}
	}

	LinkedList<Order> mInfos;
	private ImageFetcher mImageFetcher;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the parent's exit, and returning true keeps default handling from
		// finishing this activity on its own.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			menu_iface = (Index_Menu) getParent();
			menu_iface.exit();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Type 1 replaces the list and type 2 appends to it. If execute throws, isnet is set to 0 and
	 * nothing is fetched.
	 */
	private void AddItemToContainer(int pageindex, int type) {
		if (task.getStatus() != ContentTask.Status.RUNNING) {
			String url ="http://203.0.113.10/api/rank/rank_type.php";
			System.out.println("url->" + url);

			try {
				task = new ContentTask(this, type);
				task.execute(url);
			} catch (Exception ex) {
				isnet = 0;
			}
		}
	}

	// 新闻内容的异步任务
	private class ContentTask extends
			AsyncTask<String, Integer, List<Order>> {
		/**
		 * 1 means replace mInfos with the result, 2 means append the next page.
		 */
		private int mType = 1;
		private Context mContext;

		public ContentTask(Context context, int type) {
			super();
			mContext = context;
			mType = type;
		}

		// 第一个执行方法
		@Override
		protected void onPreExecute() {

		}

		// 第二个执行方法,onPreExecute()执行完后执行
		@Override
		protected List<Order> doInBackground(
				String... params) {
			// Any exception ends with a null result, which onPostExecute treats like an empty one.
			try {
				List<Order> list = parseNewsJSON(params[0]);
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		// 第三个执行方法
		@Override
		protected void onPostExecute(List<Order> result) {
			// Both the refresh and loading indicators stop first, whatever the outcome.
			mAdapterView.setstartend();
			mAdapterView.stopRefresh();
			// A non-empty result counts as success: the current time is stored as the last
			// refresh, and ismore is reset to 1 before the branches below may set it to 0.
			if (result != null && result.size() > 0) {
				// 隐藏错误列表，显示新闻列表
				// 保存最后刷新时间
				String timestr=StringUtil.gettimenow();
				SharedPreferences MyPreferences = ctx.getSharedPreferences("gcgh_tj", MODE_PRIVATE);
				SharedPreferences.Editor editor = MyPreferences.edit();
				editor.putString("time", timestr);
				editor.commit();
				lasttime = StringUtil.friendly_time(timestr);
				mAdapterView.setRefreshTime(lasttime);
				ismore=1;

				// 此处应显示查询到的数据
				if (mType == 1) {
					// Cleared first, because addItemTop appends.
					if (mInfos.size() > 0) {
						mInfos.clear();
					}
					mAdapter.addItemTop(result);
					mAdapter.notifyDataSetChanged();
					isgeting = 0;
					diverror.setVisibility(View.GONE);
					divloading.setVisibility(View.GONE);
					mAdapterView.setVisibility(View.VISIBLE);
					mAdapterView.showLoadMore();
					// A single page: load-more is hidden and ismore becomes 0, so onLoadMore
					// starts no more fetches.
					if (pages == 1) {
						mAdapterView.hidLoadMore();
						ismore = 0;
					}
				} else if (mType == 2) {
					mAdapterView.stopLoadMore();
					// With pages at 3: currentPage 3 appends the result and ends paging;
					// currentPage 4 drops the result and also ends paging; currentPage 2 appends
					// and keeps load-more shown.
					if (currentPage > 0 && currentPage >= pages) {
						if(currentPage == pages){
							mAdapter.addItemLast(result);
							mAdapter.notifyDataSetChanged();
							isgeting = 0;
						}
						mAdapterView.hidLoadMore();
						ismore = 0;
					} else {
						mAdapter.addItemLast(result);
						mAdapter.notifyDataSetChanged();
						isgeting = 0;
						mAdapterView.showLoadMore();
					}
				}
			} else {// 没有查询到数据 需要提示 或者首次加载时无网络 加载错误列表页面
				// Failure on a reload resets to page 1 and shows the error panel only when no
				// cached list is on screen; on a load-more it rolls currentPage back. Both
				// throttle the toast through toast().
				if (mType == 1) {
					currentPage = 1;
					if (iscache == 0) {
						divloading.setVisibility(View.GONE);
						diverror.setVisibility(View.VISIBLE);
						mAdapterView.setVisibility(View.GONE);
						imgtxt.setText("暂无数据");
					}
					toast("网络不给力");
				} else if (mType == 2) {
					currentPage -= 1;
					mAdapterView.showLoadMore();
					toast("网络不给力");
				}
				// Cleared on every failure, so a later scroll to the bottom can try again.
				isgeting = 0;
			}
		}

		/**
		 * Runs on the background thread. With no connection json stays "", so new JSONObject("")
		 * throws JSONException, isnet becomes 0 and an empty list comes back. A page-1 response is
		 * stored under "index_ph" before it is parsed, so it is saved even if parsing then fails.
		 */
		public List<Order> parseNewsJSON(
				String url) throws Exception {
			List<Order> order = new ArrayList<Order>();
			String json = "";
			if (Helper.checkConnection(mContext)) {
				try {
					json = httpclient.requestByGet(url, 8);
				} catch (Exception ex) {
					isnet = 0;
					return order;
				}
			}
			try {
				isnet = 1;
				if (json != null) {
					// Reads currentPage as it stands when the task runs; only page-1 responses
					// feed the cache that loaddata shows at start.
					if(currentPage==1){
						op_index.op_var_add(ctx, "index_ph",json);
					}
					isnet = 1;
					JSONObject jsonObj = new JSONObject(json);
					JSONArray blogsJson = jsonObj.getJSONArray("result");
					for (int i = 0; i < blogsJson.length(); i++) {
						JSONObject newsInfoLeftObject = blogsJson
								.getJSONObject(i);
						Order o = new Order();
						o.setTid(newsInfoLeftObject.isNull("tid")?0:newsInfoLeftObject.getInt("tid"));
						o.setTtype(newsInfoLeftObject.isNull("ttype")?0:newsInfoLeftObject.getInt("ttype"));
						o.setName(newsInfoLeftObject.isNull("name") ? ""
										: newsInfoLeftObject.getString("name"));
						o.setPicurl(newsInfoLeftObject.isNull("picurl") ? ""
								: newsInfoLeftObject.getString("picurl"));
						o.setPwidth(newsInfoLeftObject.isNull("pwidth")?0:newsInfoLeftObject.getInt("pwidth"));
						o.setPheight(newsInfoLeftObject.isNull("pheight")?0:newsInfoLeftObject.getInt("pheight"));
						order.add(o);
					}
					return order;
				}
			} catch (JSONException ex) {
				isnet = 0;
				ex.printStackTrace();
			}
			return order;
		}
	}

	/**
	 * Error panel shown when a first load fails with no cached list; imgtxt holds its message.
	 */
	RelativeLayout diverror;

	LinearLayout divloading;

	TextView imgtxt;
	long toasttime = 0;

	/**
	 * Shows at most one toast per 2000 ms: two failures 1.5 s apart give a single toast. toasttime
	 * starts at 0, so the first call always shows.
	 */
	public void toast(String str) {
		long l = System.currentTimeMillis() - toasttime;
		if (l > 2000) {
			ToastUtil.toastShort(ctx, str);
			toasttime = System.currentTimeMillis();
		}
	}
}
