/*
 * Shows a two-column, paged feed of shop sales: a new thread fetches a page of Sale items into
 * rlist and signals myMessageHandler, whose case 1 calls addview to place one card per item in the
 * shorter column. Card images load on a fixed pool of three threads through setimg, which goes
 * memory cache, file cache, then network with downsampling, and hands the bitmap to the main
 * thread through handler. page, isgeting and countpage together decide when the scroll listener
 * may request another page and when loading stops.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.api.op_index;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghelp.ImageFileCache;
import com.norsarel.imghelp.ImageMemoryCache;
import com.norsarel.models.Sale;
import com.norsarel.util.NetworkUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.widget.CommonScrollView;
import com.norsarel.widget.CommonScrollView.OnBorderListener;
import com.norsarel.widget.ScaleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class new_index_yh extends FragmentActivity {
	/**
	 * Latest fetched page, written by the fetch thread and read by addview after message 1.
	 */
	List<Sale> rlist;
	int screenWidth,screenHeigh;
	/**
	 * isgeting acts as an in-flight flag; addview leaves it at 1 after the final page, which
	 * blocks further bottom-triggered fetches.
	 */
	int page=1,pagesize=10,left_h=0,right_h=0,isgeting=0,getmore=0;
	/**
	 * Pages 1 and 2 each advance page; when page 3 is added, the end-of-data toast appears and
	 * fetching stops.
	 */
	public static int countpage=3;
	CommonScrollView scrollview;
	LinearLayout line_left,line_right,indexloading;
	RelativeLayout diverror;
	ImageFetcher mImageFetcher;
	Context ctx;
	ImageMemoryCache memoryCache;	
	ImageFileCache fileCache;
	/**
	 * Image loads share this pool; after onDestroy has shut it down, addview drops late pages.
	 */
	ExecutorService threadPool=Executors.newFixedThreadPool(3);
	Handler handler=new Handler();
	/**
	 * Last network toast time; toasts closer together than 2000 ms are suppressed.
	 */
	long toasttime=0;
	Handler myMessageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 1 means items arrived; 2 means a page after the first was empty or null, so isgeting
			// is cleared for a retry on the next scroll; 3 means the first page was, so the error
			// panel with its retry button is shown.
			switch(msg.what){
				case 1:
					addview();
					break;
				case 2:
					isgeting=0;
					System.out.println("isgeting:"+isgeting);
					if(System.currentTimeMillis()-toasttime>2000){
						ToastUtil.toastShort(ctx,"网络不给力");
						toasttime=System.currentTimeMillis();
					}
					indexloading.setVisibility(View.GONE);
					diverror.setVisibility(View.GONE);
					getmore=0;
					break;
				case 3:
					if(System.currentTimeMillis()-toasttime>2000){
						ToastUtil.toastShort(ctx,"网络不给力啊!");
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_index_yh);
		mImageFetcher = new ImageFetcher(this, 300);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		def();
	}
	@Override
	protected void onDestroy() {
		// Interrupts any image downloads still running before the activity is torn down.
		threadPool.shutdownNow();
		super.onDestroy();
	}
	/**
	 * Looks up the views from the layout set in onCreate, wires retry and scroll handling, and
	 * starts the first fetch.
	 */
	private void def(){
		ctx=this;
		fileCache=new ImageFileCache();
		memoryCache=new ImageMemoryCache(ctx);
		line_left=(LinearLayout)findViewById(R.id.line_left);
		line_right=(LinearLayout)findViewById(R.id.line_right);
		indexloading=(LinearLayout)findViewById(R.id.indexloading);
		diverror=(RelativeLayout)findViewById(R.id.diverror);
		ImageView imgref=(ImageView)findViewById(R.id.imgref);
		imgref.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				diverror.setVisibility(View.GONE);
				indexloading.setVisibility(View.VISIBLE);
				// The retry button reloads from page 1 and appends to whatever the columns already
				// hold.
				page=1;
				adddata();				
			}
		});
		scrollview=(CommonScrollView)findViewById(R.id.scrollview);
		scrollview.setOnBorderListener(new OnBorderListener(){
			@Override
			public void onTop() {}
			@Override
			public void onBottom() {
				System.out.println(page+"|"+isgeting);
				// -1 from getAPNType means no connection; nothing is fetched.
				if(NetworkUtil.getAPNType(ctx)==-1){
					if(page==1){
						indexloading.setVisibility(View.GONE);
						diverror.setVisibility(View.VISIBLE);
					}
					if(System.currentTimeMillis()-toasttime>2000){
						ToastUtil.toastShort(ctx,"网络不给力啊!");
						toasttime=System.currentTimeMillis();
					}
				}else{
					// page>1 requires the first page to have loaded and countpage not yet reached;
					// setting isgeting here as well as in adddata closes the window before the
					// thread starts.
					if(page>1&&isgeting==0){
						isgeting=1;
						indexloading.setVisibility(View.VISIBLE);
						// Deferred so the scroll happens after the loading indicator appears,
						// keeping it on screen.
						scrollview.post(new Runnable(){
							public void run(){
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
	private void adddata(){
		isgeting=1;
		new Thread(new Runnable() {			
			@Override
			public void run() {				
				// Blocking call on its own thread. Unlike the recommend feed, a successful result
				// is reported at once; only empty results wait one second.
				rlist=op_index.get_sale(pagesize, page);
				if(rlist!=null&&rlist.size()>0){
					System.out.println("rlist:"+rlist.size());
					Message m=new Message();
					m.what=1;
					myMessageHandler.sendMessage(m);
				}else{
					// An empty first page means nothing can be shown (code 3); an empty later page
					// only ends that attempt (code 2).
					if(page==1){
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						Message m=new Message();
						m.what=3;
						myMessageHandler.sendMessage(m);
					}else{
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						Message m=new Message();
						m.what=2;
						myMessageHandler.sendMessage(m);
					}					
				}
			}
		}).start();
	}
	private void addview(){	
		// A message that arrives after onDestroy is ignored.
		if(threadPool.isShutdown()) return;
        System.out.println(line_left.getHeight()+"|"+line_right.getHeight());
		for(int i=0;i<rlist.size();i++)
		{
			final Sale info=rlist.get(i);
			final int  shopid=info.getShopid();
			View view=LayoutInflater.from(this).inflate(R.layout.new_index_yh_item, null);
			TextView yh_title=(TextView)view.findViewById(R.id.yh_title);
			TextView yh_sale=(TextView)view.findViewById(R.id.yh_sale);
			// The picture is filled in asynchronously by setimg on the pool.
			final ScaleImageView img=(ScaleImageView)view.findViewById(R.id.news_pic);
			threadPool.submit(new Runnable(){
				public void run(){
					try {
						System.out.println(info.getMainpic());
						setimg(info.getMainpic(),img);						
					} catch (Exception e) {
						throw new RuntimeException(e);
					}					
				}
			});
			img.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {			
					Intent localIntent = new Intent(ctx, shopinfo.class);
					Bundle b = new Bundle();
					// Opens the shop detail screen with the shop id as a string under "sid"; the
					// transition is applied through the parent activity.
					b.putString("sid", shopid+"");
					localIntent.putExtras(b);
					startActivity(localIntent);    
					getParent().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}				
			});
			yh_title.setText(info.getShopname());
			yh_sale.setText(info.getYhstr());
            // put the item into whichever column is currently shorter
            line_left.measure(measureWidth,measureHeight);
            line_right.measure(measureWidth,measureHeight);
            // UNSPECIFIED measurement counts the cards added earlier in this loop, which getHeight
            // would miss until the next layout pass. With 640 left and 610 right the card goes
            // right; equal heights favour the left.
            left_h=line_left.getMeasuredHeight();
            right_h=line_right.getMeasuredHeight();			
            if(left_h<=right_h){
            	line_left.addView(view);
            }else{
            	line_right.addView(view);
            }
		}
		indexloading.setVisibility(View.GONE);	
		// Reaching countpage leaves isgeting at 1 and page unchanged, ending paging.
		if(countpage>0&&page>=countpage){
			ToastUtil.toastShort(ctx, "数据已加载完!");
		}else{
			page++;
			isgeting=0;
			getmore=0;
		}
	}
	/**
	 * A zero-size UNSPECIFIED spec asks each column for its unconstrained content height.
	 */
	int measureWidth = View.MeasureSpec.makeMeasureSpec(0,
			View.MeasureSpec.UNSPECIFIED);
	int measureHeight = View.MeasureSpec.makeMeasureSpec(0,
			View.MeasureSpec.UNSPECIFIED);	
	/**
	 * Called on a pool thread. It tries memory, then the file cache (promoting a hit to memory),
	 * then downloads. Errors are swallowed, so bmap stays null and the image view is left
	 * untouched.
	 */
	private void setimg(String imageUrl,ScaleImageView img){
		Bitmap bmap=memoryCache.getBitmapFromCache(imageUrl);
		if(bmap==null){
			bmap=fileCache.getImage(imageUrl);
			if(bmap==null){
				try{
					URL url=new URL(imageUrl);
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					InputStream is=null;
					// The inner finally closes the stream and disconnects whether decoding
					// succeeds or throws; the outer catch then absorbs the exception.
					try{
					conn.connect();
					conn.getContentLength();
					is=conn.getInputStream();
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					byte[] b=new byte[1024];
					int len=0;
					while((len=is.read(b))!=-1){
						bos.write(b, 0, len);
					}
					// read the bounds first, then downsample to roughly 300px height
					BitmapFactory.Options opt=new BitmapFactory.Options();
					opt.inJustDecodeBounds=true;
					// This bounds-only pass fills outHeight without allocating a bitmap.
					BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length, opt);
					opt.inJustDecodeBounds=false;
			        // A 900 px tall image gives 900/300 = 3; anything under 300 px gives 0, which
			        // becomes 1.
			        int be = (int)(opt.outHeight / (float)300);
			        if (be <= 0)
			            be = 1;
			        opt.inSampleSize = be;
			        bmap=BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length, opt);					
					}finally{
						if(is!=null)try{is.close();}catch(Exception e){}
						conn.disconnect();
					}
				}catch(Exception e){
					
				}
				// Only a decoded bitmap is written to both caches.
				if(bmap!=null){
					fileCache.saveBitmap(bmap, imageUrl);
					System.out.println("添加到文件缓存");
					memoryCache.addBitmapToCache(imageUrl, bmap);
					System.out.println("添加到内存缓存");
				}
			}else{
				System.out.println("读取文件缓存");
				memoryCache.addBitmapToCache(imageUrl, bmap);
				System.out.println("添加到内存缓存");
			}
		}else{
			System.out.println("读取内存缓存");
		}
		final Bitmap b=bmap;
		if(b!=null){
			// Setting the bitmap and visibility is handed to the main thread.
			handler.post(new Runnable(){
				public void run(){		
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(b);
				}
			});			
		}
	}
}
