/*
 * Shows a waterfall list of recommended restaurants, fetched page by page from a server, with
 * drop-down panels that filter by cuisine type, by area (a top level and a sub-area level) and by
 * sort order. onCreate wires the views and calls binddata to build the filter panels, first from
 * cached lists and then from fresh ones. It then calls loaddata, which shows the cached first page
 * and requests page 1. Every filter change and every refresh goes through AddItemToContainer. That
 * method builds a query URL from the shared filter fields and runs a ContentTask, which parses the
 * response in the background and then replaces (type 1) or extends (type 2) mInfos, the list
 * StaggeredAdapter renders. The flags isref, isgeting and ismore, together with currentPage,
 * decide when clicks and further loads are accepted.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.norsarel.imghandle.DiskLruCache;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghandle.ImageResizer;
import com.norsarel.lib.internal.PLA_AbsListView;
import com.norsarel.lib.internal.PLA_AdapterView;
import com.norsarel.models.Recommend;
import com.norsarel.util.HttpRequestUtil;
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

/**
 * 推荐
 */
public class Index_RecommendActivity extends FragmentActivity implements XListView.IXListViewListener,Clearable {
	private LinearLayout tsearchLayout;
	private ImageView recommendImage;
	private ImageView saleImage;
	private ImageView nearImage;
	private ImageView orderImage;
	private LinearLayout btns_bg1;
	private LinearLayout btns_bg2;
	private LinearLayout btns_bg3;
	private LinearLayout btns_bg4;
	private LinearLayout btn_bg1;
	private LinearLayout btn_bg2;
	private LinearLayout btn_bg3;
	private LinearLayout btn_bg4;
	private TextView btnorder;
	private TextView btnarea;
	private TextView btntype;
	/**
	 * Created in onCreate. The adapter uses it to download a tile image when that image is not
	 * already in the disk cache.
	 */
	private ImageFetcher mImageFetcher;
    Context ctx;
    private StaggeredAdapter mAdapter = null;
    /**
     * Static, so other classes can reach the same list view through the class name. It is assigned
     * in onCreate, and every reload path calls setstart, showLoadMore and similar methods on it.
     */
    public static XListView mAdapterView = null;
    ImageButton btn_control;//右侧菜单按钮
    ImageButton btn_search;//搜索按钮
    ImageButton btn_camera;//照相按钮
    VersionDialog dialog;
    LinearLayout layout;
    PopupWindow popupWindow;
    /**
     * Time in milliseconds of the last toast shown. toast() uses it to drop messages that arrive
     * within 2000 ms of the previous one.
     */
    long toasttime=0;
    /**
     * Set to 1 by AddItemToContainer when a request starts. parseNewsJSON sets it back to 0 once
     * the request has finished, whether it succeeded or not. Every filter click handler and
     * clearall do nothing while it is 1.
     */
    int isref=0;
    RelativeLayout index_bj;
    RelativeLayout index_bj_s;
    private EditText txtSearch;
    SharedPreferences sp;
    /**
     * Assigned by casting getParent() to Index_Menu each time it is needed, so this activity must
     * be hosted by that parent.
     */
    test_exit menu_iface;
    ContentTask task=new ContentTask(this,1);
 	/**
 	 * One-based page index sent as the page parameter. onLoadMore pre-increments it, and
 	 * onPostExecute decrements it again when a load-more returns nothing.
 	 */
 	int currentPage=1;
 	ScaleImageView tx_img;
 	TextView message_tip;
 	LinearLayout ll_tip;
    /**
     * data1 holds the cuisine entries and data2 the top-level area entries. Each map has "name"
     * and "value", and area maps also carry "children" as JSON text.
     */
    List<HashMap<String,Object>> data1,data2,data3;//筛选html
    SimpleAdapter adapter1,adapter2,adapter3;//筛选
 	/**
 	 * listone1 and listone2 split the cuisine items into two columns. listtwo1 holds the top-level
 	 * areas and listtwo2 the sub-areas of the tapped area. listthree1 holds the ascending sort
 	 * options and listthree2 the descending ones.
 	 */
 	LinearLayout listone1,listone2,listtwo1,listtwo2,listthree1,listthree2;//筛选dom
 	LinearLayout list_d1;
    ImageView list_i1;
    LinearLayout list_d2;
    ImageView list_i2;
    LinearLayout list_d3;
    ImageView list_i3;
 	LinearLayout alltype;
 	LinearLayout allpx;
 	LinearLayout allarea;
 	Button commit_area,commit_type;
 	/**
 	 * ntype is typestr without its trailing "|". narea is a whole top-level area value, sent as
 	 * area. nzone is a sub-area value with a trailing "|", sent as bzone. npx is sent as querytype
 	 * when it is non-empty.
 	 */
 	String ntype="",narea="",npx="",nzone="",
 			typenamestr="",nareaname="";
 	/**
 	 * onLoadMore only starts a request when this is 0. It goes back to 0 whenever a response has
 	 * been handled, so only one load-more is in flight at a time.
 	 */
 	int isgeting=1;//1为正在读取数据,0为空闲状态
 	int pagesize=10;//每页条数
 	/**
 	 * Total number of pages, read from "countpage" in each response. onPostExecute compares
 	 * currentPage against it to detect the last page.
 	 */
 	int pages=1;//总页
 	int allcount=0;//总条数
 	/**
 	 * Dropped to 0 when the server answers "-8" or "-9", when parsing throws, or when execute
 	 * fails. Every reload sets it back to 1 first.
 	 */
 	int isnet=1;//读取是否有错误
 	String lasttime="";//上次刷新时间
 	/**
 	 * Set to 1 by loaddata when a cached first page was shown. While it is 1, an empty page-1
 	 * response leaves the cached items on screen and does not show the "no results" panel. Filter
 	 * reloads reset it to 0.
 	 */
 	int iscache=0;//是否存在缓存数据
 	RelativeLayout diverror;//错误提示
 	/**
 	 * Set to 0 once the last page has arrived, which stops onLoadMore. It is set back to 1 on any
 	 * non-empty response.
 	 */
 	int ismore=1;//是否还有更多数据
 	/**
 	 * Screen width in pixels. The adapter sizes each tile to half of it.
 	 */
 	int mobilewidth;//手机屏幕的宽
 	/**
 	 * Created in the StaggeredAdapter constructor, so the adapter must be built before anything
 	 * reads or clears this list.
 	 */
 	LinkedList<Recommend> mInfos;//数据源
 	/**
 	 * Index j of each array maps to one sort field: 0 distance, 1 score, 2 popularity, 3 fee.
 	 * Picking from order_s1 sets that field to "0", and picking from order_s2 sets it to "1".
 	 */
 	String[] order_s1=new String[]{"距离远到近","评分低到高","人气低到高","费用低到高"};//排序名称
	String[] order_s2=new String[]{"距离近到远","评分高到低","人气高到低","费用高到低"};//排序名称
 	/**
 	 * At most one of these is non-empty at a time, because every sort click clears all four before
 	 * setting one.
 	 */
 	String dissort="",scoresort="",popsort="",feesort="";
 	boolean issearch=false;//是否弹出搜索界面
 	/**
 	 * Filled from the last known location in loaddata. They stay null when there is none, and then
 	 * no lat or lng parameter is sent.
 	 */
 	Double lat,lng;//经纬度
 	LinearLayout divloading;
 	TextView imgtxt;//提示文字
 	String userid="";//用户id
	/**
	 * Both keep a trailing "|". typestr holds the selected cuisine value, for example "5|", and
	 * areastr holds the selected sub-area value. The bind methods compare items against value+"|"
	 * to decide which one to highlight.
	 */
	String typestr="",areastr="";
 	SharedPreferencesUtils sharedu;

