/*
 * A list header view that inflates an ad layout and drives two pagers. initView reads the screen
 * width, the "curr" flag and the cached ad JSON "adstr" from the "index" preferences. vpbind then
 * fills one pager with four bundled drawables and four dot views. loadd parses the JSON into eight
 * parallel lists that back a second pager of downloaded images. Entry i of every list describes
 * the same ad, and a click on an ad image routes on the key at index adPage, which that pager's
 * scroll callback keeps updated.
 */
package com.norsarel.waterfall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.Index_LocationActivity;
import com.norsarel.view.R;
import com.norsarel.view.ShopETicketActivity;
import com.norsarel.view.shopinfo;
import com.norsarel.view.shopinfo_essay;
import com.norsarel.view.shopinfo_yh_new;
import com.norsarel.view.webview;
import com.norsarel.widget.HackyViewPager;
import com.norsarel.widget.ScaleImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class XListViewAd extends RelativeLayout {

	private Context mContext;

	private LinearLayout txtad;
	
	ScaleImageView shopimg;
	RelativeLayout adview;
	RelativeLayout indexad;
	/**
	 * Pager of bundled drawables, served by MyAdapter with the dot views in dots.
	 */
	ViewPager viewPager;
	/**
	 * Pager of downloaded ad images, served by DishAdapter_ad with the indicators in ll_circle.
	 */
	HackyViewPager viewpager;
	LinearLayout ll_circle;
	Context ctx;
	String adstr;
	
	public XListViewAd(Context context) {
		super(context);
		initView(context);
	}

	ImageFetcher mImageFetcher;

	
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Only the value "1" lets adview become visible in loadd.
	 */
	String curr="";
	/**
	 * Image URIs, one per ad; the lists below hold that ad's other fields at the same index.
	 */
	ArrayList<String> list = new ArrayList<String>();
	ArrayList<String> list_key = new ArrayList<String>();
	ArrayList<String> list_shopid = new ArrayList<String>();
	ArrayList<String> list_eventid = new ArrayList<String>();
	ArrayList<String> list_title = new ArrayList<String>();
	ArrayList<String> list_eventstr = new ArrayList<String>();
	ArrayList<String> list_tag = new ArrayList<String>();
	ArrayList<Integer> list_isdl = new ArrayList<Integer>();
	
	/**
	 * The views must be found before vpbind and loadd run, and curr and adstr must be read before
	 * loadd, which uses both.
	 */
	private void initView(Context context) {
		mContext = context;
		ctx = context;

		mImageFetcher = new ImageFetcher(context, 480);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);

		RelativeLayout moreView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.index_xlistview_ad, null);
		addView(moreView);
		moreView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		txtad = (LinearLayout) moreView.findViewById(R.id.txt_ad);
		shopimg = (ScaleImageView)moreView.findViewById(R.id.ad_img);
		adview = (RelativeLayout)moreView.findViewById(R.id.adview);
		indexad = (RelativeLayout)moreView.findViewById(R.id.indexad);
		
		SharedPreferences sp=mContext.getSharedPreferences("index", Context.MODE_PRIVATE);
		int width=sp.getInt("width", 0);
		// A stored width of 0 means no width was saved, and the height from the layout XML is
		// kept; for width 720 the ad area becomes 360 high.
		if(width>0){
			indexad.setLayoutParams(new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.MATCH_PARENT, width/2));	
		}
		
		viewPager = (ViewPager) moreView.findViewById(R.id.ad_viewpager);
		viewpager = (HackyViewPager) moreView.findViewById(R.id.viewpager);
		ll_circle = (LinearLayout) moreView.findViewById(R.id.ll_circle);
		curr=sp.getString("curr", "");
		adstr=sp.getString("adstr", "");
		vpbind();
		loadd();


	}

	/**
	 * Any JSON error is caught and ignored. An empty or malformed adstr throws at the first parse
	 * step, so the lists stay empty, adview keeps its layout visibility and the pager gets an
	 * adapter with no pages.
	 */
	private void loadd() {
		try {
			JSONObject returnObj = new JSONObject(adstr);
			JSONArray arr = returnObj.getJSONArray("result");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = (JSONObject) arr.opt(i);
				// Absent or null fields become "" (isdl becomes 0), so every list gains exactly
				// one entry per ad and the indexes stay aligned.
				String picname = obj.isNull("picname") ? "" : obj.getString("picname");
				String eventkey = obj.isNull("eventkey") ? "" : obj.getString("eventkey");
				String shopid = obj.isNull("shopid") ? "" : obj.getString("shopid");
				String eventid = obj.isNull("eventid") ? "" : obj.getString("eventid");
				String title = obj.isNull("title") ? "" : obj.getString("title");
				String eventstr = obj.isNull("eventstr") ? "" : obj.getString("eventstr");
				String tag = obj.isNull("urltag") ? "" : obj.getString("urltag");
				int isdl = obj.isNull("isdl") ? 0 : obj.getInt("isdl");
				list.add(picname);
				list_key.add(eventkey);
				list_shopid.add(shopid);
				list_eventid.add(eventid);
				list_title.add(title);
				list_eventstr.add(eventstr);
				list_tag.add(tag);
				list_isdl.add(isdl);
			}
			
			// The ad block shows only when there is at least one ad and curr is "1".
			if (arr.length() > 0&&curr.equals("1")) {
				adview.setVisibility(View.VISIBLE);
			} else {
				adview.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
		
		// Indicators are built only for two or more ads; the first dot starts selected to match
		// page 0.
		if(list.size()>1){
			ll_circle.removeAllViews();
			if(list != null ){
				if(list.size()>1){
					ll_circle.setVisibility(View.VISIBLE);
				}
				for(int j =0;j <list.size(); j++){
					ImageView imageView = new ImageView(ctx);
					imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					if(j==0){
						imageView.setBackgroundResource(R.drawable.circle_selected_03);
					}else{
						imageView.setBackgroundResource(R.drawable.circle_noselect_03);
					}
					ll_circle.addView(imageView);
				}
			}
		}
		
		
		// The adapter shares the same list instance, so its page count equals the number of parsed
		// ads.
		viewpager.setAdapter(new DishAdapter_ad(ctx, list));
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Rebuilds every indicator on each selection; with three ads and position 1, the dots
			// are unselected, selected, unselected.
			public void onPageSelected(int position) {
				ll_circle.removeAllViews();
				if(list != null ){
					if(list.size()>1){
						ll_circle.setVisibility(View.VISIBLE);
					}
					for(int j =0;j <list.size(); j++){
						ImageView imageView = new ImageView(ctx);
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
						if(position==j){
							imageView.setBackgroundResource(R.drawable.circle_selected_03);
						}else{
							imageView.setBackgroundResource(R.drawable.circle_noselect_03);
						}
						ll_circle.addView(imageView);
					}
				}

			}
			

			public void onPageScrolled(int arg0, float arg1, int arg2) {

				// arg0 is the index of the leftmost page on screen during a scroll; the click
				// handler reads the ad fields at this index.
				adPage = arg0;
			}

			public void onPageScrollStateChanged(int arg0) {
				
			}

		});
	}

	/**
	 * Builds one ImageView per drawable and collects the four dot views by id from this view.
	 * onPageSelected indexes dots by page, so there must be at least as many dots as drawables.
	 */
	private void vpbind() {
		
		imageResId = new int[] { R.drawable.img3,R.drawable.img4,R.drawable.img3,R.drawable.img4 };
				
		adNetWorkStr = new String[] {
				"http://www.gwchina.cn/",
				"http://www.gwchina.cn/",
				"http://www.gwchina.cn/",
				"http://www.gwchina.cn/" };

		// Only the first two titles are set; the remaining entries stay null.
		titles = new String[imageResId.length];
		titles[0] = "";
		titles[1] = "";
		imageViews = new ArrayList<ImageView>();

		for (int i = 0; i < imageResId.length; i++) {
			ImageView imageView = new ImageView(ctx);
			imageView.setImageResource(imageResId[i]);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
		}

		dots = new ArrayList<View>();
		dots.add(this.findViewById(R.id.v_dot0));
		dots.add(this.findViewById(R.id.v_dot1));
		dots.add(this.findViewById(R.id.v_dot2));
		dots.add(this.findViewById(R.id.v_dot3));


		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		// A click shows the index of the currently selected page as a toast.
		viewPager.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				ToastUtil.toastLong(ctx, String.valueOf(currentItem));
			}

		});

	}

	// page of the ad pager last reported while scrolling; used for click handling
	int adPage = 0;
	int[] imageResId;
	String[] titles;
	List<ImageView> imageViews;
	private String[] adNetWorkStr;
	List<View> dots;


	/**
	 * Selected page of viewPager, written by MyPageChangeListener and read by the click toast and
	 * the handler.
	 */
	int currentItem = 0;

	
	/**
	 * Bound to the looper of the thread that builds this view; every message, whatever it holds,
	 * moves viewPager to currentItem.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};
	
	/**
	 * Pages are inflated from dish_pic_ad and show the image at each URI in imgList through the
	 * shared ImageLoader singleton.
	 */
	public class DishAdapter_ad extends PagerAdapter {

		protected ImageLoader imageLoader = ImageLoader.getInstance();


		public DishAdapter_ad(Context context, ArrayList<String> imgList) {
			this.context = context;
			this.imgList = imgList;

			// An empty URI or a failed load shows empty_photo, files are cached on disc and images
			// fade in over 300 ms.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.empty_photo)
					.showImageOnFail(R.drawable.empty_photo)
					.resetViewBeforeLoading(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			initImageLoader(context);
		}

		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's view is its own key object, because instantiateItem returns the inflated
			// view.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		private Context context;
		private ArrayList<String> imgList;
		private DisplayImageOptions options;
		

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.dish_pic_ad, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.dish_pic);
			imageView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Routes on the ad's event key. ecoupon needs an eventid, meiwen an eventid
					// (passed with the title), shop a shopid, and yh both a shopid and an eventid.
					// rank starts its activity without checks, and page opens the web view with
					// the ad's URL, tag, isdl and title.
					if(list_key.get(adPage).equals("ecoupon")){
						if(!StringUtil.isNullOrEmpty(list_eventid.get(adPage)))
						{
						Intent i = new Intent(ctx,ShopETicketActivity.class);
						i.putExtra("eventid",  list_eventid.get(adPage));
						ctx.startActivity(i);
						}
					}
					else if(list_key.get(adPage).equals("meiwen")){
						if(!StringUtil.isNullOrEmpty(list_eventid.get(adPage)))
						{
							Intent i = new Intent(ctx,
									shopinfo_essay.class);
							i.putExtra("mwid",  list_eventid.get(adPage));
							i.putExtra("mwtit",  list_title.get(adPage));
							ctx.startActivity(i);
						}
					}
					else if(list_key.get(adPage).equals("shop")){
						if(!StringUtil.isNullOrEmpty(list_shopid.get(adPage)))
						{
						Intent i = new Intent(ctx,shopinfo.class);
						i.putExtra("sid",  list_shopid.get(adPage));
						ctx.startActivity(i);
						}
						((Activity)ctx).getParent().
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					else if(list_key.get(adPage).equals("yh")){
						if(!StringUtil.isNullOrEmpty(list_shopid.get(adPage))&&!StringUtil.isNullOrEmpty(list_eventid.get(adPage)))
						{
							Intent i = new Intent(ctx,shopinfo_yh_new.class);
							i.putExtra("sid",  list_shopid.get(adPage));
							i.putExtra("cpid", (list_eventid.get(adPage))+"");
							ctx.startActivity(i);
						}
						
					}else if(list_key.get(adPage).equals("rank")){
						Intent i = new Intent(ctx,Index_LocationActivity.class);
						i.putExtra("title", list_title.get(adPage)+"");
						i.putExtra("tid", (list_eventid.get(adPage))+"");
						ctx.startActivity(i);
					}
					else if(list_key.get(adPage).equals("page")){
						if(list_eventstr.get(adPage)!=null){
						Intent i = new Intent();
						i.putExtra("url", list_eventstr.get(adPage)+"");
						i.putExtra("tag", list_tag.get(adPage)+"");
						i.putExtra("isdl", list_isdl.get(adPage));
						i.putExtra("title", list_title.get(adPage));
						i.setClass(ctx, webview.class);
						ctx.startActivity(i);
						}
					}
				}	
			});
			final ProgressBar bar = (ProgressBar) view.findViewById(R.id.bar);

			// The progress bar is shown while loading and hidden when the load completes or fails.
			imageLoader.displayImage(imgList.get(position), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							bar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							String message = null;
							// Maps the failure type to the toast text shown below.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "图片加载失败！";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "内存溢出了！";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}

							ToastUtil.toastLong(context, message);

							bar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							bar.setVisibility(View.GONE);
						}
					});

			((ViewPager) container).addView(view, 0);

			return view;
		}

		/**
		 * The LIFO order loads the most recently requested image first. Disc files are named by
		 * MD5 hash, and only one size of each image is kept in memory.
		 */
		public void initImageLoader(Context context) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.writeDebugLogs()
					.build();
			ImageLoader.getInstance().init(config);

		}
		

		
	}

	/**
	 * Serves the prebuilt imageViews, adding the same ImageView instance when a page is created
	 * and removing it when it is destroyed, so that instance can be added again later.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageResId.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		
		/**
		 * Starts at 0, so the first selection resets dot 0.
		 */
		private int oldPosition = 0;

		/**
		 * Moving from page 0 to page 2 resets dot 0 to normal, focuses dot 2 and stores 2 for the
		 * next change.
		 */
		public void onPageSelected(int position) {
			
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {
		}

	}
	
}
