/*
 * Shows a ranked list of shops for the category id passed in the launching intent, laid out as a
 * two-column staggered waterfall. On start it first fills the list from a cached JSON reply and
 * then asks the server for page 1 through ContentTask. Pulling down reloads page 1, and scrolling
 * to the end appends the next page. The fields currentPage, pages, isgeting, ismore and iscache
 * are shared by the scroll callbacks and ContentTask.onPostExecute, and together they decide
 * whether another page may be requested and which view to show. mInfos is the single list behind
 * StaggeredAdapter and is created in the adapter's constructor, so the adapter must exist before
 * anything adds items.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.api.op_index;
import com.norsarel.imghandle.DiskLruCache;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghandle.ImageResizer;
import com.norsarel.lib.internal.PLA_AbsListView;
import com.norsarel.lib.internal.PLA_AdapterView;
import com.norsarel.models.Location;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.waterfall.XListView;
import com.norsarel.widget.ScaleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the XListView listener, so pull-to-refresh and load-more gestures call
 * onRefresh and onLoadMore.
 */
public class Index_LocationActivity extends BaseActivity implements XListView.IXListViewListener{
	private XListView mAdapterView = null;
	private StaggeredAdapter mAdapter = null;
	/**
	 * Holds the latest request; AddItemToContainer and onLoadMore read its status, and each
	 * request runs on a new ContentTask.
	 */
	ContentTask task = new ContentTask(this, 1);
	Context ctx;
	private ImageFetcher mImageFetcher;
	LinkedList<Location> mInfos;
	/**
	 * mobilewidth is the screen width in pixels, which the adapter uses to size every picture to
	 * half the screen.
	 */
	int currentPage = 1, mobilewidth;
	String ntype = "", narea = "", npx = "";
	/**
	 * isgeting is 1 while a load-more request or the first page is pending and blocks onLoadMore.
	 * pages holds the total page count the server reported as countpage. isnet records whether
	 * the last request got a usable reply.
	 */
	int isgeting = 1, pagesize = 10, pages = 1, isnet = 1;
	String lasttime = "";
	/**
	 * iscache is 1 when cached items were shown at start, which keeps the list on screen instead
	 * of the error view if page 1 then fails. ismore drops to 0 once the last page is in. ists is
	 * 1 when leaving this screen should start first.
	 */
	int iscache = 0, ismore = 1, ists = 0;
	RelativeLayout diverror;
	LinearLayout divloading;
	TextView imgtxt;
	SharedPreferencesUtils sharedu;
	SharedPreferences sp;
	/**
	 * Time of the last toast shown, used by toast to drop messages that come within two seconds.
	 */
	long toasttime = 0L;
	String tid;
	Double lat, lng;
	
	/**
	 * Builds the ranking URL from the page, page size, category tid and stored userid, then runs
	 * it on a new ContentTask. Type 1 replaces the list with page 1 and type 2 appends. For
	 * example, page 3 adds page=3&count=10 to the query.
	 */
	private void AddItemToContainer(int pageindex, int type) {
		if (type == 1 || task.getStatus() != AsyncTask.Status.RUNNING) {
			sharedu = new SharedPreferencesUtils(ctx, null);
			String userid = sharedu.loadStringSharedPreference("userid");
			String url = "http://203.0.113.10/api/rank/rank_shop.php";
			
			String u = url + "?page=" + pageindex + "&count=" + pagesize + "&tid=" + tid + "&source=android&userid=" + userid;
			
			System.out.println("url->" + u);
			try {
				task = new ContentTask(this, type);
				task.execute(u);
			}catch(Exception ex) {
				isnet = 0;
			}
		}
	}
	