    /**
     * Closes every drop-down: it hides the three panels, their arrow images and the dimming
     * overlay index_bj_s.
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
	   * Looks up the panel containers and loads cached cuisine and area lists. It then wires the
	   * "all" and confirm buttons, and finally fetches fresh lists on a worker thread. Both the
	   * cached and the fresh path post message 1, so setdata rebuilds the panels on the UI thread
	   * each time.
	   */
	  public void binddata(){
    	list_d1=(LinearLayout)findViewById(R.id.list_d1);
    	list_d2=(LinearLayout)findViewById(R.id.list_d2);
    	list_d3=(LinearLayout)findViewById(R.id.list_d3);
    	list_i1=(ImageView)findViewById(R.id.list_i1);
    	list_i2=(ImageView)findViewById(R.id.list_i2);
    	list_i3=(ImageView)findViewById(R.id.list_i3);
    	data1=op_index.gettypebycache(ctx);
    	data2=op_index.getareabycache(ctx);
		 // The handler runs on the UI thread, which is busy in onCreate until it returns. This
		 // message is therefore handled only after the panel views below have been found, even
		 // though it is posted first.
		 new Thread(new Runnable() {

			@Override
			public void run() {
				Message m=new Message();
				m.what=1;
				myMessageHandler.sendMessage(m);
			}
		}).start();
    	listone1 = (LinearLayout) findViewById(R.id.listone1);
		listone2 = (LinearLayout) findViewById(R.id.listone2);
    	alltype=(LinearLayout)findViewById(R.id.alltype);
    	// "All cuisines" clears the selected type, rebuilds the cuisine panel so nothing stays
    	// highlighted, and reloads page 1.
    	alltype.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(isref!=1){
					typestr="";
					typenamestr="";
					ntype="";
					btntype.setText("分类");
					bindcixi();
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					// This is the reload sequence every filter handler repeats: reset the error
					// flag, show the footer, go back to page 1, reset the list position, and clear
					// iscache so an empty result shows the "no results" panel. Type 1 then
					// replaces the list contents.
					isnet=1;
		    	 	mAdapterView.showLoadMore();
		    	 	currentPage=1;
		    	 	mAdapterView.setstart();
		    	 	iscache=0;
		    	 	AddItemToContainer(currentPage,1);
				}
			}
    		
    	});
    	commit_area=(Button)findViewById(R.id.commit_area);
    	// Confirms the area panel. The chosen sub-area in areastr becomes nzone, and the label is
    	// refreshed before page 1 is reloaded.
    	commit_area.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(isref!=1){
					nzone=areastr;
			    	if(nareaname.length()>0){
			    		btnarea.setText(nareaname);
			    	}else{
			    		btnarea.setText("区域");
			    	}
			    	colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet=1;
					mAdapterView.showLoadMore();
					currentPage=1;
					mAdapterView.setstart();
			        iscache=0;
			        AddItemToContainer(currentPage, 1);
				}
			}
    		
    	});
    	commit_type=(Button)findViewById(R.id.commit_type);
    	commit_type.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(isref!=1){
					if(typestr.length()>0){
						if(typenamestr.length()>0){
							// The limit of 2 splits only at the first "|", and the first part
							// becomes the button label. For example, "A|B|C" yields "A" and "B|C".
							String[] types=typenamestr.split("\\|",2);
							if(types.length>0){
								btntype.setText(types[0]);
							}else{
								btntype.setText(typenamestr);
							}
						}else{
							btntype.setText(typenamestr);
						}
					}else{
						btntype.setText("分类");
						typestr="";
					}
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet=1;
					mAdapterView.showLoadMore();
					currentPage=1;
					mAdapterView.setstart();
			        iscache=0;
			        AddItemToContainer(currentPage, 1);
				}
			}
    	});
    	allarea=(LinearLayout)findViewById(R.id.allarea);
    	// "All areas" clears narea, nzone and areastr, empties the sub-area column, and rebuilds
    	// the top-level list before reloading.
    	allarea.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(isref!=1){
					nzone="";
					areastr="";
					narea="";
					nareaname="";
					try{
						listtwo2.removeAllViews();
					}catch(Exception ex){
						
					}
					btnarea.setText("区域");
					bindarea1();
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					isnet=1;
					mAdapterView.showLoadMore();
					currentPage=1;
					mAdapterView.setstart();
			        iscache=0;
			        AddItemToContainer(currentPage, 1);
				}
			}
    		
    	});
    	listtwo1 = (LinearLayout) findViewById(R.id.listtwo1);
    	listtwo2 = (LinearLayout) findViewById(R.id.listtwo2);
		listthree1 = (LinearLayout) findViewById(R.id.listthree1);
		listthree2 = (LinearLayout) findViewById(R.id.listthree2);
    	allpx=(LinearLayout)findViewById(R.id.allpx);
    	// "Default order" clears all four sort fields, so the next URL carries no sort parameter
    	// and no ver=2.
    	allpx.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			  if(isref!=1){
				    btnorder.setText("排序");
				    dissort="";scoresort="";popsort="";feesort="";
					bindpx();
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					
					isnet=1;
					mAdapterView.showLoadMore();
					currentPage=1;
					mAdapterView.setstart();
			        iscache=0;
			        AddItemToContainer(currentPage, 1);
			  }
			}
    		
    	});
    	// Fetches the current cuisine and area lists off the UI thread. They replace the cached
    	// lists, and message 1 rebuilds the panels with them.
    	new Thread(new Runnable() {

			@Override
			public void run() {
				List<HashMap<String,Object>> types=op_index.gettype(ctx);
		    	List<HashMap<String,Object>> areas=op_index.getarea(ctx);
		    	
				Message m=new Message();
				m.what=1;
				m.obj=new Object[]{types,areas};
				myMessageHandler.sendMessage(m);
			}
		}).start();
    }
    /**
     * Created while the activity is constructed, so handleMessage runs on the UI thread. Only
     * message 1 does anything, and it rebuilds all three filter panels.
     */
    Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(msg.obj!=null){
					Object[] lists=(Object[])msg.obj;
					data1=(List<HashMap<String,Object>>)lists[0];
					data2=(List<HashMap<String,Object>>)lists[1];
				}
				setdata();
				break;
			}
			super.handleMessage(msg);
		}
	};
    /*绑定菜系*/
    public void bindcixi(){
    	// Removes the previous items and inflates one item per data1 entry. The entry whose
    	// value+"|" equals typestr is drawn white with its tick image shown.
    	try {
    		listone1.removeAllViews();
    		listone2.removeAllViews();
		} catch (Exception e1) {
		}
    	
    	for (int j=0;j<data1.size();j++) {
    		final int k=j;
    		final HashMap<String, Object> info = data1.get(j);
			@SuppressWarnings("static-access")
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.search_typeitem, null);
			
			LinearLayout item_bg = (LinearLayout) view.findViewById(R.id.item_bg);
			TextView item_name = (TextView) view.findViewById(R.id.item_name);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			TextView item_id = (TextView) view.findViewById(R.id.item_id);
			item_name.setText("" + info.get("name"));
			item_id.setText("" + info.get("value"));
			item_img.setVisibility(View.GONE);
		    
			if (typestr.equals(info.get("value") +"|")) {
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_img.setVisibility(View.VISIBLE);
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
			} else {
				item_name.setTextColor(getResources().getColor(R.color.search_item));
				item_img.setVisibility(View.GONE);
				item_bg.setBackgroundResource(R.drawable.search_top_type);
			}
			// Even positions go into the left column and odd ones into the right. For example,
			// entries 0, 2 and 4 go left, and 1 and 3 go right.
			if (k % 2 == 0) {
				listone1.addView(view);
			} else {
				listone2.addView(view);
			}
			item_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(isref!=1){
						diverror.setVisibility(View.GONE);
						btntype.setText(""+info.get("name"));
						typenamestr=""+info.get("name");
						
						// Stored with a trailing "|". AddItemToContainer strips it again when it
						// builds ntype.
						typestr=String.valueOf(info.get("value"))+"|";
						
						// Rebuilding the panel moves the highlight onto the item just tapped.
						bindcixi();
						colsealllist();
						index_bj_s.setVisibility(View.GONE);
						isnet=1;
						mAdapterView.showLoadMore();
						currentPage=1;
						mAdapterView.setstart();
				        iscache=0;
				        AddItemToContainer(currentPage, 1);
					}
				}
			});
    	}
    }
    /*绑定区域1*/
    public void bindarea1(){
    	// Fills only the top-level area column. Tapping an area does not reload the list; it opens
    	// that area's sub-areas in the second column through loadarea2.
    	try {
	    	listtwo1.removeAllViews();
		} catch (Exception e1) {
		}
    	for (int j=0;j<data2.size();j++) {
    		final HashMap<String, Object> info = data2.get(j);
			@SuppressWarnings("static-access")
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.search_typeitem, null);
			
			final LinearLayout item_bg = (LinearLayout) view.findViewById(R.id.item_bg);
			final TextView item_name = (TextView) view.findViewById(R.id.item_name);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			TextView item_id = (TextView) view.findViewById(R.id.item_id);
			final String name=""+info.get("name");
			final String area=""+info.get("value");
			item_name.setText(name);
			item_id.setText(area);
			item_img.setVisibility(View.GONE);
			listtwo1.addView(view);
			item_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try{
						listtwo2.removeAllViews();
					}catch(Exception ex){
						
					}
					try{
						// "children" is stored as JSON text and parsed on every tap. If parsing
						// fails, the exception is swallowed and the sub-area column stays empty.
						JSONArray arr=new JSONArray(""+info.get("children"));

						loadarea2(arr,1,name,area);
					}catch(Exception ex){
						
					}
				}
			});
    	}
    }
    /*绑定排序*/
    private void bindpx(){
    	// Builds both sort columns. A left-column item is highlighted when its field is "0", and a
    	// right-column item when its field is "1". For example, scoresort "1" highlights index 1
    	// in listthree2.
    	try {
    		listthree1.removeAllViews();
		} catch (Exception e1) {
		}
    	for (int j=0;j<order_s1.length;j++) {
			@SuppressWarnings("static-access")
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.search_typeitem, null);
			
			LinearLayout item_bg = (LinearLayout) view.findViewById(R.id.item_bg);
			TextView item_name = (TextView) view.findViewById(R.id.item_name);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			TextView item_id = (TextView) view.findViewById(R.id.item_id);
			item_name.setText(""+order_s1[j]);
			item_id.setText(""+j);
			item_img.setVisibility(View.GONE);
			item_name.setTextColor(getResources().getColor(R.color.search_item));
			if("0".equals(dissort)&&j==0){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			if("0".equals(scoresort)&&j==1){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			if("0".equals(popsort)&&j==2){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			if("0".equals(feesort)&&j==3){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			listthree1.addView(view);
			final int k=j;
			item_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(isref!=1){
						// Clears all four fields so that only one sort parameter is sent. For
						// example, tapping index 1 here sets scoresort to "0", and the URL gains
						// "&scoresort=0&ver=2".
						dissort="";scoresort="";popsort="";feesort="";
						if(k==0){
							dissort="0";
							btnorder.setText("距离");
						}else if(k==1){
							scoresort="0";
							btnorder.setText("评分");
						}else if(k==2){
							popsort="0";
							btnorder.setText("人气");
						}else if(k==3){
							feesort="0";
							btnorder.setText("费用");
						}
						diverror.setVisibility(View.GONE);
						colsealllist();
						index_bj_s.setVisibility(View.GONE);
						bindpx();
						isnet=1;
						mAdapterView.showLoadMore();
						currentPage=1;
						mAdapterView.setstart();
				        iscache=0;
				        AddItemToContainer(currentPage, 1);
					}
				}
			});
    	}
    	try {
			listthree2.removeAllViews();
		} catch (Exception e1) {
		}
        // Same as the left column, but the chosen field is set to "1" for the descending
        // direction.
        for (int j=0;j<order_s2.length;j++) {
			@SuppressWarnings("static-access")
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.search_typeitem, null);
			
			final LinearLayout item_bg = (LinearLayout) view.findViewById(R.id.item_bg);
			TextView item_name = (TextView) view.findViewById(R.id.item_name);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			TextView item_id = (TextView) view.findViewById(R.id.item_id);
			item_name.setText(""+order_s2[j]);
			item_id.setText(""+j);
			item_img.setVisibility(View.GONE);
			item_name.setTextColor(getResources().getColor(R.color.search_item));
			if("1".equals(dissort)&&j==0){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			if("1".equals(scoresort)&&j==1){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			if("1".equals(popsort)&&j==2){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			if("1".equals(feesort)&&j==3){
				item_name.setTextColor(getResources().getColor(R.color.white));
				item_bg.setBackgroundResource(R.drawable.search_top_typee);
				item_img.setVisibility(View.VISIBLE);
			}
			listthree2.addView(view);
			final int k=j;
			item_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(isref!=1){
						dissort="";scoresort="";popsort="";feesort="";
						if(k==0){
							dissort="1";
							btnorder.setText("距离");
						}else if(k==1){
							scoresort="1";
							btnorder.setText("评分");
						}else if(k==2){
							popsort="1";
							btnorder.setText("人气");
						}else if(k==3){
							feesort="1";
							btnorder.setText("费用");
						}
						diverror.setVisibility(View.GONE);
						colsealllist();
						index_bj_s.setVisibility(View.GONE);
						bindpx();
						isnet=1;
						mAdapterView.showLoadMore();
						currentPage=1;
						mAdapterView.setstart();
				        iscache=0;
				        AddItemToContainer(currentPage, 1);
					}
				}
			});
        }
    }
    /**
     * Rebuilds the three panels from data1, data2 and the fixed sort arrays. It runs from the
     * handler after each list load, so data1 and data2 must be non-null by then.
     */
    public void setdata(){
    	bindcixi();
    	bindarea1();
    	bindpx();
    }
    /**
     * Fills the sub-area column from arr, the children of the area named areaname. The first row,
     * "全部"+areaname, selects the whole area. isall 1 lets that row be highlighted when areavalue
     * equals narea; isall 0 is used after a single sub-area was picked.
     */
    private void loadarea2(final JSONArray arr,int isall,final String areaname,final String areavalue){
    	try {
    		listtwo2.removeAllViews();
		} catch (Exception e1) {
		}
        LayoutInflater inflater2 = LayoutInflater.from(this);
        View view2 = inflater2.inflate(R.layout.search_typeitem, null);
        
        final LinearLayout item_bg2 = (LinearLayout) view2.findViewById(R.id.item_bg);
        TextView item_name2 = (TextView) view2.findViewById(R.id.item_name);
        ImageView item_img2 = (ImageView) view2.findViewById(R.id.item_img);
        item_name2.setText("全部"+areaname);
        item_img2.setVisibility(View.GONE);
        if(isall==1&&areavalue.equals(narea)){
        	item_img2.setImageResource(R.drawable.indexmenui21);
        	item_bg2.setBackgroundResource(R.drawable.search_top_typee);
        	item_name2.setTextColor(getResources().getColor(R.color.white));
        	item_img2.setVisibility(View.VISIBLE);
        }else{
        	item_img2.setImageResource(R.drawable.indexmenui22);
        	item_name2.setTextColor(getResources().getColor(R.color.search_item));
        	item_bg2.setBackgroundResource(R.drawable.search_top_type);
        }
        listtwo2.addView(view2);
		item_bg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isref!=1){
					btnarea.setText("全部"+areaname);
					// Selecting the whole area sets narea and clears any sub-area, so the request
					// carries only the area parameter.
					narea=areavalue;
					nareaname="全部"+areaname;
					nzone=areastr="";
					diverror.setVisibility(View.GONE);
					loadarea2(arr,1,areaname,areavalue);
					colsealllist();
					index_bj_s.setVisibility(View.GONE);
					
					isnet=1;
					mAdapterView.showLoadMore();
					currentPage=1;
					mAdapterView.setstart();
			        iscache=0;
			        AddItemToContainer(currentPage, 1);
				}
			}
		});
    	
    	// Each child object supplies "descp" as its label and "valueid" as its value. A missing or
    	// null key becomes an empty string.
    	for(int i=0;i<arr.length();i++) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.search_typeitem, null);
			
			LinearLayout item_bg = (LinearLayout) view.findViewById(R.id.item_bg);
			TextView item_name = (TextView) view.findViewById(R.id.item_name);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			TextView item_id = (TextView) view.findViewById(R.id.item_id);
    		String name="",value="";
    		JSONObject obj=(JSONObject)arr.opt(i);
    		try{
    			if(obj.isNull("descp")){
    				name="";
    			}else{
    				name=obj.getString("descp");
    			}
    			if(obj.isNull("valueid")){
    				value="";
    			}else{
    				value=obj.getString("valueid");
    			}
    			item_name.setText(name);
    			item_id.setText(value);
    			item_img.setVisibility(View.GONE);
    			// The sub-area is highlighted when areastr equals its value plus "|", which is the
    			// form stored when it was picked.
    			if(areastr.equals(value+"|")){
    				item_img.setImageResource(R.drawable.indexmenui21);
    				item_bg.setBackgroundResource(R.drawable.search_top_typee);
    				item_name.setTextColor(getResources().getColor(R.color.white));
    				item_img.setVisibility(View.VISIBLE);
    			}else{
    				item_img.setImageResource(R.drawable.indexmenui22);
    				item_name.setTextColor(getResources().getColor(R.color.search_item));
    				item_bg.setBackgroundResource(R.drawable.search_top_type);
    			}
    		}catch(Exception ex){

    		}
    		final String itemName=name;
    		final String itemValue=value;
			listtwo2.addView(view);
			item_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(isref!=1){
	    				btnarea.setText(""+itemName);
	    				// Picking a sub-area clears the whole-area value and keeps the trailing
	    				// "|". For example, valueid "12" sends "&bzone=12|" and no area parameter.
	    				narea="";
	    				nareaname=itemName;
	    				nzone=areastr=itemValue+"|";
	    				diverror.setVisibility(View.GONE);
	    				// Redraws with isall 0, so the "all" row loses its highlight and the
	    				// tapped sub-area gains it.
	    				loadarea2(arr, 0, areaname, areavalue);
	    				colsealllist();
	    				index_bj_s.setVisibility(View.GONE);
	    				isnet=1;
	    				mAdapterView.showLoadMore();
	    				currentPage=1;
	    				mAdapterView.setstart();
	    		        iscache=0;
	    		        AddItemToContainer(currentPage, 1);
					}
				}
			});
        }
    }
    /*右侧菜单*/
    private void right_menuInit() {
		// 右侧菜单按钮显示
  		btn_control=(ImageButton)findViewById(R.id.gomenu);
  		// The menu button asks the parent activity to show its popup menu.
  		btn_control.setVisibility(View.VISIBLE);
  		btn_control.setOnClickListener(new View.OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The popup's x position is one fifth of the screen width, and its y position is
				// the top of this button. Both are passed to the parent's showPopupWindow.
				int y=btn_control.getTop();
		    	int x=getWindowManager().getDefaultDisplay().getWidth()/5;
				// 得到父Activity
		    	menu_iface = (Index_Menu) getParent();
		        menu_iface.showPopupWindow(x,y);
			}
  			
  		});
  		btn_search=(ImageButton)findViewById(R.id.title_btn_search);
  		btn_search.setVisibility(View.VISIBLE);
  		btn_search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				 i.setClass(ctx, search.class);
				startActivity(i);
			}
		});
    }
    /**
     * false shows the dimming overlay with the "in" animation and sets issearch. true closes all
     * panels and hides the overlay with the "out" animation.
     */
    private void searchShow(boolean ishidefp){
    	if(!ishidefp){
    		issearch=true;
	    	Animation ani=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_in);
	    	index_bj_s.setVisibility(View.VISIBLE);
	    	index_bj_s.startAnimation(ani);
    	}else{
    		issearch=false;
    		colsealllist();
    		Animation ani=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shopinfo_dp_bj_out);
	    	index_bj_s.setVisibility(View.GONE);
	    	index_bj_s.startAnimation(ani);
    	}
    	
    }
    /**
     * Builds the request URL from the current page and filter fields, then runs a new ContentTask.
     * type 1 replaces the list and type 2 appends to it.
     */
    private void AddItemToContainer(int pageindex,int type) {
    	if(type==1&&task.getStatus()==AsyncTask.Status.RUNNING){
    		task.cancel(true);
    	}else if(type==2&&task.getStatus()==AsyncTask.Status.RUNNING&&!task.isCancelled()){
    		currentPage--;
    		isgeting=0;
    		return;
    	}
    	// Set once a request really starts, so filter clicks are ignored until parseNewsJSON sees
    	// a response.
    	isref=1;
    	if(task.getStatus() != AsyncTask.Status.RUNNING||task.isCancelled()){
			if(typestr.length()>0){
				// Drops the trailing "|" from the stored cuisine. For example, "5|" becomes "5",
				// which is sent as "&ft=5".
				ntype=typestr.substring(0,typestr.length()-1);
			}else{
				ntype="";
			}
			String http="http://203.0.113.10/api/shop/shop_tuijian.php";
			// The page and page size are always sent. For example, page 2 gives
			// "?page=2&count=10".
			String url=http+"?page="+pageindex+"&count="+pagesize;
			if(!"".equals(ntype)){
				url+="&ft="+ntype;
			}
			if(!"".equals(narea)){
				url+="&area="+narea;
			}
			if(!"".equals(nzone)){
				url+="&bzone="+nzone;
			}
			if(!"".equals(npx)){
				url+="&querytype="+npx;
			}
			if(lat!=null&&!"".equals(lat)){
				url+="&lat="+lat;
			}
			if(lng!=null&&!"".equals(lng)){
				url+="&lng="+lng;
			}
			if(!"".equals(dissort)){
				url+="&dissort="+dissort;
			}
			if(!"".equals(scoresort)){
				url+="&scoresort="+scoresort;
			}
			if(!"".equals(popsort)){
				url+="&popsort="+popsort;
			}
			if(!"".equals(feesort)){
				url+="&feesort="+feesort;
			}
			// "ver=2" is added whenever any sort field is set, alongside that field's own
			// parameter.
			if(!"".equals(dissort)||!"".equals(scoresort)||!"".equals(popsort)||!"".equals(feesort)){
				url+="&ver=2";
			}
			url+="&http=2";
			System.out.println("url_recommend->"+url);
		    try{
		        // Each request gets its own ContentTask, because an AsyncTask instance can be
		        // executed only once.
		        task = new ContentTask(this,type);
		        task.execute(new String[]{url});
			}catch(Exception ex){
				isnet=0;
			}	
    	}
    }
    /**
     * Fetches and parses one page on a background thread, then updates the list and the footer on
     * the UI thread. mType records whether the page replaces the list (1) or extends it (2).
     */
    private class ContentTask extends AsyncTask<String, Integer, List<Recommend>> {
		private Context mContext;
		private int mType = 1;
		public ContentTask(Context context,int type) {
			super();
			this.mContext = context;
			this.mType = type;
		}
    	
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<Recommend> doInBackground(String... params) {
			// parseNewsJSON catches its own errors and returns what it has, so result is usually a
			// list that may be empty.
			List<Recommend> result = null;
			try {
				result = parseNewsJSON(params[0]);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			return result;
		}
		
		@Override
		protected void onPostExecute(List<Recommend> result) {
			if(mAdapterView==null){
				return;
			}
			// The header and the list position are reset before the result is inspected, so the
			// refresh spinner stops on both success and failure.
			mAdapterView.setstartend();
			mAdapterView.stopRefresh();
			if(result!=null&&result.size()>0){
				String timestr=StringUtil.gettimenow();
	    		// The refresh time is saved in the "gcgh_tj" preferences under "time". onCreate
	    		// and the touch listener read it from there to label the pull header.
	    		SharedPreferences MyPreferences=ctx.getSharedPreferences("gcgh_tj", MODE_PRIVATE);
				SharedPreferences.Editor editor=MyPreferences.edit();
				editor.putString("time",timestr);
				editor.commit();
				lasttime=StringUtil.friendly_time(timestr);
				mAdapterView.setRefreshTime(lasttime);
				ismore=1;
				// For a refresh, the old items are cleared first. addItemTop appends to the end,
				// so on the empty list it simply fills it with the new page.
				if(mType == 1){
					if(mInfos.size()>0){
			    		mInfos.clear();
					}
					mAdapter.addItemTop(result);
					mAdapter.notifyDataSetChanged();
					isgeting=0;
					diverror.setVisibility(View.GONE);
					divloading.setVisibility(View.GONE);
					mAdapterView.showLoadMore();
					// With only one page there is nothing more to load. The footer is hidden,
					// ismore drops to 0, and a count message is shown.
					if(pages==1){
						toast("已为您推荐"+allcount+"家餐厅");
						mAdapterView.hidLoadMore();
						ismore=0;
					}
				}else if(mType == 2){
					mAdapterView.stopLoadMore();
					// A load-more at or beyond the last page ends paging. For example, with pages
					// 3, a result for currentPage 3 is appended and paging stops, while
					// currentPage 2 appends and keeps the footer. When currentPage exceeds pages,
					// nothing is appended.
					if(currentPage>0&&currentPage>=pages){
						if(currentPage==pages){
							mAdapter.addItemLast(result);
							mAdapter.notifyDataSetChanged();
							isgeting=0;
						}
						toast("已为您推荐"+allcount+"家餐厅");
						mAdapterView.hidLoadMore();
						ismore=0;
					}else{
						mAdapter.addItemLast(result);
						mAdapter.notifyDataSetChanged();
						isgeting=0;
						mAdapterView.showLoadMore();
					}
				}
			}else{//无数据
				// An empty refresh goes back to page 1. The "no results" panel appears only when
				// no cached page is on screen.
				if(mType == 1){
					currentPage=1;
					if(iscache==0){
						divloading.setVisibility(View.GONE);
						diverror.setVisibility(View.VISIBLE);
						imgtxt.setText("暂无符合结果");
					}
				}else if(mType == 2){
					// Undoes the pre-increment from onLoadMore. For example, page 3 returns to 2,
					// so the next scroll asks for page 3 again.
					currentPage--;
					mAdapterView.showLoadMore();
				}
				// Reopens onLoadMore after an empty result, so scrolling can retry.
				isgeting=0;
			}
		}
		/**
		 * Runs on the background thread and writes the shared fields isnet, isref, pages and
		 * allcount, which onPostExecute then reads on the UI thread. A "-8" or "-9" reply sets
		 * isnet to 0, resets isref and returns an empty list.
		 */
		public List<Recommend> parseNewsJSON(String url) throws Exception {
	    	List<Recommend> recommend = new ArrayList<Recommend>();
	    	try{
	    		String json=httpclient.requestByGet(url,8);
	    		Log.i("index_recommend","json->"+json);
	    		if("-8".equals(json)||"-9".equals(json)){
	    			isnet=0;
	    			isref=0;
	    		}else{
	    			// Only a first-page response is saved under "index_tj". loaddata shows that
	    			// saved page on the next start before fresh data arrives.
	    			if(currentPage==1){
	    				System.out.print("写cache");
	    				op_index.op_var_add(ctx, "index_tj", json);	
	    			}
	    			isref=0;
	    			isnet=1;
	    			JSONObject newsObject = new JSONObject(json);
	    			final JSONArray blogsJson = newsObject.getJSONArray("result");
	    			// countpage and count are read before any items. If either key is missing, the
	    			// exception is caught and an empty list is returned. A failure partway through
	    			// the items returns the items parsed so far.
	    			pages=newsObject.getInt("countpage");
	    			allcount=newsObject.getInt("count");
		    		for (int i = 0; i < blogsJson.length(); i++) {
			    		JSONObject newsInfoLeftObject = blogsJson.getJSONObject(i);
			    		Recommend r=new Recommend();
			    		int shopid = newsInfoLeftObject.isNull("shopid") ? 0 : newsInfoLeftObject.getInt("shopid");
			    		r.setShopid(shopid);
			    		
			    		String mainpic = newsInfoLeftObject.isNull("mainpic") ? "" : newsInfoLeftObject.getString("mainpic");
			    		r.setMainpic(mainpic);
			    		
			    		String shopname = newsInfoLeftObject.isNull("shopname") ? "" : newsInfoLeftObject.getString("shopname");
			    		r.setShopname(shopname);
						
			    		String townname = newsInfoLeftObject.isNull("townname") ? "" : newsInfoLeftObject.getString("townname");
			    		r.setTownname(townname);

			    		String recommand = newsInfoLeftObject.isNull("recommand") ? "" : newsInfoLeftObject.getString("recommand");
			    		r.setRecommand(recommand);
			    		
			    		double perconsum_point = newsInfoLeftObject.isNull("perconsum_point") ? 0 : newsInfoLeftObject.getDouble("perconsum_point");
			    		// The score is turned into text through the double's string form. 10
			    		// becomes "10", 8.5 stays "8.5", and a missing score becomes "0.0", which
			    		// the adapter hides.
			    		if("10.0".equals(perconsum_point+"")){
			    			r.setFenshu("10");
			    		}else{
			    			r.setFenshu(perconsum_point+"");
			    		}
			    		
			    		// A missing special flag or like count becomes "0". The adapter later
			    		// parses the like count with Integer.parseInt.
			    		String isspec= newsInfoLeftObject.isNull("isspec") ? "0" : newsInfoLeftObject.getString("isspec");
			    		r.setIsspec(isspec);
			    		
			    		String good= newsInfoLeftObject.isNull("good") ? "0" : newsInfoLeftObject.getString("good");
			    		r.setGood(good);
			    		
			    		int pwidth = newsInfoLeftObject.isNull("pwidth") ? 0 : newsInfoLeftObject.getInt("pwidth");
			    		r.setPwidth(pwidth);
			    		
			    		int pheight = newsInfoLeftObject.isNull("pheight") ? 0 : newsInfoLeftObject.getInt("pheight");
			    		r.setPheight(pheight);
			    		recommend.add(r);
			    	}
	    			
	    		}
	    	}catch (Exception e) {
	    		isnet=0;
	    		isref=0;
	    		e.printStackTrace();
			}
	    	
	    	return recommend;
	    }
	    
	}
    /**
     * Parses a saved first page with the same field rules as parseNewsJSON, but touches no shared
     * state. On error it prints the trace and returns the items parsed so far.
     */
    private List<Recommend> getcache(String json){
    	List<Recommend> recommend = new ArrayList<Recommend>();
    	try {
    		JSONObject newsObject = new JSONObject(json);
			JSONArray blogsJson = newsObject.getJSONArray("result");
			for (int i = 0; i < blogsJson.length(); i++) {
	    		JSONObject newsInfoLeftObject = blogsJson.getJSONObject(i);
	    		Recommend r=new Recommend();
	    		int shopid = newsInfoLeftObject.isNull("shopid") ? 0 : newsInfoLeftObject.getInt("shopid");
	    		r.setShopid(shopid);
	    		
	    		String mainpic = newsInfoLeftObject.isNull("mainpic") ? "" : newsInfoLeftObject.getString("mainpic");
	    		r.setMainpic(mainpic);
	    		
	    		String shopname = newsInfoLeftObject.isNull("shopname") ? "" : newsInfoLeftObject.getString("shopname");
	    		r.setShopname(shopname);
				
	    		String townname = newsInfoLeftObject.isNull("townname") ? "" : newsInfoLeftObject.getString("townname");
	    		r.setTownname(townname);

	    		String recommand = newsInfoLeftObject.isNull("recommand") ? "" : newsInfoLeftObject.getString("recommand");
	    		r.setRecommand(recommand);
	    		
	    		double perconsum_point = newsInfoLeftObject.isNull("perconsum_point") ? 0 : newsInfoLeftObject.getDouble("perconsum_point");
	    		if("10.0".equals(perconsum_point+"")){
	    			r.setFenshu("10");
	    		}else{
	    			r.setFenshu(perconsum_point+"");
	    		}
	    		
	    		String isspec= newsInfoLeftObject.isNull("isspec") ? "0" : newsInfoLeftObject.getString("isspec");
	    		r.setIsspec(isspec);
	    		
	    		String good= newsInfoLeftObject.isNull("good") ? "0" : newsInfoLeftObject.getString("good");
	    		r.setGood(good);
	    		
	    		int pwidth = newsInfoLeftObject.isNull("pwidth") ? 0 : newsInfoLeftObject.getInt("pwidth");
	    		r.setPwidth(pwidth);
	    		
	    		int pheight = newsInfoLeftObject.isNull("pheight") ? 0 : newsInfoLeftObject.getInt("pheight");
	    		r.setPheight(pheight);
	    		
	    		recommend.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return recommend;
    }
    /**
     * Shows the saved first page at once, reads the last known location, and then requests page 1
     * as type 1. The fresh result then replaces the cached items.
     */
    private void loaddata(){
    	//先显示缓存数据
    	String json=op_index.op_var_select(ctx,"index_tj");
    	System.out.println("recommended json->"+json);
	    if(!StringUtil.isNullOrEmpty(json)){
	    	//显示缓存数据
	    	System.out.println("读取缓存数据");
	    	List<Recommend> result =getcache(json);
	    	mAdapter.addItemTop(result);
			mAdapter.notifyDataSetChanged();
	    	mAdapterView.setstart();
	    	// Marks that cached items are on screen, so an empty fresh response keeps them instead
	    	// of showing "no results".
	    	iscache=1;
		}else{
			System.out.println("没读取缓存数据");
			mAdapterView.setstart();
			iscache=0;
		}
    	LocationManagerProxy mLocationManagerProxy = LocationManagerProxy.getInstance(ctx);
    	// Uses only the last position the location provider already knows for "lbs". No location
    	// updates are requested here.
    	Location location = mLocationManagerProxy.getLastKnownLocation("lbs");
    	// 没有定位结果时不带经纬度请求
    	if(location!=null){
	    	System.out.println("lat->"+location.getLatitude()+"lng->"+location.getLongitude());
	    	lat=location.getLatitude();
	    	lng=location.getLongitude();
    	}
		// The busy flag stays set until this first request has been handled, so scrolling cannot
		// trigger load-more before it.
		currentPage=1;
		AddItemToContainer(currentPage,1);
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title bar has to happen before setContentView, otherwise the window feature
		// cannot be changed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.index_recommend);
			ctx=this;
			WindowManager m = this.getWindowManager();
	    	Display d = m.getDefaultDisplay();
	    	mobilewidth=d.getWidth();
	    	diverror=(RelativeLayout)findViewById(R.id.diverror);
	    	divloading=(LinearLayout)findViewById(R.id.divloading);
		    imgtxt=(TextView)findViewById(R.id.imgtxt);
		    ImageView imgref=(ImageView)findViewById(R.id.imgref);
		    imgref.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
				}
		    	
		    });
	    	mAdapterView=(XListView)findViewById(R.id.list);
	    	mAdapterView.setVisibility(View.VISIBLE);
			mAdapterView.setPullLoadEnable(true);
			mAdapterView.setXListViewListener(this);
			mAdapter = new StaggeredAdapter(this, mAdapterView);
			mImageFetcher = new ImageFetcher(this,200);
			mImageFetcher.setLoadingImage(R.drawable.empty_photo);
			mImageFetcher.setExitTasksEarly(false);
			mAdapterView.setAdapter(mAdapter);
			mAdapterView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(PLA_AbsListView v, int scrollState) {
				}

				@Override
				public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires whenever the last item is visible, which can happen on many scroll
					// events in a row. onLoadMore's isgeting and ismore checks keep it to one
					// request at a time.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						mAdapterView.startLoadMore();
						onLoadMore();
					}
				}
			});
			mAdapterView.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					switch(arg1.getAction()){
						case android.view.MotionEvent.ACTION_UP:
							// When the finger lifts while the pull header is open, its label is
							// refreshed from the saved time. Returning false lets the list handle
							// the touch as usual.
							if(mAdapterView.getheight()>0){
								lasttime=sp.getString("time", "");
								if(!"".equals(lasttime)){
									lasttime=StringUtil.friendly_time(lasttime);
								}else{
									lasttime="请稍候";
								}
								mAdapterView.setRefreshTime(lasttime);
							}
							break;
					}
					return false;
				}
				
			});
			
			TextView tx = (TextView) findViewById(R.id.menu_title_name);
			tx.setVisibility(View.VISIBLE);
			tx.setText("美食推荐");

			btn_camera = (ImageButton) findViewById(R.id.title_btn_photo);
			btn_camera.setVisibility(View.VISIBLE);
			btn_camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu_iface = (Index_Menu) getParent();
					menu_iface.camera();

				}

			});
			tsearchLayout=(LinearLayout)findViewById(R.id.tsearchLayout);
			tsearchLayout.setVisibility(View.VISIBLE);
			ll_tip=(LinearLayout)findViewById(R.id.ll_tip);
		    message_tip=(TextView)findViewById(R.id.message_tip);
			// The filter panels are built before the overlay views are looked up just below. Their
			// handlers use index_bj_s only when clicked, which is after onCreate has finished.
			binddata();
            right_menuInit();
            index_bj=(RelativeLayout)findViewById(R.id.index_bj);
            // An alpha of 150 out of 255 makes the overlay backgrounds semi-transparent.
            index_bj.getBackground().setAlpha(150);

            index_bj_s=(RelativeLayout)findViewById(R.id.search_index_bj);
            index_bj_s.getBackground().setAlpha(150);
            // Tapping the dim overlay closes any open drop-down panel.
            index_bj_s.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                	if(list_d1.isShown()||list_d2.isShown()||list_d3.isShown()){
                    	colsealllist();
    				  }
                }
            });
            recommendImage=(ImageView)findViewById(R.id.btn_recommend);
            saleImage=(ImageView)findViewById(R.id.btn_sale);
            nearImage=(ImageView)findViewById(R.id.btn_near);
            orderImage=(ImageView)findViewById(R.id.btn_order);
            btns_bg1=(LinearLayout)findViewById(R.id.btns_bg1);
            btns_bg2=(LinearLayout)findViewById(R.id.btns_bg2);
            btns_bg3=(LinearLayout)findViewById(R.id.btns_bg3);
            btns_bg4=(LinearLayout)findViewById(R.id.btns_bg4);
            btn_bg1=(LinearLayout)findViewById(R.id.btn_bg1);
            btn_bg2=(LinearLayout)findViewById(R.id.btn_bg2);
            btn_bg3=(LinearLayout)findViewById(R.id.btn_bg3);
            btn_bg4=(LinearLayout)findViewById(R.id.btn_bg4);
            recommendImage.setSelected(true);
            btns_bg1.setSelected(true);
            btnorder=(TextView)findViewById(R.id.btnorder);
            btnarea=(TextView)findViewById(R.id.btnarea);
            btntype=(TextView)findViewById(R.id.btntype);
            //菜系
	    	btntype.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					index_bj_s.setVisibility(View.VISIBLE);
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
	    	//区域1
	    	btnarea.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					index_bj_s.setVisibility(View.VISIBLE);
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
	    	//排序
	    	btnorder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					index_bj_s.setVisibility(View.VISIBLE);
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
            // Same preferences file that onPostExecute writes the refresh time to. With no saved
            // time, the header shows "请稍候" instead.
            sp=getSharedPreferences("gcgh_tj", MODE_PRIVATE);
	    	lasttime=sp.getString("time", "");
			if(!"".equals(lasttime)){
				lasttime=StringUtil.friendly_time(lasttime);
			}else{
				lasttime="请稍候";
			}
			mAdapterView.setRefreshTime(lasttime);
			// The footer stays hidden until the first response decides whether more pages exist.
			mAdapterView.hidLoadMore();
            loaddata();
            mAdapterView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(PLA_AdapterView<?> arg0, View view,
						int arg2, long arg3) {
					// Position 1 only shows a toast. Any other position reads the shop id from the
					// row's hidden tj_sid text and opens shopinfo with it as "sid".
					if(arg2==1){
						toast("功能开发中");
					}else{
						TextView txtsid=(TextView)view.findViewById(R.id.tj_sid);
				    	Intent i = new Intent(ctx, shopinfo.class);
				    	i.putExtra("sid",txtsid.getText()+"");
				    	startActivity(i);//打开新的Activity
				    	// The slide animation is set on the parent activity that hosts this
				    	// screen.
				    	getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);//视图切换效果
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
        // Every menu item is reported as handled without doing anything.
        return true;
    }


	 @Override
	    protected void onResume() {
	        super.onResume();
			// Umeng analytics needs onResume and onPause to be called in pairs to track session
			// time.
			MobclickAgent.onResume(this); 
	    }
	 @Override
	public void onPause(){
		 super.onPause();
		 MobclickAgent.onPause(this); 
	}
    @Override
	protected void onDestroy() {
		if(mAdapterView==findViewById(R.id.list)){
			mAdapterView=null;
		}
		super.onDestroy();
	}
    @Override
	public void onRefresh() {
		isnet=1;
		mAdapterView.showLoadMore();
		currentPage=1;
		AddItemToContainer(currentPage,1);
	}

	@Override
	public void onLoadMore() {
		isnet=1;
		if(isgeting==0&&ismore==1){
			isgeting=1;
			System.out.println("正在获取更多数据..");
			AddItemToContainer(++currentPage, 2);
		}
	}
	@Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
		System.out.println("keydown->");
		 //按下的如果是BACK
		if (keyCoder == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { 
			 if(list_d1.isShown()||list_d2.isShown()||list_d3.isShown()){
				colsealllist();
				System.out.println("1->");
            }else if(index_bj_s.isShown()){
				searchShow(true);
				System.out.println("2->");
			}else{
				System.out.println("3->");
				menu_iface = (Index_Menu) getParent();
                 menu_iface.exit();
			}
			 return true;  
        }  else{
        	System.out.println("4->");
        	return super.onKeyDown(keyCoder, event);  
        }
		}
	 public void toast(String message){ 
    	// Throttles messages. For example, a second toast 1500 ms after the first is dropped,
    	// while one 2500 ms later is shown.
    	if(System.currentTimeMillis()- toasttime>2000){
    		ToastUtil.toastShort(ctx, message); 
    		toasttime=System.currentTimeMillis();
    	}
     }

	@Override
	public void clearall() {
		if(isref!=1){
			typestr="";
			typenamestr="";
			ntype="";
			btntype.setText("分类");
			bindcixi();
			areastr="";narea="";nzone="";nareaname="";
			btnarea.setText("区域");
			bindarea1();
			
			btnorder.setText("排序");
			dissort="";scoresort="";popsort="";feesort="";
			bindpx();
			
			if(issearch){
				searchShow(issearch);
			}
			isnet=1;
    	 	mAdapterView.showLoadMore();
    	 	currentPage=1;
    	 	mAdapterView.setstart();
        	iscache=0;
			AddItemToContainer(currentPage,1);
		}
		
	}

	/*瀑布流适配器*/
	public class StaggeredAdapter extends BaseAdapter {
		/**
		 * Size limit passed to DiskLruCache.openCache, 10 MB, for the "http" cache directory the
		 * tile images are looked up in.
		 */
		private int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
		public String HTTP_CACHE_DIR = "http";
		private Context mContext;
		private XListView mListView;

		public StaggeredAdapter(Context context, XListView xListView) {
			mContext = context;
			// Creates the activity's mInfos list, so the activity and the adapter share one list.
			mInfos = new LinkedList<Recommend>();
			mListView = xListView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binds one recommendation to a recycled or newly inflated tile. The ViewHolder stored
			// as the view's tag avoids repeated findViewById calls.
			final Recommend recommend = mInfos.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_index_tj_item, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
				holder.contentView = (TextView) convertView.findViewById(R.id.yh_title);
				holder.txtcity = (TextView) convertView.findViewById(R.id.yh_city);
				holder.tj_sid = (TextView) convertView.findViewById(R.id.tj_sid);
				holder.txtrecommand = (TextView) convertView.findViewById(R.id.yh_recommand);
				holder.txtpoint = (TextView) convertView.findViewById(R.id.txtpoint);
				holder.pointview = (RelativeLayout) convertView.findViewById(R.id.pointview);
				holder.imgts = (ImageView) convertView.findViewById(R.id.imgts);
				holder.zan = (LinearLayout) convertView.findViewById(R.id.zan);
				holder.txtzan = (TextView) convertView.findViewById(R.id.txtzan);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int pwidth = recommend.getPwidth();
			int pheight = recommend.getPheight();
			if (pwidth > 0 && pheight > 0) {
				// 按图片比例缩放到半屏宽
				int height = mobilewidth * pheight / (pwidth * 2);
				holder.imageView.getLayoutParams().height = height;
				holder.imageView.getLayoutParams().width = mobilewidth / 2;
			} else {
				// Without photo dimensions, the tile is a square half the screen width.
				holder.imageView.getLayoutParams().height = mobilewidth / 2;
				holder.imageView.getLayoutParams().width = mobilewidth / 2;
			}
			try {
				// 先读本地缓存图片,没有再从网络加载
				File cacheDir = DiskLruCache.getDiskCacheDir(mContext, HTTP_CACHE_DIR);
				DiskLruCache cache = DiskLruCache.openCache(mContext, cacheDir, HTTP_CACHE_SIZE);
				File cacheFile = new File(cache.createFilePath(recommend.getMainpic()));
				Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(), 200, 200);
				if (bm != null) {
					holder.imageView.setImageBitmap(bm);
				} else {
					mImageFetcher.loadImage(recommend.getMainpic(), holder.imageView, 1);
				}
			} catch (Exception e1) {
				mImageFetcher.loadImage(recommend.getMainpic(), holder.imageView, 1);
			}
			holder.txtcity.setText(recommend.getTownname());
			String str = StringUtil.replaceBlank(recommend.getRecommand());
			// Text longer than 28 characters is cut to its first 27 plus "…", so it stays 28
			// characters long.
			if (str.length() > 28) {
				str = str.substring(0, 27) + "…";
			}
			holder.txtrecommand.setText(str);
			holder.contentView.setText(recommend.getShopname());
			holder.tj_sid.setText(recommend.getShopid() + "");
			// A score of "0.0", which is also what a missing score becomes, hides the score badge.
			if ("0.0".equals(recommend.getFenshu())) {
				holder.pointview.setVisibility(View.GONE);
			} else {
				holder.pointview.setVisibility(View.VISIBLE);
				holder.txtpoint.setText(recommend.getFenshu());
			}
			if ("1".equals(recommend.getIsspec())) {
				holder.imgts.setVisibility(View.VISIBLE);
			} else {
				holder.imgts.setVisibility(View.GONE);
			}
			holder.txtzan.setText(recommend.getGood());
			// The like count is parsed when the tile is bound. The success handler shows good+1
			// based on that value.
			final int good = Integer.parseInt(recommend.getGood());
			final String shopid = recommend.getShopid() + "";
			final TextView zanb = holder.txtzan;
			//点赞
			holder.zan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A user id is required to like a shop. Without one, the parent is asked to
					// show its login prompt.
					sharedu = new SharedPreferencesUtils(ctx, null);
					userid = sharedu.loadStringSharedPreference("userid");
					if (StringUtil.isNullOrEmpty(userid)) {
						menu_iface = (Index_Menu) getParent();
						menu_iface.showdl();
					} else {
						String url = "http://203.0.113.10/api/msg/good.php";
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("userid", userid);
						params.put("type", "0");
						// String concatenation turns a null latitude or longitude into the text
						// "null".
						params.put("lat", "" + lat);
						params.put("lng", "" + lng);
						params.put("shopid", shopid);
						HttpRequestUtil hru = new HttpRequestUtil(url, params, "POST",
								new HttpRequestUtil.HttpRequestInterface() {
							@Override
							public void requestSuccess(String result) {
								try {
									JSONObject resultObject = new JSONObject(result);
									String error_code = resultObject.isNull("error_code") ? "" : resultObject.getString("error_code");
									String error = resultObject.isNull("error") ? "" : resultObject.getString("error");
									// No error_code with state "true" counts as success. Code
									// "100003" means this user already liked the shop, and any
									// other code shows the server's error text.
									if ("".equals(error_code)) {
										String state = resultObject.getString("state");
										if ("true".equals(state)) {
											recommend.setGood((good + 1) + "");
											zanb.setText((good + 1) + "");
										} else {
											toast("提交失败,请检查网络是否连接");
										}
									} else if ("100003".equals(error_code)) {
										toast("您已赞过");
									} else {
										toast(error);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									toast("提交失败,请联系管理员");
								}
							}

							@Override
							public void requestFail() {
								toast("提交失败,请联系管理员");
							}
						});
						hru.execute(new String[]{""});
					}
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		/**
		 * Appends a page after the existing items, which is used by load-more.
		 */
		public void addItemLast(List<Recommend> datas) {
			mInfos.addAll(datas);
		}

		/**
		 * Also appends, one item at a time, to the end of the list. onPostExecute clears mInfos
		 * first when the page replaces the list.
		 */
		public void addItemTop(List<Recommend> datas) {
			for (Recommend info : datas) {
				mInfos.addLast(info);
			}
		}

		/**
		 * Holds one tile's child views and is stored as the tile's tag, so getView can reuse them.
		 */
		class ViewHolder {
			TextView contentView;
			ScaleImageView imageView;
			ImageView imgts;
			RelativeLayout pointview;
			TextView tj_sid;
			TextView txtcity;
			TextView txtpoint;
			TextView txtrecommand;
			TextView txtzan;
			LinearLayout zan;
		}
	}
}
