/*
 * Shows shops near a fixed latitude and longitude in two staggered columns and loads more as the
 * scroll view reaches its bottom. adddata fetches one page into the shared rlist on a new thread
 * and sends myMessageHandler what=1 for data, what=2 for an empty later page or what=3 for an
 * empty first page. Case 1 runs addview on the UI thread, which inflates one item per record, adds
 * it to the shorter column and queues its image on a three-thread pool. setimg checks the memory
 * cache, then the file cache, then downloads and downsamples the image, stores it in both caches
 * and posts it to the view. page and isgeting control paging between these steps.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.api.op_index;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghelp.ImageFileCache;
import com.norsarel.imghelp.ImageMemoryCache;
import com.norsarel.models.Near;
import com.norsarel.util.NetworkUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.widget.CommonScrollView;
import com.norsarel.widget.ScaleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class new_index_fj extends FragmentActivity {
	/**
	 * Coordinates sent with every request; nothing shown here changes them.
	 */
	Double lat = 23.025831;
	Double lng = 113.762092;
	/**
	 * page is the 1-based number of the next page to request, and pagesize is the number of
	 * records asked for per page.
	 */
	int page = 1, pagesize = 10;
	LinearLayout line_left, line_right,indexloading;
	RelativeLayout diverror;
	/**
	 * isgeting is 1 while a request is in flight and stays 1 once the last page has been shown,
	 * which blocks further loads.
	 */
	int left_h = 0, right_h = 0,isgeting=0,getmore=0;
	CommonScrollView scrollview;
	Context ctx;
	// 内存缓存
	ImageMemoryCache memoryCache;
	// 文件缓存
	ImageFileCache fileCache;
	// 线程池
	ExecutorService threadPool = Executors.newFixedThreadPool(3);
	// 回调接口
	Handler handler = new Handler();
	/**
	 * Time of the last network toast; a new one is shown only when more than 2000 ms have passed.
	 */
	long toasttime=0;
	ImageFetcher mImageFetcher;
	/**
	 * With the initial value 1, the first page already satisfies page>=countpage, so addview shows
	 * the all-loaded toast, page stays 1, and onBottom never fetches again.
	 */
	public static int countpage=1;
	/**
	 * Written by the fetch thread and read by addview on the UI thread only after message 1.
	 */
	List<Near> rlist; 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_index_fj);

	    mImageFetcher = new ImageFetcher(this,300);  
	    mImageFetcher.setLoadingImage(R.drawable.empty_photo); 
	    mImageFetcher.setExitTasksEarly(false);
		def();
	}

	private void def() {
		ctx = this;
		fileCache = new ImageFileCache();
		memoryCache = new ImageMemoryCache(ctx);
		line_left = (LinearLayout) findViewById(R.id.line_left);
		line_right = (LinearLayout) findViewById(R.id.line_right);
		indexloading = (LinearLayout) findViewById(R.id.indexloading);
		diverror = (RelativeLayout) findViewById(R.id.diverror);
		ImageView imgref = (ImageView) findViewById(R.id.imgref);
		// Retry restarts from page 1 after the error panel was shown.
		imgref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				diverror.setVisibility(View.GONE);
				indexloading.setVisibility(View.VISIBLE);
				page=1;
				adddata();
			}
		});
		scrollview = (CommonScrollView) findViewById(R.id.scrollview);
		scrollview.setOnBorderListener(new CommonScrollView.OnBorderListener() {

			@Override
			public void onTop() {
			}

			@Override
			public void onBottom() {
				System.out.println(page+"|"+isgeting);
				// A result of -1 is treated as no network: on page 1 the error panel replaces the
				// loading view, and the toast is throttled by toasttime.
				if(NetworkUtil.getAPNType(ctx)==-1)
				{
					if(page==1)
					{
						indexloading.setVisibility(View.GONE);
						diverror.setVisibility(View.VISIBLE);
					}
					if(System.currentTimeMillis()-toasttime>2000){
						ToastUtil.toastShort(ctx, "网络不给力啊!");
						toasttime=System.currentTimeMillis();
					}
				}else{
					// Later pages load only after the first page has been shown (page>1) and no
					// request is pending.
					if(page>1 && isgeting==0)
					{
						isgeting=1;
						indexloading.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the newly shown loading view is
						// laid out, keeping that view in sight.
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.fullScroll(View.FOCUS_DOWN);
							}
						});
						adddata();
					}
				}
			}
		});
		adddata();
	}
	
	private void adddata() {
		// Set on the calling thread before the worker starts, so a second onBottom in between sees
		// the request as pending.
		isgeting=1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// page is read here on the worker thread when it runs, not when adddata is called.
				rlist = op_index.get_near(pagesize, page, lat, lng);
				if (rlist != null && rlist.size() > 0) {
					System.out.println("rlist:"+rlist.size());
					Message m = new Message();
					m.what = 1;
					myMessageHandler.sendMessage(m);
				} else {
					// After a one-second pause, an empty first page sends 3 (error panel), and an
					// empty later page sends 2.
					if (page == 1) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						Message m = new Message();
						m.what = 3;
						myMessageHandler.sendMessage(m);
					} else {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						Message m = new Message();
						m.what = 2;
						myMessageHandler.sendMessage(m);
					}
				}
			}
		}).start();

	}

	private void addview() {
		// After onDestroy has shut the pool down, no items are added.
		if (threadPool.isShutdown())
			return;
		System.out.println(line_left.getHeight() + "|" + line_right.getHeight());
		
		for (int i = 0; i < rlist.size(); i++) {
			final Near info = rlist.get(i);
			final int shopid=info.getShopid();
			View view = LayoutInflater.from(this).inflate(R.layout.new_index_fj_item, null);
			TextView yh_title = (TextView) view.findViewById(R.id.fj_title);
			TextView cais = (TextView) view.findViewById(R.id.fj_cais);
			TextView yh_area = (TextView) view.findViewById(R.id.fj_area);
			TextView txt_range = (TextView) view.findViewById(R.id.txt_range);
			final ScaleImageView img = (ScaleImageView) view.findViewById(R.id.news_pic);
			// 池添加图片
			threadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						System.out.println(info.getMainpic());
						setimg(info.getMainpic(), img);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent localIntent = new Intent(ctx, shopinfo.class);
					Bundle b = new Bundle();
					// The shop id is passed to shopinfo as a string under the key "sid".
					b.putString("sid", shopid+"");
					localIntent.putExtras(b);
					startActivity(localIntent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			
			yh_title.setText(info.getShopname());
			yh_area.setText(info.getTownname());
			txt_range.setText(info.getDis() + "km");
			
			// Measuring with UNSPECIFIED specs gives each column's full content height; the item
			// goes to the shorter column, and to the left one on a tie, so left 400 and right 380
			// sends it right.
			line_left.measure(w, h);
			line_right.measure(w, h);
			left_h = line_left.getMeasuredHeight();
			right_h = line_right.getMeasuredHeight();
			if (left_h <= right_h)
				line_left.addView(view);
			else
				line_right.addView(view);
		}
		indexloading.setVisibility(View.GONE);
		// The end is reached once page is at least countpage; otherwise page advances and isgeting
		// is cleared so the next bottom fetches.
		if(countpage>0 && page>=countpage)
		{
			ToastUtil.toastShort(ctx, "数据已加载完!");
		}else{
			page++;
			isgeting=0;
			getmore=0;
		}
	}

	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				addview();
				break;
			// An empty later page clears isgeting so the next bottom retries the same page, and
			// hides the loading and error views.
			case 2:
				isgeting=0;
				System.out.println("isgeting:"+isgeting);
				if(System.currentTimeMillis()-toasttime>2000){
					ToastUtil.toastShort(ctx, "网络不给力");
					toasttime=System.currentTimeMillis();
				}
				indexloading.setVisibility(View.GONE);
				diverror.setVisibility(View.GONE);
				getmore=0;
				break;
			// An empty first page leaves isgeting at 1 and shows the error panel, whose refresh
			// image is the way to retry.
			case 3:
				if(System.currentTimeMillis()-toasttime>2000){
					ToastUtil.toastShort(ctx, "网络不给力啊!");
					toasttime=System.currentTimeMillis();
				}
				indexloading.setVisibility(View.GONE);
				diverror.setVisibility(View.VISIBLE);
				getmore=0;
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Interrupts running image loads and makes later addview calls return early.
		threadPool.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Zero-size UNSPECIFIED specs let a column measure to whatever height its children need.
	 */
	int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	private void setimg(String u, final ScaleImageView img) {
		Bitmap bmap = memoryCache.getBitmapFromCache(u);
		BitmapFactory.Options options;
		// 查内存缓存
		if (bmap == null) {
			// Only on a memory miss is the file cache checked, and only on a file miss is the
			// image downloaded.
			bmap = fileCache.getImage(u);
			// 查文件缓存
			if (bmap == null) {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					// 网络请求
					URL url = new URL(u);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					connection.getContentLength();
					inputStream = connection.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];

					// 包装流读取图片信息
					while (true) {
						int len = inputStream.read(buf);
						if (len == -1)
							break;
						bos.write(buf, 0, len);
					}

					options = new BitmapFactory.Options();
					// The first pass reads only the bounds, to get outHeight without building a
					// bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length, options);
					options.inJustDecodeBounds = false;
					// The sample size is outHeight/300 truncated, with a minimum of 1: a 1000 px
					// tall image gives 3, and a 250 px one gives 0, which becomes 1.
					int be = (int) (options.outHeight / (float) 300);
					if (be <= 0)
						be = 1;
					options.inSampleSize = be;
					bmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length, options);
					inputStream.close();
				} catch (Exception e) {
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}
					if (connection != null)
						connection.disconnect();
				}

				// Both caches are keyed by the image URL.
				if (bmap != null) {
					// 保存到文件缓存
					fileCache.saveBitmap(bmap, u);
					System.out.println("添加到文件缓存");
					// 保存到内存缓存
					memoryCache.addBitmapToCache(u, bmap);
					System.out.println("添加到内存缓存");
				}
			} else {
				System.out.println("读取文件缓存");
				// 保存到内存缓存
				memoryCache.addBitmapToCache(u, bmap);
				System.out.println("添加到内存缓存");
			}
		} else {
			System.out.println("读取内存缓存");
		}

		// 回调显示图片
		final Bitmap b = bmap;
		if (bmap != null) {

			// handler was created with the activity on the UI thread, so the view update runs
			// there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(b);
				}
			});
		}
	}

}
