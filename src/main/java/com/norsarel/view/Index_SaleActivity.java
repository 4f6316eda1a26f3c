/*
 * Shows a two-column, pull-to-refresh list of shop offers with three dropdown filters (category,
 * area, sort order) and a bank toggle, all feeding one paged request. Filter handlers update
 * shared string fields, reset currentPage to 1 and call AddItemToContainer, which builds the query
 * URL and starts a ContentTask. The task's background step downloads and parses JSON, and its UI
 * step either replaces or appends rows in StaggeredAdapter. Flags such as isref, isgeting and
 * ismore are shared between the click handlers, the scroll listener and the task so that loads do
 * not overlap. The first page of each response is saved and shown again on the next start, so the
 * list has content before the network answers.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.norsarel.api.op_index;
import com.norsarel.common.Helper;
import com.norsarel.imghandle.DiskLruCache;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghandle.ImageResizer;
import com.norsarel.lib.internal.PLA_AbsListView;
import com.norsarel.lib.internal.PLA_AbsListView.OnScrollListener;
import com.norsarel.lib.internal.PLA_AdapterView;
import com.norsarel.lib.internal.PLA_AdapterView.OnItemClickListener;
import com.norsarel.models.Sale;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.waterfall.XListView2;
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

public class Index_SaleActivity extends FragmentActivity implements com.norsarel.waterfall.XListView2.IXListViewListener,Clearable2{
	// 关闭退出菜单声明
		test_exit menu_iface;
		private static final int PHOTOHRAPH = 1;
		private static final int PHOTOZOOM = 2;
		private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
		public static XListView2 mAdapterView = null;
		private StaggeredAdapter mAdapter = null;
		/**
		 * Backing list for StaggeredAdapter; it is created only in the StaggeredAdapter
		 * constructor, so onCreate must build the adapter before any cached data or task result
		 * reaches it.
		 */
		LinkedList<Sale> mInfos;
		ContentTask task = new ContentTask(this, 1);
		/**
		 * 1-based page of the last request; onLoadMore pre-increments it and a failed load-more
		 * decrements it back, so after a failure the same page is asked for again.
		 */
		int currentPage = 1;
		/**
		 * Category value actually sent as ft, derived from typestr in AddItemToContainer by
		 * dropping its trailing '|'.
		 */
		String ntype = "";
		/**
		 * Top-level area sent as area; the area rows keep it and nzone apart: the 'all of' row
		 * sets this and clears nzone, a sub-area row clears this and sets nzone.
		 */
		String narea = "";
		String npx = "";
		/**
		 * Sub-area filter sent as bzone, kept in the 'value|' form copied from areastr.
		 */
		String nzone = "";
		String typenamestr = "";
		String nareaname = "";
		/**
		 * 1 while a load-more is in flight and until the first page has arrived; onLoadMore starts
		 * a new page only when it is 0.
		 */
		int isgeting = 1;
		int pagesize = 10;
		/**
		 * Total page count taken from countpage in the last parsed response; compared with
		 * currentPage to decide when to stop offering more.
		 */
		int pages = 1;
		/**
		 * Total result count from the response's count field, shown in the toast when the last
		 * page is reached.
		 */
		int allcount = 0;
		/**
		 * Set to 1 before each request and to 0 when the request or the JSON parse fails.
		 */
		int isnet = 1;
		String lasttime = "";
		SharedPreferences sp;
		/**
		 * 1 when rows from the saved first page are on screen; an empty refresh then keeps them
		 * instead of showing the empty-result panel.
		 */
		int iscache = 0;
		/**
		 * Set to 0 once the last page has arrived, which makes onLoadMore do nothing until a later
		 * non-empty result sets it back to 1.
		 */
		int ismore = 1;
		/**
		 * Bank-offer toggle sent on every request as isbank, flipped between 0 and 1 by the title
		 * bank button.
		 */
		int isbank = 0;
		
		/**
		 * Labels for the two columns of sort rows; a row's index, 0 to 3, decides which sort field
		 * its click handler sets.
		 */
		String[] order_s1 = { "距离远到近","评分低到高", "费用低到高","优惠低到高"};
		String[] order_s2 = {  "距离近到远","评分高到低", "费用高到低","优惠高到低"};

		/**
		 * Sort fields are sent only when non-empty; the row handlers clear all of them and set
		 * exactly one, and any non-empty sort also adds ver=2 to the query.
		 */
		String dissort = "";
		String scoresort = "";
		String popsort = "";
		String feesort = "";
		String yhsort = "";

		/**
		 * true while the dim overlay opened by searchShow is showing; clearall uses it to close
		 * that overlay.
		 */
		boolean issearch = false;
		/**
		 * Selected category and sub-area held as the item value followed by '|', so value 12
		 * becomes "12|"; rows compare against this form to mark the current selection.
		 */
		String typestr = "";
		String areastr = "";
		// 定位
		Double lat;
		/**
		 * Last known position from the location proxy; both stay null when none is known, and the
		 * coordinates are then left out of the query.
		 */
		Double lng;

		// 按钮
		private ImageView recommendImage, saleImage, nearImage, orderImage;
		private LinearLayout btn_bg1, btn_bg2, btn_bg3, btn_bg4;
		private LinearLayout btns_bg1, btns_bg2,btns_bg3,btns_bg4;
		ImageButton btn_control;
		ImageButton btn_search;
		ImageButton btn_camera;
		Context ctx;

		LinearLayout list_d1;
		LinearLayout list_d2;
		LinearLayout list_d3;
		ImageView list_i1;
		ImageView list_i2;
		ImageView list_i3;
		

		RelativeLayout diverror;
		LinearLayout divloading;
		TextView imgtxt;

		// 顶部快捷显示
		LinearLayout ll_tip;
		TextView message_tip;

		private TextView btnarea;
		private TextView btnorder;
		private TextView btntype;

		LinearLayout listone1;
		LinearLayout listone2;
		LinearLayout listtwo1;
		LinearLayout listtwo2;
		LinearLayout listthree1;
		LinearLayout listthree2;
		List<HashMap<String, Object>> data1;
		List<HashMap<String, Object>> data2;
		List<HashMap<String, Object>> data3;
		SimpleAdapter adapter1;
		SimpleAdapter adapter2;
		SimpleAdapter adapter3;
		
		LinearLayout layout;
		LinearLayout alltype;
		LinearLayout allarea;
		LinearLayout allpx; 
		Button commit_area;
		Button commit_type;
		RelativeLayout index_bj;
		RelativeLayout index_bj_s;
		
		private ImageFetcher mImageFetcher; 
		
		SharedPreferencesUtils sharedu;
		VersionDialog dialog;
		PopupWindow popupWindow;
		ScaleImageView tx_img;
		private EditText txtSearch;
		private LinearLayout tsearchLayout;
		private String path;
		
		/**
		 * Receives what=1 from the threads started in binddata and builds the filter lists here,
		 * on the main thread, because views may only be touched there.
		 */
		Handler myMessageHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					setdata();
					break;
				}
				super.handleMessage(msg);
			}

		};
		int message = 0;
		int msg_count = 0;		
		/**
		 * Screen width in pixels read in onCreate; getView sizes each image to half of it.
		 */
		int mobilewidth;
		private String[] camtype = new String[] { "相册", "拍照" };
		private int swidth = 0;
		private int sheight = 0;
		
		/**
		 * Hides all three dropdown panels, their arrow images and the dim overlay; called after
		 * every filter choice so the list is visible again while it reloads.
		 */
		private void colsealllist(){
			list_d1.setVisibility(View.GONE);
			list_d2.setVisibility(View.GONE);
			list_d3.setVisibility(View.GONE);
			
			list_i1.setVisibility(View.GONE);
			list_i2.setVisibility(View.GONE);
			list_i3.setVisibility(View.GONE);
			
			index_bj_s.setVisibility(View.GONE);
		}
		/**
		 * Looks up the dropdown views and wires the 'all' and confirm buttons, then loads category
		 * and area data, from the local cache when both lists are present and otherwise from the
		 * network. Either way a what=1 message reaches myMessageHandler, which builds the lists.
		 */
		public void binddata() {
			
			list_d1 = (LinearLayout) findViewById(R.id.list_d1);
			list_d2 = (LinearLayout) findViewById(R.id.list_d2);
			list_d3 = (LinearLayout) findViewById(R.id.list_d3);
			
			list_i1 = (ImageView) findViewById(R.id.list_i1);
			list_i2 = (ImageView) findViewById(R.id.list_i2);
			list_i3 = (ImageView) findViewById(R.id.list_i3);
			
			data1 = op_index.gettypebycache(ctx);
			data2 = op_index.getareabycache(ctx);
			//分类筛选项========================================
			listone1 = (LinearLayout) findViewById(R.id.listone1);
			listone2 = (LinearLayout) findViewById(R.id.listone2);

			alltype = (LinearLayout) findViewById(R.id.alltype);
			alltype.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// isref is 1 while a request is pending; this and every other filter handler
					// ignore taps until parseNewsJSON clears it.
					if(isref==1){
						return;
					}
					// Clears the category in all three forms so no ft parameter is sent; bindcixi
					// is rerun so no row stays highlighted.
					ntype = typestr = typenamestr = "";
					btntype.setText("分类");
					//重置分类
					bindcixi();
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					// Restart sequence shared by every filter: show the footer, return to page 1,
					// reset the list's start state, drop the cache flag and request page 1 with
					// type 1, which replaces the rows.
					isnet = 1;
					mAdapterView.showLoadMore();
					currentPage = 1;
					mAdapterView.setstart();
					iscache = 0;
					AddItemToContainer(currentPage, 1);
				}
			});

			commit_area = (Button) findViewById(R.id.commit_area);
			commit_area.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isref==1){
						return;
					}
					// Copies the pending sub-area choice into the field the query reads.
					nzone = areastr;
					if(nareaname.length()>0)
					{
						btnarea.setText(nareaname);
					}
					else
					{
						btnarea.setText("区域");
					}
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet = 1;
					mAdapterView.showLoadMore();
					currentPage = 1;
					mAdapterView.setstart();
					iscache = 0;
					AddItemToContainer(currentPage, 1);
				}
			});
			commit_type = (Button) findViewById(R.id.commit_type);
			commit_type.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isref==1){
						return;
					}
					if(typestr.length()>0)
					{
						if(typenamestr.length()>0)
						{
							// A limit of 2 keeps the text before the first '|' as the label, e.g.
							// "a|b|c" splits into "a" and "b|c" and the button shows "a".
							String[] names=typenamestr.split("\\|", 2);
							if(names.length>0)
							{
								btntype.setText(names[0]);
							}
							else
							{
								btntype.setText(typenamestr);
							}
						}
						else
						{
							btntype.setText(typenamestr);
						}
					}
					else
					{
						btntype.setText("分类");
						typestr="";
					}
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet = 1;
					mAdapterView.showLoadMore();
					currentPage = 1;
					mAdapterView.setstart();
					iscache = 0;
					AddItemToContainer(currentPage, 1);
				}
			});
			allarea = (LinearLayout) findViewById(R.id.allarea);
			allarea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isref==1){
						return;
					}
					// Clears both area fields and rebuilds the first-level list; the second-level
					// list is emptied since it belonged to the old selection.
					narea = nareaname = "";
					nzone = areastr = "";
					try
					{
					   listtwo2.removeAllViews();
					}
					catch(Exception ex){}
					btnarea.setText("区域");
					bindarea1();
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet = 1;
					mAdapterView.showLoadMore();
					currentPage = 1;
					mAdapterView.setstart();
					iscache = 0;
					AddItemToContainer(currentPage, 1);
				}
			});
			//分类筛选项========================================

			//区域筛选项********************************************
			listtwo1 = (LinearLayout) findViewById(R.id.listtwo1);
			listtwo2 = (LinearLayout) findViewById(R.id.listtwo2);
			//区域筛选项********************************************
			
			
			//排序筛选项********************************************
			listthree1 = (LinearLayout) findViewById(R.id.listthree1);
			listthree2 = (LinearLayout) findViewById(R.id.listthree2);
			allpx = (LinearLayout) findViewById(R.id.allpx);
			allpx.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isref==1){
						return;
					}
					btnorder.setText("排序");
					dissort = scoresort = popsort = feesort = yhsort = "";
					bindpx();
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet = 1;
					mAdapterView.showLoadMore();
					currentPage = 1;
					mAdapterView.setstart();
					iscache = 0;
					AddItemToContainer(currentPage, 1);
				}
			});
			//排序筛选项********************************************
			if (data1.size() >= 1 && data2.size() >= 1) {
				System.out.println("优惠页读取缓存数据");
				// Even on the cached path the build goes through the handler, so setdata always
				// runs on the main thread after binddata has returned.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message m = new Message();
						m.what = 1;
						myMessageHandler.sendMessage(m);
					}
				}).start();
			} else {
				System.out.println("优惠页读取网络数据");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// These fields are assigned on the worker thread and read on the main
						// thread once the message arrives.
						data1 = op_index.gettype(ctx);
						data2 = op_index.getarea(ctx);
						Message m = new Message();
						m.what = 1;
						myMessageHandler.sendMessage(m);
					}
				}).start();
			}
		}

		/**
		 * Rebuilds the category rows from data1, putting even indexes in listone1 and odd ones in
		 * listone2, so 5 entries give rows 0, 2, 4 on one side and 1, 3 on the other. The row
		 * whose value plus '|' equals typestr is drawn as selected.
		 */
		public void bindcixi() {

			// Clearing first keeps repeated calls from stacking duplicate rows.
			try {
					listone1.removeAllViews();
					listone2.removeAllViews();
			} catch (Exception ex) {
			}

			for (int j = 0; j < data1.size(); j++) {
				final HashMap<String, Object> info = data1.get(j);
				View view = LayoutInflater.from(this).inflate(
						R.layout.search_typeitem, null);
				final LinearLayout item_bg = (LinearLayout) view
						.findViewById(R.id.item_bg);

				final TextView item_name = (TextView) view
						.findViewById(R.id.item_name);

				final ImageView item_img = (ImageView) view
						.findViewById(R.id.item_img);

				final TextView item_id = (TextView) view
						.findViewById(R.id.item_id);

				item_name.setText("" + info.get("name"));
				item_id.setText("" + info.get("value"));
				
				item_img.setVisibility(View.GONE);

				if (typestr.equals(info.get("value") + "|")) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_img.setVisibility(View.VISIBLE);
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				} else {
					item_name.setTextColor(getResources().getColor(
							R.color.search_item));
					item_img.setVisibility(View.GONE);
					item_bg.setBackgroundResource(R.drawable.search_top_type);
				}

				if ((j % 2) == 0) {

					listone1.addView(view);

				} else {
					listone2.addView(view);
				}

				// Picking a category stores it as value plus '|', redraws the rows to move the
				// highlight and restarts paging at page 1.
				item_bg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isref==1){
							return;
						}
						diverror.setVisibility(View.GONE);
						btntype.setText("" + info.get("name"));
						typenamestr = "" + info.get("name");
						typestr =  info.get("value") + "|";
						//重置分类
						bindcixi();
						colsealllist();
						index_bj_s.setVisibility(View.GONE);
						isnet = 1;
						mAdapterView.showLoadMore();
						currentPage = 1;
						mAdapterView.setstart();
						iscache = 0;
						AddItemToContainer(currentPage, 1);
					}
				});
			}
		}


		/**
		 * Lists first-level areas from data2; a tap parses the entry's children field as a JSON
		 * array and hands it to loadarea2 to fill the second column. If children does not parse,
		 * the exception is swallowed and that column stays empty.
		 */
		public void bindarea1() {
			
			try {
				listtwo1.removeAllViews();
			} catch (Exception ex) {
			}

			for (int j = 0; j < data2.size(); j++) {
				final HashMap<String, Object> info = data2.get(j);
				View view = LayoutInflater.from(this).inflate(
						R.layout.search_typeitem, null);
				final LinearLayout item_bg = (LinearLayout) view
						.findViewById(R.id.item_bg);
				final TextView item_name = (TextView) view
						.findViewById(R.id.item_name);
				final ImageView item_img = (ImageView) view
						.findViewById(R.id.item_img);
				final TextView item_id = (TextView) view
						.findViewById(R.id.item_id);

				final String name = "" + info.get("name");
				final String area = "" + info.get("value");

				item_name.setText(name);
				item_id.setText(area);
				item_img.setVisibility(View.GONE);

				listtwo1.addView(view);

				item_bg.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try
						{
							listtwo2.removeAllViews();
						}
						catch(Exception ex){}
						try {
							JSONArray arr = new JSONArray("" + info.get("children"));
							loadarea2(arr,1,name,area);
						} catch (Exception ex) {}
					}
				});
			}
		}

		/**
		 * Builds two columns of four sort rows from order_s1 and order_s2; a row is highlighted
		 * when the sort field tied to its index holds the value tested for that column. Tapping
		 * any row clears every sort field, sets one according to the row index, redraws both
		 * columns and reloads page 1.
		 */
		private void bindpx() {
			try {
					listthree1.removeAllViews();
			} catch (Exception ex) {
			}

			for (int j = 0; j < order_s1.length; j++) {
				final int k = j;
				View view = LayoutInflater.from(this).inflate(
						R.layout.search_typeitem, null);
				final LinearLayout item_bg = (LinearLayout) view
						.findViewById(R.id.item_bg);

				final TextView item_name = (TextView) view
						.findViewById(R.id.item_name);

				final ImageView item_img = (ImageView) view
						.findViewById(R.id.item_img);

				final TextView item_id = (TextView) view
						.findViewById(R.id.item_id);

				item_name.setText(order_s1[j] + "");
				item_id.setText(j + "");
				item_img.setVisibility(View.GONE);
				item_name.setTextColor(getResources()
						.getColor(R.color.search_item));
				if ("0".equals(dissort)&& j == 0) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("0".equals(scoresort)&& j == 1) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("0".equals(feesort)&& j == 2) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("0".equals(yhsort)&& j == 3) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				listthree1.addView(view);
				
				item_bg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(isref==1){
								return;
							}
							dissort = scoresort = popsort = feesort = yhsort = "";

							// Row index to field: 0 distance, 1 score, 2 fee, 3 offer; only one
							// sort is active at a time.
							if (k == 0) {
								dissort = "0";
								btnorder.setText("距离");
							} else if (k == 1) {
								scoresort = "0";
								btnorder.setText("评分");
							} else if (k == 2) {
								feesort = "0";
								btnorder.setText("费用");
							} else if (k == 3) {
								yhsort = "0";
								btnorder.setText("优惠");
							}
							colsealllist();
							index_bj_s.setVisibility(View.GONE);
							bindpx();
							isnet = 1;
							mAdapterView.showLoadMore();
							currentPage = 1;
							mAdapterView.setstart();
							iscache = 0;
							AddItemToContainer(currentPage, 1);
						}
					});
			}

			try {
				listthree2.removeAllViews();
			} catch (Exception ex) {
			}
			for (int j = 0; j < order_s2.length; j++) {
				final int k = j;
				View view = LayoutInflater.from(this).inflate(
						R.layout.search_typeitem, null);
				final LinearLayout item_bg = (LinearLayout) view
						.findViewById(R.id.item_bg);

				final TextView item_name = (TextView) view
						.findViewById(R.id.item_name);

				final ImageView item_img = (ImageView) view
						.findViewById(R.id.item_img);

				final TextView item_id = (TextView) view
						.findViewById(R.id.item_id);

				item_name.setText(order_s2[j] + "");
				item_id.setText(j + "");
				item_img.setVisibility(View.GONE);

				item_name.setTextColor(getResources()
						.getColor(R.color.search_item));

				if ("1".equals(dissort) && j == 0) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("1".equals(scoresort) && j == 1) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("1".equals(popsort) && j == 2) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("1".equals(feesort) && j == 2) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				if ("1".equals(yhsort) && j == 3) {
					item_name.setTextColor(getResources().getColor(
							R.color.white));
					item_bg.setBackgroundResource(R.drawable.search_top_typee);
				}
				listthree2.addView(view);
				
				item_bg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(isref==1){
								return;
							}
							dissort = scoresort = popsort = feesort = yhsort = "";

							if (k == 0) {
								dissort = "1";
								btnorder.setText("距离");
							} else if (k == 1) {
								scoresort = "1";
								btnorder.setText("评分");
							} else if (k == 2) {
								feesort = "1";
								btnorder.setText("费用");
							} else if (k == 3) {
								yhsort = "1";
								btnorder.setText("优惠");
							}
							colsealllist();
							index_bj_s.setVisibility(View.GONE);
							bindpx();
							isnet = 1;
							mAdapterView.showLoadMore();
							currentPage = 1;
							mAdapterView.setstart();
							iscache = 0;
							AddItemToContainer(currentPage, 1);
						}
					});
			}
		}
		
		
		/**
		 * Builds all three dropdowns from the current data1, data2 and sort fields; reached
		 * through myMessageHandler once the filter data is ready.
		 */
		public void setdata()
		{	

								bindcixi();
								bindarea1();
								bindpx();
		}
		
		/**
		 * Fills the second area column: first an 'all of' row for the parent area, then one row
		 * per child, using descp as the label and valueid as the value, with a missing or null
		 * field giving an empty string. With isall 1 the 'all' row shows as selected when its
		 * value equals narea; a child row is highlighted when its value plus '|' equals areastr.
		 * Each click calls this again with the same array to redraw the highlights.
		 */
		private void loadarea2(final JSONArray arr,int isall,final String areaname,final String areavalue)
		{
			try{listtwo2.removeAllViews();}catch(Exception ex){}
			View view2 = LayoutInflater.from(this).inflate(
					R.layout.search_typeitem, null);
			final LinearLayout item_bg2 = (LinearLayout) view2
					.findViewById(R.id.item_bg);
			final TextView item_name2 = (TextView) view2
					.findViewById(R.id.item_name);
			final ImageView item_img2 = (ImageView) view2
					.findViewById(R.id.item_img);
			final String name1 = areaname;
			final String value1 = areavalue;
			
			item_name2.setText("全部" + name1);
			item_img2.setVisibility(View.GONE);
			if (isall==1&&areavalue.equals(narea)) {
				item_img2.setImageResource(R.drawable.indexmenui21);
				item_bg2.setBackgroundResource(R.drawable.search_top_typee);
				item_name2.setTextColor(getResources().getColor(
						R.color.white));
				item_img2.setVisibility(View.VISIBLE);
			} else {
				item_img2.setImageResource(R.drawable.indexmenui22);
				item_name2.setTextColor(getResources().getColor(
						R.color.search_item));
				item_bg2.setBackgroundResource(R.drawable.search_top_type);
			}
			listtwo2.addView(view2);
			
			
			item_bg2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isref==1){
						return;
					}
					btnarea.setText("全部" + name1);
					// Picking the whole parent area sends it as area and drops any sub-area.
					narea = value1;
					nareaname = "全部" + name1;
					nzone = areastr="";
					diverror.setVisibility(View.GONE);
					
					loadarea2(arr, 1, name1, value1);
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet = 1;
					mAdapterView.showLoadMore();
					currentPage = 1;
					mAdapterView.setstart();
					iscache = 0;
					AddItemToContainer(currentPage, 1);
				}
			});
			
			for (int i = 0; i < arr.length(); i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.search_typeitem, null);
				final LinearLayout item_bg = (LinearLayout) view
						.findViewById(R.id.item_bg);
				final TextView item_name = (TextView) view
						.findViewById(R.id.item_name);
				final ImageView item_img = (ImageView) view
						.findViewById(R.id.item_img);
				final TextView item_id = (TextView) view
						.findViewById(R.id.item_id);
				
				// opt returns null for a non-object entry; the reads below then throw, the catch
				// swallows it and the row is added with empty text.
				JSONObject obj = (JSONObject) arr.opt(i);
				String name = "";
				String value = "";
				try {
					
					if(obj.isNull("descp"))
					{
						name = "";
					}
					else
					{
						name = obj.getString("descp");
					}
					if(obj.isNull("valueid"))
					{
						value = "";
					}
					else
					{
						value = obj.getString("valueid");
					}
					
					item_name.setText(name);
					item_id.setText(value);

					item_img.setVisibility(View.GONE);

					if (areastr.equals(value+"|")) {
						item_img.setImageResource(R.drawable.indexmenui21);
						item_bg.setBackgroundResource(R.drawable.search_top_typee);
						item_name.setTextColor(getResources().getColor(
								R.color.white));
						item_img.setVisibility(View.VISIBLE);
					} else {
						item_img.setImageResource(R.drawable.indexmenui22);
						item_name.setTextColor(getResources().getColor(
								R.color.search_item));
						item_bg.setBackgroundResource(R.drawable.search_top_type);
					}
				} catch (Exception ex) {
				}
				final String name_ = name;
				final String value_ = value;
				listtwo2.addView(view);
				item_bg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isref==1){
							return;
						}
						btnarea.setText(name_ + "");
						narea = "";
						nareaname = name_;
						// A sub-area is sent as bzone in 'value|' form and the parent area is
						// cleared; the redraw uses isall 0 so the 'all' row loses its highlight.
						nzone = areastr = value_ +"|";
						diverror.setVisibility(View.GONE);
						loadarea2(arr,0,name1,value1);
						colsealllist();
						index_bj_s.setVisibility(View.GONE);
						isnet = 1;
						mAdapterView.showLoadMore();
						currentPage = 1;
						mAdapterView.setstart();
						iscache = 0;
						AddItemToContainer(currentPage, 1);
					}
				});
			}
		}
		
		/**
		 * Wires the menu button, which asks the parent to show its popup at a fifth of the screen
		 * width and the button's top, and the search button, which opens the search screen.
		 */
		private void right_menuInit() {
			btn_control = (ImageButton) this.findViewById(R.id.gomenu);
			btn_control.setVisibility(View.VISIBLE);
			btn_control.setOnClickListener(new View.OnClickListener() {  
	              public void onClick(View v) {  
	            	  int y=btn_control.getTop();
	            	  int x=getWindowManager().getDefaultDisplay().getWidth()/5;
	            	  // The cast throws ClassCastException unless this activity is hosted by an
	            	  // Index_Menu.
	            	  menu_iface=(Index_Menu)getParent();
	            	  menu_iface.showPopupWindow(x, y);
	              }  
	          }); 

			btn_search = (ImageButton) this.findViewById(R.id.title_btn_search);
			btn_search.setVisibility(View.VISIBLE);
			btn_search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(ctx, search.class);
					startActivity(i);
				}
			});
		}
		
		/**
		 * The argument is the current shown state: false fades the dim overlay in and sets
		 * issearch, true closes the dropdowns and fades the overlay out.
		 */
		private void searchShow(boolean iss){
			if(!iss) {  
				issearch = true;
	            Animation ani=AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shopinfo_dp_bj_in);
	  			index_bj_s.setVisibility(View.VISIBLE);
	  			index_bj_s.startAnimation(ani);
	        } else {
	        	issearch = false;
	        	colsealllist();
	        	Animation ani=AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shopinfo_dp_bj_out);
	  			index_bj_s.setVisibility(View.GONE);
	  			index_bj_s.startAnimation(ani);
	        }
		}
		
		/**
		 * Builds the offer query from the current filter fields and starts a new ContentTask; type
		 * 1 means the result replaces the list and type 2 means it is appended. Optional
		 * parameters are added only when their field is non-empty, while page, count, isbank and
		 * http are always sent.
		 */
		private void AddItemToContainer(int pageindex, int type) {
			// Set before anything else so filter taps are ignored until a response has been
			// parsed.
			isref = 1;
			if (type == 1 || task.getStatus() != Status.RUNNING) {
				// 显示等待
				if (typestr.length() > 0) {
					// Strips the trailing '|', so "12|" is sent as ft=12.
					ntype = typestr.substring(0,
							typestr.length() - 1);
				} else {
					ntype = "";
				}
				
				String baseUrl = "http://203.0.113.10/api/shop/shop_yh.php";
				// Example: page 2 with pagesize 10, no filters and no position ends up as
				// ?page=2&count=10&isbank=0&http=2 after the steps below.
				String url = baseUrl+"?page=" + pageindex+"&count="+pagesize;
				if(!"".equals(ntype))
				{
					url=url+"&ft=" + ntype;
				}
				if(!"".equals(narea))
				{
					url=url+"&area=" + narea;
				}
				if(!"".equals(nzone))
				{
					url=url+"&bzone=" + nzone;
				}
				if(!"".equals(npx))
				{
					url=url+"&querytype=" + npx;
				}
				
				if(lat!=null&&!"".equals(lat))
				{
					url=url+"&lat=" + lat;
				}
				if(lng!=null&&!"".equals(lng))
				{
					url=url+"&lng=" + lng;
				}

		    	url=url+"&isbank=" + isbank;

				if(!"".equals(dissort))
				{
					url=url+"&dissort=" + dissort;
				}
				if(!"".equals(scoresort))
				{
					url=url+"&scoresort=" + scoresort;
				}
				if(!"".equals(popsort))
				{
					url=url+"&popsort=" + popsort;
				}
				if(!"".equals(feesort))
				{
					url=url+"&feesort=" + feesort;
				}
				if(!"".equals(yhsort))
				{
					url=url+"&yhsort=" + yhsort;
				}
				// ver=2 is sent only together with a sort parameter.
				if(!"".equals(dissort)||!"".equals(scoresort)||!"".equals(popsort)||!"".equals(feesort)||!"".equals(yhsort))
				{
					url=url+"&ver=2";
				}
				url=url+"&http=2";

				System.out.println("url->"+url);
				
				try {
					// A new task is created on every call because an AsyncTask can be executed
					// only once; if execute throws, isnet records the failure.
					task = new ContentTask(this, type);
					task.execute(url);
				} catch (Exception e) {
					isnet = 0;
				}
			}
		}

		/**
		 * Parses saved JSON the same way parseNewsJSON parses a live response, mapping null or
		 * missing fields to 0 or an empty string. It does not read countpage or count, and a parse
		 * error returns whatever rows were read before it.
		 */
		private List<Sale> getcache(String json) {
			List<Sale> Sale = new ArrayList<Sale>();
			try {
				JSONObject newsObject = new JSONObject(json);
				JSONArray blogsJson = newsObject.getJSONArray("result");
				for (int i = 0; i < blogsJson.length(); i++) {
					JSONObject newsInfoLeftObject = blogsJson.getJSONObject(i);
					com.norsarel.models.Sale r = new com.norsarel.models.Sale();
					r.setShopid(newsInfoLeftObject.isNull("shopid") ? 0
							: newsInfoLeftObject.getInt("shopid"));
					r.setMainpic(newsInfoLeftObject.isNull("mainpic") ? ""
							: newsInfoLeftObject.getString("mainpic"));
					r.setShopname(newsInfoLeftObject.isNull("shopname") ? ""
							: newsInfoLeftObject.getString("shopname"));
					r.setYhstr(newsInfoLeftObject.isNull("yhstr") ? ""
						: newsInfoLeftObject.getString("yhstr"));
					r.setYhsort(newsInfoLeftObject.isNull("yhsort") ? ""
							: newsInfoLeftObject.getString("yhsort"));
					
					r.setTownname(newsInfoLeftObject.isNull("townname") ? ""
							: newsInfoLeftObject.getString("townname"));
					
					r.setPwidth(newsInfoLeftObject.isNull("pwidth") ? 0
							: newsInfoLeftObject.getInt("pwidth"));
					r.setPheight(newsInfoLeftObject.isNull("pheight") ? 0
							: newsInfoLeftObject.getInt("pheight"));
					r.setCoupontype(newsInfoLeftObject.isNull("coupontype") ? ""
							: newsInfoLeftObject.getString("coupontype"));
					r.setYhimage(newsInfoLeftObject.isNull("yhimage") ? ""
							: newsInfoLeftObject.getString("yhimage"));
					r.setYhurl(newsInfoLeftObject.isNull("yhurl") ? ""
							: newsInfoLeftObject.getString("yhurl"));
					
					Sale.add(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return Sale;
		}
		
		/**
		 * Start-up load: shows the saved first page if there is one, records the last known
		 * position, then requests page 1. isgeting stays 1 until that page is in, so onLoadMore
		 * waits for it.
		 */
		private void loaddata() {
			String json=  op_index.op_var_select(ctx,"index_yh");
			if (!StringUtil.isNullOrEmpty(json)) {
				List<Sale> result=getcache(json);
				mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				mAdapterView.setstart();
				// With iscache at 1 these rows stay on screen if the live request comes back
				// empty.
				iscache = 1;
			} else {
				mAdapterView.setstart();
				iscache = 0;
			}
			
			// Reads only the last known fix from the "lbs" provider; no new location request is
			// made here.
			Location location=LocationManagerProxy.getInstance(ctx).getLastKnownLocation("lbs");
			// 没有已知位置时不带坐标请求
			if (location != null) {
				System.out.println("lat->"+location.getLatitude()+"lng->"+location.getLongitude());
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
			
			currentPage = 1;
		    AddItemToContainer(currentPage , 1);
		}
		/**
		 * Binds every view and listener, sizes from the screen width, then calls loaddata last so
		 * the handlers, adapter and preferences it relies on are all in place.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Writes "0" under curr in the index preferences each time this screen is created.
			SharedPreferences MyPreferences=this.getSharedPreferences("index", MODE_PRIVATE);
			SharedPreferences.Editor editor = MyPreferences.edit();
			editor.putString("curr", "0");
			editor.commit();
			// Must come before setContentView, since Android rejects window feature requests after
			// content has been set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.index_sale);
			ctx = this;
			WindowManager m = getWindowManager();
	        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
	         mobilewidth = d.getWidth();

	        
	         diverror = (RelativeLayout)findViewById(R.id.diverror);
		     divloading = (LinearLayout)findViewById(R.id.divloading);
		     imgtxt = (TextView)findViewById(R.id.imgtxt);
		     ImageView imgref = (ImageView)findViewById(R.id.imgref);

		     imgref.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
		     
		     final ImageButton title_btn_bank = (ImageButton) this.findViewById(R.id.title_btn_bank);
		     title_btn_bank.setVisibility(View.VISIBLE);
		     // Flips isbank and its icon, then restarts from page 1 with the new value.
		     title_btn_bank.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isref==1){
							return;
						}
						if(isbank ==0)
						{
							isbank = 1;
							title_btn_bank.setBackgroundResource(R.drawable.b_bank_xz);
						}
						else
						{
							isbank = 0;
							title_btn_bank.setBackgroundResource(R.drawable.b_bank);
						}
						isnet = 1;
						mAdapterView.showLoadMore();
						currentPage = 1;
						mAdapterView.setstart();
						iscache = 0;
						AddItemToContainer(currentPage, 1);
					}
				});

			mAdapterView = (XListView2) findViewById(R.id.list);
			mAdapterView.setVisibility(View.VISIBLE);
			mAdapterView.setPullLoadEnable(true);

			mAdapterView.setXListViewListener(this);
			// Creating the adapter also creates mInfos, which loaddata and ContentTask use.
			mAdapter = new StaggeredAdapter(this, mAdapterView);
			mImageFetcher = new ImageFetcher(this, 300);
			mImageFetcher.setLoadingImage(R.drawable.empty_photo);
			mImageFetcher.setExitTasksEarly(false);
			mAdapterView.setAdapter(mAdapter);

			mAdapterView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True whenever the last item is visible, so it can fire many times while
					// scrolling; the isgeting and ismore checks in onLoadMore keep this to one
					// request per page.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
						mAdapterView.startLoadMore();
						onLoadMore();
					}
				}
			});

			mAdapterView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int i = event.getAction();
					switch (i) {
					case MotionEvent.ACTION_UP:
						// On finger lift with the pull header open, the label is refreshed from
						// the time saved after the last successful load.
						if (mAdapterView.getheight() > 0) {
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

			TextView tx = (TextView)findViewById(R.id.menu_title_name);  
			tx.setVisibility(View.VISIBLE);
			tx.setText("美食优惠");
			
			btn_camera = (ImageButton) this.findViewById(R.id.title_btn_photo);
			btn_camera.setVisibility(View.VISIBLE);
			btn_camera.setOnClickListener(new View.OnClickListener() {  
	              public void onClick(View v) { 
	            	  menu_iface=(Index_Menu)getParent();
	            	  menu_iface.camera();
	              }  
	          }); 

			tsearchLayout = (LinearLayout) this.findViewById(R.id.tsearchLayout);
			tsearchLayout.setVisibility(View.VISIBLE);
			
			ll_tip = (LinearLayout) this.findViewById(R.id.ll_tip);
			message_tip = (TextView) findViewById(R.id.message_tip);
			
			
			
			binddata();
			right_menuInit();

			index_bj = (RelativeLayout)this.findViewById(R.id.index_bj);
			// Background alpha 150 out of 255 makes both overlays partly transparent.
			index_bj.getBackground().setAlpha(150);
			
			index_bj_s = (RelativeLayout)this.findViewById(R.id.search_index_bj);
			index_bj_s.getBackground().setAlpha(150);
			// Tapping the dim area closes any open dropdown.
			index_bj_s.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (list_d1.isShown()||list_d2.isShown()||list_d3.isShown()) {
						colsealllist();
					}
				}
			});
			recommendImage = (ImageView) findViewById(R.id.btn_recommend);
			saleImage = (ImageView) findViewById(R.id.btn_sale);
			nearImage = (ImageView) findViewById(R.id.btn_near);
			orderImage = (ImageView) findViewById(R.id.btn_order);
			
			btns_bg1 = (LinearLayout) findViewById(R.id.btns_bg1);
			btns_bg2 = (LinearLayout) findViewById(R.id.btns_bg2);
			btns_bg3 = (LinearLayout) findViewById(R.id.btns_bg3);
			btns_bg4 = (LinearLayout) findViewById(R.id.btns_bg4);

			btn_bg1 = (LinearLayout) findViewById(R.id.btn_bg1);
			btn_bg2 = (LinearLayout) findViewById(R.id.btn_bg2);
			btn_bg3 = (LinearLayout) findViewById(R.id.btn_bg3);
			btn_bg4 = (LinearLayout) findViewById(R.id.btn_bg4);
			
			recommendImage.setSelected(true);
			btns_bg1.setSelected(true);
			
			btnorder = (TextView) findViewById(R.id.btnorder);
			btnarea = (TextView) findViewById(R.id.btnarea);
			btntype = (TextView) findViewById(R.id.btntype);

			// Each header button closes the other two panels and toggles its own panel, arrow and
			// the overlay together.
			btntype.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					list_i2.setVisibility(View.GONE);
					list_i3.setVisibility(View.GONE);
					
					list_d2.setVisibility(View.GONE);
					list_d3.setVisibility(View.GONE);

					if(list_d1.isShown()){

						list_i1.setVisibility(View.GONE);
						list_d1.setVisibility(View.GONE);
						index_bj_s.setVisibility(View.GONE);
						
					}else{
						list_i1.setVisibility(View.VISIBLE);
						list_d1.setVisibility(View.VISIBLE);
						index_bj_s.setVisibility(View.VISIBLE);
					}
				} 
			}); 
			
			btnarea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
	
					list_i1.setVisibility(View.GONE);
					list_i3.setVisibility(View.GONE);
					
					list_d1.setVisibility(View.GONE);
					list_d3.setVisibility(View.GONE);

					if(list_d2.isShown()){

						list_i2.setVisibility(View.GONE);
						list_d2.setVisibility(View.GONE);
						index_bj_s.setVisibility(View.GONE);
						
					}else{
						list_i2.setVisibility(View.VISIBLE);
						list_d2.setVisibility(View.VISIBLE);
						index_bj_s.setVisibility(View.VISIBLE);
					}
				}
			}); 
			
			btnorder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					list_i1.setVisibility(View.GONE);
					list_i2.setVisibility(View.GONE);
					
					list_d1.setVisibility(View.GONE);
					list_d2.setVisibility(View.GONE);

					if(list_d3.isShown()){

						list_i3.setVisibility(View.GONE);
						list_d3.setVisibility(View.GONE);
						index_bj_s.setVisibility(View.GONE);
						
					}else{
						list_i3.setVisibility(View.VISIBLE);
						list_d3.setVisibility(View.VISIBLE);
						index_bj_s.setVisibility(View.VISIBLE);
					}
				}
			}); 
			// gcgh_yh holds the time of the last successful load, written by
			// ContentTask.onPostExecute and shown in friendly form as the refresh label.
			sp = getSharedPreferences("gcgh_yh", Context.MODE_PRIVATE);
			lasttime = sp.getString("time", "");
			if (!"".equals(lasttime)) {
				lasttime = StringUtil.friendly_time(lasttime);
			} else {
				lasttime = "请稍候";
			}
			
			mAdapterView.setRefreshTime(lasttime);
			mAdapterView.hidLoadMore();
			
			loaddata();
			mAdapterView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(PLA_AdapterView<?> parent, View view,
						int position, long id) {
					// Position 1 only shows a notice; other positions open a detail screen.
					if(position==1)
					{
						toast("功能开发中");
					}
					else
					{
						TextView txtsid = (TextView) view.findViewById(R.id.yh_sid);
						
						TextView yh_coupontype = (TextView) view.findViewById(R.id.yh_coupontype);
						TextView yh_yhimage = (TextView) view.findViewById(R.id.yh_yhimage);
						TextView yh_yhurl = (TextView) view.findViewById(R.id.yh_yhurl);
						
						// Row data is read back from the hidden TextViews filled in getView;
						// coupon type "3" with a non-empty image opens yhurl in the web view,
						// anything else opens the shop page.
						if(!"3".equals(yh_coupontype.getText()+"")||StringUtil.isNullOrEmpty(yh_yhimage.getText()+""))
						{
							Intent i = new Intent(ctx,shopinfo.class);
							i.putExtra("sid", txtsid.getText()+"");
							i.putExtra("scroll", "1");
							startActivity(i);
							// The transition is set on the parent because this activity runs
							// inside it.
							getParent().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						}
						else
						{
							//打开链接
							Intent i = new Intent();
							i.putExtra("url", yh_yhurl.getText()+"");
							i.putExtra("tag", "-1");
							i.setClass(ctx, webview.class);
							ctx.startActivity(i);
						}
					}
				}
			});
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Returns true without handling, so every option selection is consumed here.
			return true;
		}

		@Override
		protected void onResume() {
			super.onResume(); // 友盟统计时长 重写onResume、onPause 两个方法（必须调用父类的）
			MobclickAgent.onResume(this);
		}
		
		@Override
		public void onPause() {
			super.onPause(); // 友盟统计时长 重写onResume、onPause 两个方法（必须调用父类的）
			MobclickAgent.onPause(this);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();

		}
		
		/**
		 * Pull-to-refresh reloads page 1 as a type 1 request, replacing the current rows.
		 */
		@Override
		public void onRefresh() {
			isnet = 1;
			mAdapterView.showLoadMore();
			currentPage = 1;
		    AddItemToContainer(currentPage , 1);
		}

		/**
		 * Requests the next page only when no load is running and the last page has not been
		 * reached; isgeting is set before the request so repeated scroll callbacks are ignored.
		 */
		@Override
		public void onLoadMore() {
			isnet = 1;
			if (isgeting == 0 && ismore == 1 && task.getStatus() != Status.RUNNING) {
				isgeting = 1;
				System.out.println("正在获取更多数据..");
				AddItemToContainer(++currentPage , 2);
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {// capture the back button key event
			// Back closes open dropdowns first, then the overlay, and only then asks the parent
			// Index_Menu to exit; the event is consumed in all three cases.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (list_d1.isShown()||list_d2.isShown()||list_d3.isShown()) {
					colsealllist();
					System.out.println("1->");
				}else if (index_bj_s.isShown()) {
					searchShow(true);
					System.out.println("2->");
				}else {
					System.out.println("3->");
					menu_iface=(Index_Menu)getParent();
					menu_iface.exit();
				}
				return true;
			}else{
				System.out.println("4->");
			return super.onKeyDown(keyCode, event);
			}
		}
		
		/**
		 * toasttime throttles toast, and isref gates the filter handlers while a request is
		 * pending; both are shared across the whole class.
		 */
		long toasttime = 0; 
		int isref = 0;

		/**
		 * Drops messages shown within 2000 ms of the previous one, so repeated end-of-list hits
		 * show a single toast.
		 */
		public void toast(String str) {
			if(System.currentTimeMillis()-toasttime>2000)
			{
				 ToastUtil.toastShort(ctx, str);
				 toasttime = System.currentTimeMillis();
			}
		}
		
		/**
		 * Resets category, area and sort to their defaults, rebuilds the three dropdowns, closes
		 * the overlay if it is open and reloads page 1; ignored while a request is pending.
		 */
		@Override
		public void clearall() {
			if(isref==1){
				return;
			}
			typestr = typenamestr = ntype = "";
			btntype.setText("分类");
			bindcixi();
			// 区域
			narea = nzone = areastr = nareaname = "";
			btnarea.setText("区域");
			bindarea1();
			// 排序
			btnorder.setText("排序");
			dissort = "";
			scoresort = "";
			popsort = "";
			feesort = "";
			yhsort = "";
			bindpx();
			
			if(issearch){
				searchShow(issearch);
			}

			isnet = 1;
			mAdapterView.showLoadMore();
			currentPage = 1;
			mAdapterView.setstart();
			iscache = 0;
			AddItemToContainer(currentPage, 1);
		}

	/**
	 * One-shot request for a page: doInBackground downloads and parses, onPostExecute updates the
	 * list on the main thread. mType 1 replaces the rows, mType 2 appends them.
	 */
	private class ContentTask extends AsyncTask<String, Integer, List<Sale>> {
		private Context mContext;
		private int mType = 1;

		public ContentTask(Context context, int type) {
			mContext = context;
			mType = type;
		}

		@Override
		protected List<Sale> doInBackground(String... params) {
			List<Sale> result = null;
			try {
				// Any exception leaves result null, which onPostExecute treats like an empty page.
				result = parseNewsJSON(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Sale> result) {
			if (this != task) return;
			// Ends the header and footer loading states before deciding what to show.
			mAdapterView.setstartend();
			mAdapterView.stopRefresh();
			
			if (result != null && result.size() > 0) {
				
				// Only a non-empty result updates the saved refresh time.
				String timestr = StringUtil.gettimenow();
				SharedPreferences MyPreferences = ctx.getSharedPreferences(
						"gcgh_yh", 0);
				SharedPreferences.Editor editor = MyPreferences.edit();
				editor.putString("time", timestr);
				editor.commit();
				
				lasttime = StringUtil.friendly_time(timestr);
				mAdapterView.setRefreshTime(lasttime);
				ismore = 1;
				// Clearing and then adding replaces the rows, since addItemTop appends to mInfos,
				// which is empty at that point.
				if (mType == 1) {
					if(mInfos.size()>0)
					{
					   mInfos.clear();
					}
					mAdapter.addItemTop(result);
					mAdapter.notifyDataSetChanged();
					isgeting = 0;
					
					diverror.setVisibility(View.GONE);
					divloading.setVisibility(View.GONE);
					mAdapterView.setVisibility(View.VISIBLE);
					mAdapterView.showLoadMore();
					
					
					// A single-page result has nothing more to load, so the footer is hidden and
					// load-more is switched off.
					if(pages==1)
					{
						toast("已为您找到"+allcount+"家餐厅");
						mAdapterView.hidLoadMore();
						ismore = 0;
					}
				} else if (mType == 2) {
					
					mAdapterView.stopLoadMore();
					
					// Example with pages 3: page 2 is appended and more stays on; page 3 is
					// appended and more turns off; a page above 3 is dropped and only turns more
					// off.
					if(currentPage>0&&currentPage>=pages)
					{
						if(currentPage==pages){
							mAdapter.addItemLast(result);
							mAdapter.notifyDataSetChanged();
							isgeting = 0;
						}
						toast("已为您找到"+allcount+"家餐厅");
						mAdapterView.hidLoadMore();
						ismore = 0;
					}
					else
					{
						mAdapter.addItemLast(result);
						mAdapter.notifyDataSetChanged();
						isgeting = 0;
						mAdapterView.showLoadMore();
					}
				}
			} else {
				if (mType == 1) {
					currentPage = 1;

					// With cached rows showing, an empty refresh keeps them instead of showing the
					// empty panel.
					if(iscache==0)
					{
						divloading.setVisibility(View.GONE);
						diverror.setVisibility(View.VISIBLE);
						imgtxt.setText("暂无符合结果");
					}
				} else if (mType == 2) {
					// Steps back so the next load-more asks for the same page again.
					currentPage--;
					mAdapterView.showLoadMore();
					toast("网络不给力");
				}
				isgeting = 0;
			}
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the background thread and fetches the URL only when Helper.checkConnection
		 * reports a connection; otherwise the empty string fails to parse and an empty list comes
		 * back. A page 1 response is saved under index_yh for loaddata, and pages and allcount are
		 * updated from countpage and count before the rows are read.
		 */
		public List<Sale> parseNewsJSON(String url) throws Exception {
			List<Sale> Sale = new ArrayList<Sale>();
			String json = "";
			if (Helper.checkConnection(mContext)) {
				try {
					// A failed request returns the empty list straight away.
					json =httpclient.requestByGet(url, 8);
				} catch (Exception e) {
					isnet = 0 ;
					isref = 0;
					return Sale;
				}
				
			}
			try {
				isnet = 1;
				if (json != null) {
					if(currentPage==1)
					{
					    // currentPage is read here from the background thread; only page 1
					    // replaces the cached copy.
					    op_index.op_var_add(ctx,"index_yh",json);
					}
					isnet = 1;
					// Clears isref so the filter handlers work again once a response has arrived.
					isref =0;
					JSONObject newsObject = new JSONObject(json);
					JSONArray blogsJson = newsObject.getJSONArray("result");
					pages = newsObject.getInt("countpage");
					allcount = newsObject.getInt("count");
					for (int i = 0; i < blogsJson.length(); i++) {
						JSONObject newsInfoLeftObject = blogsJson.getJSONObject(i);
						com.norsarel.models.Sale r = new com.norsarel.models.Sale();
						r.setShopid(newsInfoLeftObject.isNull("shopid") ? 0: newsInfoLeftObject.getInt("shopid"));
						r.setMainpic(newsInfoLeftObject.isNull("mainpic") ? "": newsInfoLeftObject.getString("mainpic"));
						r.setShopname(newsInfoLeftObject.isNull("shopname") ? "": newsInfoLeftObject.getString("shopname"));
						r.setYhstr(newsInfoLeftObject.isNull("yhstr") ? "": newsInfoLeftObject.getString("yhstr"));
						r.setTownname(newsInfoLeftObject.isNull("townname") ? "": newsInfoLeftObject.getString("townname"));
						r.setYhsort(newsInfoLeftObject.isNull("yhsort") ? "": newsInfoLeftObject.getString("yhsort"));
						r.setPwidth(newsInfoLeftObject.isNull("pwidth") ? 0: newsInfoLeftObject.getInt("pwidth"));
						r.setPheight(newsInfoLeftObject.isNull("pheight") ? 0: newsInfoLeftObject.getInt("pheight"));
						r.setCoupontype(newsInfoLeftObject.isNull("coupontype") ? "": newsInfoLeftObject.getString("coupontype"));
						r.setYhimage(newsInfoLeftObject.isNull("yhimage") ? "": newsInfoLeftObject.getString("yhimage"));
						r.setYhurl(newsInfoLeftObject.isNull("yhurl") ? "": newsInfoLeftObject.getString("yhurl"));
						
	
						Sale.add(r);
					}
				}
			} catch (JSONException e) {
				isnet = 0;
				e.printStackTrace();
			}

			return Sale;
		}
	}
	
	/**
	 * Adapter over mInfos for the staggered list; each row shows the shop image, name, offer text
	 * and area, and keeps shop id, coupon type, image and link in hidden views for the item click
	 * handler.
	 */
	public class StaggeredAdapter extends BaseAdapter {
		private XListView2 mListView;
		private Context mContext;

		public StaggeredAdapter(Context context, XListView2 xListView) {
			mContext = context;
			mInfos = new LinkedList<Sale>();
			mListView = xListView;
		}
		
		public String HTTP_CACHE_DIR = "http";
		
		/**
		 * Size limit in bytes passed when opening the disk cache in getView.
		 */
		private int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final com.norsarel.models.Sale sale = mInfos.get(position);
		
			// ViewHolder keeps the row's child views as its tag, so recycled rows skip the
			// lookups.
			if (convertView == null) {
				convertView   = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_index_yh_item, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
				
				holder.tv_title = (TextView) convertView.findViewById(R.id.yh_title);
				holder.tv_sale = (TextView) convertView.findViewById(R.id.yh_sale);
				holder.tv_sid = (TextView) convertView.findViewById(R.id.yh_sid);
				holder.txtpoint = (TextView) convertView.findViewById(R.id.txtpoint);
				holder.imgts = (ImageView) convertView.findViewById(R.id.imgts);
				holder.img_hui = (ImageView) convertView.findViewById(R.id.img_hui);
				holder.yh_city = (TextView) convertView.findViewById(R.id.yh_city);
				holder.yh_coupontype = (TextView) convertView.findViewById(R.id.yh_coupontype);
				holder.yh_yhimage = (TextView) convertView.findViewById(R.id.yh_yhimage);
				holder.yh_yhurl = (TextView) convertView.findViewById(R.id.yh_yhurl);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int w2=sale.getPwidth();
			int h2=sale.getPheight();
			// Keeps the picture's aspect ratio at half the screen width, e.g. screen 720 with a
			// 400 by 600 picture gives 720*600/(400*2) = 540 pixels high and 360 wide; without
			// both sizes the image is a 360 by 360 square.
			if(w2>0&&h2>0)
			{
				int height=(int) (mobilewidth*h2/(w2*2));
				holder.imageView.getLayoutParams().height=height;
				holder.imageView.getLayoutParams().width=mobilewidth/2;
			}
			else
			{
				holder.imageView.getLayoutParams().height=mobilewidth/2;
				holder.imageView.getLayoutParams().width=mobilewidth/2;
			}
			try
			{
				// The image is first looked up in the disk cache by the file path derived from its
				// URL and decoded down to about 600 by 600; when nothing is decoded the
				// ImageFetcher loads it instead, also when the cache fails.
				File cacheDir = DiskLruCache.getDiskCacheDir(mContext, HTTP_CACHE_DIR);
				DiskLruCache cache = DiskLruCache.openCache(mContext, cacheDir, HTTP_CACHE_SIZE);
				File cacheFile = new File(cache.createFilePath(sale.getMainpic()));
				Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(), 600, 600);
				
				if(bm!=null)
				{
					holder.imageView.setImageBitmap(bm);
				}
				else
				{
					mImageFetcher.loadImage(sale.getMainpic(), holder.imageView, 1);
				}
			}
			catch(Exception ex){
				mImageFetcher.loadImage(sale.getMainpic(), holder.imageView, 1);
			}
			
			// Offer text is rendered from HTML.
			holder.tv_sale.setText(Html.fromHtml(sale.getYhstr()));
			holder.tv_title.setText(sale.getShopname());
			holder.tv_sid.setText(sale.getShopid()+"");
			
			holder.yh_city.setText(sale.getTownname());
			
			holder.img_hui.setVisibility(View.VISIBLE);
			System.out.println("sale.getYhsort()->"+sale.getYhsort());
			// yhsort values "2", "1", "0" and "-1" choose a badge icon; any other value hides the
			// badge.
			if("2".equals(sale.getYhsort()))
			{
				holder.img_hui.setImageResource(R.drawable.icon_xs);
			}
			else if("1".equals(sale.getYhsort()))
			{
				holder.img_hui.setImageResource(R.drawable.icon_th);
			}
			else if("0".equals(sale.getYhsort()))
			{
				holder.img_hui.setImageResource(R.drawable.icon_bank);
			}
			else if("-1".equals(sale.getYhsort()))
			{
				holder.img_hui.setImageResource(R.drawable.icon_ph);
			}
			else
			{
				holder.img_hui.setVisibility(View.GONE);
			}
			
			// Filled only for onItemClick to read back from the clicked view.
			holder.yh_coupontype.setText(sale.getCoupontype());
			holder.yh_yhimage.setText(sale.getYhimage());
			holder.yh_yhurl.setText(sale.getYhurl());
			
			return convertView;
		}
   		
		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			
			return mInfos.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			
			// Always 0, so item ids cannot tell rows apart.
			return 0;
		}

		/**
		 * Appends a page at the end of the list.
		 */
		public void addItemLast(List<com.norsarel.models.Sale> datas) {
			mInfos.addAll(datas);
		}

		/**
		 * Adds each item at the end of mInfos in order; onPostExecute clears the list before
		 * calling this for a fresh page.
		 */
		public void addItemTop(List<com.norsarel.models.Sale> datas) {
			for (com.norsarel.models.Sale info : datas) {
				mInfos.addLast(info);
			}
		}

		/**
		 * Per-row view references stored as the row view's tag.
		 */
		class ViewHolder {
			ScaleImageView imageView;
			TextView tv_title;
			TextView tv_sale;
			TextView tv_sid;
			TextView txtpoint;
			TextView yh_city;
			TextView yh_coupontype;
			TextView yh_yhimage;
			TextView yh_yhurl;
			ImageView imgts;
			ImageView img_hui;
		}
	}
}