	/**
	 * Parses a stored reply into Location items the same way parseNewsJSON does, but it does not
	 * read countpage, so showing the cache never changes pages. A parse error is printed and the
	 * items read so far are returned.
	 */
	private List<Location> getcache(String json)
	{
		List<Location> location = new ArrayList<Location>();
		try {
		JSONObject newsObject = new JSONObject(json);
		JSONArray blogsJson = newsObject.getJSONArray("result"); 
		for (int i = 0; i < blogsJson.length(); i++) {
		  JSONObject jsonObject2 = blogsJson.getJSONObject(i);
		  
		  // Missing or null fields fall back to 0 or an empty string, so one incomplete row does
		  // not stop the whole list.
		  int tids = jsonObject2.isNull("tid") ? 0 : jsonObject2.getInt("tid");
		  int shopids = jsonObject2.isNull("shopid") ? 0 : jsonObject2.getInt("shopid");
		  int pheights = jsonObject2.isNull("pheight") ? 0 : jsonObject2.getInt("pheight");
		  int pwidths = jsonObject2.isNull("pwidth") ? 0 : jsonObject2.getInt("pwidth");
		  String keywords = jsonObject2.isNull("keyword") ? "" : jsonObject2.getString("keyword");
		  String mainpics = jsonObject2.isNull("mainpic") ? "" : jsonObject2.getString("mainpic");
		  String names = jsonObject2.isNull("name") ? "" : jsonObject2.getString("name");
		  String recommands = jsonObject2.isNull("recommand") ? "" : jsonObject2.getString("recommand");
		  String titles = jsonObject2.isNull("title") ? "" : jsonObject2.getString("title");
		  String townnames = jsonObject2.isNull("townname") ? "" : jsonObject2.getString("townname");
		  String ishimgs = jsonObject2.isNull("ishimg") ? "" : jsonObject2.getString("ishimg");
		  
		  Location r = new Location();
		  r.setTid(tids);
		  r.setShopid(shopids);
		  r.setPheight(pheights);
		  r.setPwidth(pwidths);
		  r.setKeyword(keywords);
		  r.setMainpic(mainpics);
		  r.setName(names);
		  r.setRecommand(recommands);
		  r.setTitle(titles);
		  r.setTownname(townnames);
		  r.setIshimg(ishimgs);
		  r.setPwidth(jsonObject2.isNull("pwidth") ? 0 : jsonObject2.getInt("pwidth"));
		  r.setPheight(jsonObject2.isNull("pheight") ? 0 : jsonObject2.getInt("pheight"));
		  location.add(r);			  
		}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return location;
	}
	
	/**
	 * Shows the cached page 1 reply at once if there is one, then always requests a fresh page 1.
	 * iscache tells onPostExecute whether a failed first load still has something on screen.
	 */
	private void loaddata() {
		String json = op_index.op_var_select(ctx, "index_ph" + tid);
		if (!StringUtil.isNullOrEmpty(json)) {
			List<Location> result = getcache(json);
			mAdapter.addItemTop(result);
			mAdapter.notifyDataSetChanged();	
			mAdapterView.setstart();
			iscache = 1;
		}
		else {
			mAdapterView.setstart();
			iscache = 0;
		}
		currentPage = 1;
		AddItemToContainer(currentPage, 1);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Resets curr in the index preferences to 0 every time this screen is created.
        SharedPreferences MyPreferences = getSharedPreferences("index", MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putString("curr", "0");
		editor.commit();
		
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.index_location);
        ctx = this;
        WindowManager m = getWindowManager();  
		Display d = m.getDefaultDisplay();  //为获取屏幕宽
		mobilewidth = d.getWidth(); 
		// ists stays 0 when the intent has no such extra.
		try {
        ists = getIntent().getIntExtra("ists", 0);
		} catch(Exception ex) {}
        
        ImageButton btn_control = (ImageButton) findViewById(R.id.goback);
		btn_control.setVisibility(View.VISIBLE);
		// On-screen back finishes this screen with a slide-right transition and, when ists is 1,
		// then starts first.
		btn_control.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			    if (ists == 1) {
				    Intent intent = new Intent(Index_LocationActivity.this, first.class);
				    startActivity(intent);
			    }
			}
		});
        
        Bundle bundle = this.getIntent().getExtras();
		tid = bundle.getString("tid");
		TextView tx = (TextView) findViewById(R.id.title_name);
		tx.setText(bundle.getString("title"));
		
		diverror = (RelativeLayout) findViewById(R.id.diverror);
		divloading = (LinearLayout) findViewById(R.id.divloading);
		imgtxt = (TextView) findViewById(R.id.imgtxt);
		ImageView imgref = (ImageView) findViewById(R.id.imgref);		
		// Retry from the error view hides the error and the list, shows the loading view and asks
		// for page 1 again. onPostExecute later restores either the list or the error view.
		imgref.setOnClickListener(new View.OnClickListener() {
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
		
		mAdapterView = (XListView) findViewById(R.id.list);
		mAdapterView.setVisibility(View.VISIBLE);
		mAdapterView.setPullLoadEnable(true);
		mAdapterView.setXListViewListener(this);
		mAdapter = new StaggeredAdapter(this, mAdapterView);
		
		// Pictures that getView cannot find in the disk cache are loaded through this fetcher,
		// which shows empty_photo until they arrive.
		mImageFetcher = new ImageFetcher(this, 300);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		
		mAdapterView.setAdapter(mAdapter);
		mAdapterView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This fires on every scroll event while the last item is visible. The isgeting
				// and ismore checks in onLoadMore keep it to one pending request.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					mAdapterView.startLoadMore();
					onLoadMore();
				}
			}
		});
		
		mAdapterView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int i = event.getAction();
				switch (i) {
				case MotionEvent.ACTION_UP:
					// When the finger lifts during a pull (header height above 0), the header
					// label is refreshed with the time of the last successful load.
					if (mAdapterView.getheight() > 0) {
						lasttime = sp.getString("time", "");
						
						if (!"".equals(lasttime))
							lasttime = StringUtil.friendly_time(lasttime);
						else
							lasttime = "请稍候";
						mAdapterView.setRefreshTime(lasttime);
					}
					break;
				}
				return false;
			}
		});
		

		// gcgh_tj holds the last successful load time, which onPostExecute writes. sp must be set
		// before the touch listener above reads it.
		sp = getSharedPreferences("gcgh_tj", MODE_PRIVATE);
		lasttime = sp.getString("time", "");
		if (!"".equals(lasttime))
			lasttime = StringUtil.friendly_time(lasttime);
		else
			lasttime = "请稍候";		
		mAdapterView.setRefreshTime(lasttime);
			
		// The load-more footer stays hidden until page 1 arrives and onPostExecute shows it.
		mAdapterView.hidLoadMore();
        
        // This runs only after the list, the adapter and the fetcher exist, because loaddata fills
        // the adapter and changes list state.
        loaddata();
        mAdapterView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void     onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {				
				// Position 1 only shows a toast. Any other row opens shopinfo with the shop id
				// read back from that row's talkview, which getView fills.
				if (position == 1) {
					toast("功能开发中");
				}
				else {
					TextView txtsid = (TextView) view.findViewById(R.id.talkview);
					Intent i = new Intent(ctx, shopinfo.class);
					i.putExtra("sid", txtsid.getText() +"");
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}	
			}
		});
        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   
	    return super.onCreateOptionsMenu(menu);
	}  

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		return true;
	}
	
	@Override 
	protected void onResume() {
		// A close value of 1 makes this screen reset the flag to 0 and then end the whole process
		// on resume. The flag is cleared first so it does not fire again on the next launch.
		SharedPreferences MyPreferences = getSharedPreferences("close", MODE_PRIVATE);
		int flags = MyPreferences.getInt("close", 0);
		if (flags == 1) {
			SharedPreferences MyPreferences2 = getSharedPreferences("close", MODE_PRIVATE);
			SharedPreferences.Editor editor2 = MyPreferences2.edit();
			editor2.putInt("close", 0);
			editor2.commit();
			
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

	/**
	 * When the activity is delivered again, it copies the static type1, area1 and px1 from
	 * Index_Menu and reloads page 1, showing the loading view until the reply.
	 */
	@Override
	protected void onNewIntent(Intent intent) {		
		diverror.setVisibility(View.GONE);
		divloading.setVisibility(View.VISIBLE);
		mAdapterView.setVisibility(View.GONE);				
		ntype = Index_Menu.type1;
		narea = Index_Menu.area1;
		npx = Index_Menu.px1;
		isnet = 1;
		mAdapterView.showLoadMore();
		currentPage = 1;
		AddItemToContainer(currentPage, 1);
		super.onNewIntent(intent);
	}
	
	@Override
	public void onRefresh() {
		isnet = 1;
		mAdapterView.showLoadMore();
		currentPage = 1;
		AddItemToContainer(currentPage, 1);
	}

	@Override
	public void onLoadMore() {
		isnet = 1;
		if (isgeting == 0 && ismore == 1 && task.getStatus() != AsyncTask.Status.RUNNING) {
			isgeting = 1;
			System.out.println("正在获取更多数据..");
			currentPage++;
			AddItemToContainer(currentPage, 2);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
    			this.finish();
    			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    		    if (ists == 1) {
    			    Intent intent = new Intent(Index_LocationActivity.this, first.class);
    			    startActivity(intent);
    		    }
    	}
    	else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }

	/**
	 * Downloads and parses one page on a background thread, then applies it to the list on the
	 * main thread. mType decides whether the page replaces the list or is appended to it.
	 */
	private class ContentTask extends AsyncTask<String, Integer, List<Location>> {
		private int mType = 1; // 1: first page, 2: append next page

		public ContentTask(Context context, int type) {
			super();
			this.mContext = context;
			this.mType = type;
		}

		private Context mContext;
		@Override
		protected void onPreExecute(){
			
		}

		@Override
		protected List<Location> doInBackground(String... params) {
			try {
				return parseNewsJSON(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Location> result) {
			if (this != task) return;
			// Header and footer progress indicators stop whatever the outcome.
			mAdapterView.setstartend();
			mAdapterView.stopRefresh();			
			// On success the current time is saved as the last refresh time and shown in the
			// header.
			if(result != null && result.size()>0) {
				String timestr = StringUtil.gettimenow();
				SharedPreferences MyPreferences = ctx.getSharedPreferences("gcgh_tj", MODE_PRIVATE);
				SharedPreferences.Editor editor = MyPreferences.edit();
				editor.putString("time", timestr);
				editor.commit();
				lasttime = StringUtil.friendly_time(timestr);
				mAdapterView.setRefreshTime(lasttime);
				ismore = 1;
				
				// For page 1, mInfos is cleared before adding, so the cached items shown at start
				// are replaced, not doubled. If there is only one page in total, the footer is
				// hidden and ismore set to 0 at once.
				if(mType == 1) {
					if (mInfos.size() > 0)
						mInfos.clear();
					
					mAdapter.addItemTop(result);
					mAdapter.notifyDataSetChanged();
					isgeting = 0;
					
					diverror.setVisibility(View.GONE);
					divloading.setVisibility(View.GONE);
					mAdapterView.setVisibility(View.VISIBLE);
					mAdapterView.showLoadMore();
	            	if(pages == 1) {
	            		toast("数据已加载完");
	            		mAdapterView.hidLoadMore();
	            		ismore = 0;
	            	} 
				} else if(mType == 2) {
					mAdapterView.stopLoadMore();	
					// When currentPage has reached pages, the reply is appended only if it is
					// exactly the last page, and then no more is offered. For example, with pages
					// at 3, page 2 appends and keeps the footer, page 3 appends and hides it, and
					// page 4 is dropped.
					if (currentPage > 0 && currentPage >= pages) {
						if (currentPage == pages) {
							mAdapter.addItemLast(result);
							mAdapter.notifyDataSetChanged();
							isgeting = 0;								
						}
						toast("数据已加载完");
	            		mAdapterView.hidLoadMore();
	            		ismore = 0;
					} else {
						mAdapter.addItemLast(result);
						mAdapter.notifyDataSetChanged();
						isgeting = 0;	
						mAdapterView.showLoadMore();
					}
				}				
			}
			else {
				// A failed page 1 shows the error view only when no cached list is on screen. A
				// failed later page undoes the increment from onLoadMore, so the same page is
				// asked for next time.
				if(mType == 1) {
					currentPage = 1;
					divloading.setVisibility(View.GONE);
					if (iscache == 0) {
						diverror.setVisibility(View.VISIBLE);
						mAdapterView.setVisibility(View.GONE);
					} else {
						mAdapterView.setVisibility(View.VISIBLE);
					}
					toast("网络不给力");
				} else if(mType == 2) {
					currentPage--;
					mAdapterView.showLoadMore();
					toast("网络不给力");
				}
				isgeting = 0;
			}
			
		}
		
		/**
		 * Runs on the background thread. It fetches the URL with requestByGet and, on the replies
		 * -8 or -9, sets isnet to 0 and returns an empty list. Otherwise it updates pages from
		 * countpage and parses each row of result.
		 */
		public List<Location> parseNewsJSON(String url) throws Exception {
			List<Location> location = new ArrayList<Location>();

			try {
				String json = httpclient.requestByGet(url, 8);
				Log.i("index_recommend", "json->" + json);
				
				if ("-8".equals(json) || "-9".equals(json)) {
					isnet = 0;
				} else {
					// Only a page 1 reply is cached, stored raw as "index_ph" + tid before parsing,
					// so loaddata can show it for this category on the next start.
					if (mType == 1)
					op_index.op_var_add(ctx, "index_ph" + tid, json);
					isnet = 1;
				JSONObject newsObject = new JSONObject(json);
				JSONArray blogsJson = newsObject.getJSONArray("result"); 
						
					pages = newsObject.getInt("countpage");
				
				for (int i = 0; i < blogsJson.length(); i++) {
					  JSONObject jsonObject2 = blogsJson.getJSONObject(i);
					  int tids = jsonObject2.isNull("tid") ? 0 : jsonObject2.getInt("tid");
					  int shopids = jsonObject2.isNull("shopid") ? 0 : jsonObject2.getInt("shopid");
					  int pheights = jsonObject2.isNull("pheight") ? 0 : jsonObject2.getInt("pheight");
					  int pwidths = jsonObject2.isNull("pwidth") ? 0 : jsonObject2.getInt("pwidth");
					  String keywords = jsonObject2.isNull("keyword") ? "" : jsonObject2.getString("keyword");
					  String mainpics = jsonObject2.isNull("mainpic") ? "" : jsonObject2.getString("mainpic");
					  String names = jsonObject2.isNull("name") ? "" : jsonObject2.getString("name");
					  String recommands = jsonObject2.isNull("recommand") ? "" : jsonObject2.getString("recommand");
					  String titles = jsonObject2.isNull("title") ? "" : jsonObject2.getString("title");
					  String townnames = jsonObject2.isNull("townname") ? "" : jsonObject2.getString("townname");
					  String ishimgs = jsonObject2.isNull("ishimg") ? "" : jsonObject2.getString("ishimg");
					  
					  Location r = new Location();
					  r.setTid(tids);
					  r.setShopid(shopids);
					  r.setPheight(pheights);
					  r.setPwidth(pwidths);
					  r.setKeyword(keywords);
					  r.setMainpic(mainpics);
					  r.setName(names);
					  r.setRecommand(recommands);
					  r.setTitle(titles);
					  r.setTownname(townnames);
					  r.setIshimg(ishimgs);
					  r.setPwidth(jsonObject2.isNull("pwidth") ? 0 : jsonObject2.getInt("pwidth"));
					  r.setPheight(jsonObject2.isNull("pheight") ? 0 : jsonObject2.getInt("pheight"));
					  location.add(r);			  
					}
				} 

			} catch (Exception e) {
				isnet = 0;
				e.printStackTrace();
			}
			return location;
		}
	}
	
	/**
	 * Shows at most one toast every two seconds; calls inside that window are dropped, not queued.
	 */
	public void toast(String str) {
		if (System.currentTimeMillis() - toasttime > 2000) {
			ToastUtil.toastShort(ctx, str);
			toasttime = System.currentTimeMillis();
		}
    }
		
	/**
	 * Adapter over the activity's mInfos. Each row shows a 1-based rank, a picture sized to half
	 * the screen width, the title, the town and a shortened recommendation.
	 */
	public class StaggeredAdapter extends BaseAdapter {
		private Context mContext;

		private XListView mListView;
		/**
		 * Size limit passed when opening the http disk cache directory in getView.
		 */
		private int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
		public String HTTP_CACHE_DIR = "http";

		class ViewHolder {
			ScaleImageView imageView;
			TextView contentView;
			TextView likeView;
			TextView talkView;			
			TextView txtcity;
			TextView txtwhatdesc;
			TextView no;
			LinearLayout pointview;
		}

		public StaggeredAdapter(Context context, XListView xListView) {
			mContext = context;
			mInfos = new LinkedList<Location>();
			mListView = xListView;			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Location location = mInfos.get(position);
			int w2 = location.getPwidth(), h2 = location.getPheight();
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.index_location_infos, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView
						.findViewById(R.id.news_pics);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.txtwhatdesc = (TextView) convertView
						.findViewById(R.id.txtwhatdesc);
				holder.likeView = (TextView) convertView
						.findViewById(R.id.likeview);
				holder.talkView = (TextView) convertView
						.findViewById(R.id.talkview);				
				holder.txtcity = (TextView) convertView
						.findViewById(R.id.txtcity);
				holder.no = (TextView) convertView
						.findViewById(R.id.no);
				holder.pointview = (LinearLayout) convertView
						.findViewById(R.id.pointview);
				convertView.setTag(holder);				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Keeps the picture's aspect ratio at half the screen width, so height is width/2 *
			// h2/w2. For example, a 720-pixel screen and a 400x600 picture give 360 wide and
			// 720*600/800 = 540 high. If either size is missing, it uses a 360x360 square on that
			// screen.
			if (w2 > 0 && h2 > 0) {
				int newheight = (mobilewidth * h2) / (w2 * 2);
				holder.imageView.getLayoutParams().height = newheight;
				holder.imageView.getLayoutParams().width = mobilewidth / 2;
			} else {
				holder.imageView.getLayoutParams().height = mobilewidth / 2;
				holder.imageView.getLayoutParams().width = mobilewidth / 2;
			}			
			
			// Looks up the cache file for the picture URL in the http disk cache directory and
			// decodes it down-sampled toward 200x200. If nothing decodes, ImageFetcher loads the
			// picture instead, also when the cache fails.
			try {
				File cacheDir = DiskLruCache.getDiskCacheDir(mContext, HTTP_CACHE_DIR);
				DiskLruCache mHttpDiskCache = DiskLruCache.openCache(mContext, cacheDir, HTTP_CACHE_SIZE);
				File cacheFile = new File(mHttpDiskCache.createFilePath(location.getMainpic()));
				Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(), 200, 200);
				if (bm != null) {
		            holder.imageView.setImageBitmap(bm);
		        } else {
		        	mImageFetcher.loadImage(location.getMainpic(), holder.imageView, 1);
		        }
			} catch(Exception ex) {
				mImageFetcher.loadImage(location.getMainpic(), holder.imageView, 1);
			}

			holder.contentView.setText(location.getTitle());
			// The shop id goes into talkview so the item click handler can read it back.
			holder.talkView.setText(String.valueOf(location.getShopid()));
			holder.txtcity.setText(location.getTownname());
			holder.no.setText((position + 1)+"");
			holder.txtwhatdesc.setText(subStrRecomm(location.getRecommand()));
			return convertView;
		}
		
		/**
		 * Null becomes a fixed placeholder, text longer than 40 chars is cut to its first 40, and
		 * empty text passes through unchanged.
		 */
		private String subStrRecomm(String recommandstr)
		{
			String nohavestr = "暂无推荐理由";
			if(recommandstr==null)
				return nohavestr;
			else if (recommandstr.length()>40)
			{			
				return recommandstr.substring(0, 40);
			}
			return recommandstr;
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
			return 0;
		}

		/**
		 * Appends in order; the caller must call notifyDataSetChanged afterwards.
		 */
		public void addItemLast(List<Location> datas) {

			mInfos.addAll(datas);

		}
		
		/**
		 * Also appends each item to the end of mInfos. Page 1 lands at the top only because mInfos
		 * is empty at start or cleared first in onPostExecute.
		 */
		public void addItemTop(List<Location> datas) {
			for (Location info : datas) {
				mInfos.add(info);
			}
		}
	}
}
