/*
 * Shows one critic's profile page: a header with the user's details, a grid of shop images, and a
 * paged list of that user's shop comments, plus buttons to add a friend, send a private letter and
 * delete one's own comments. Every network call runs on a new background thread and posts its
 * result to a single Handler, which updates the views on the main thread. The order is init, then
 * a user-info request, then the first comment page (loadData), then more pages as the scroll view
 * reaches its bottom. Paging state is shared between the scroll listener, loadData and the
 * handler.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsarel.api.op_comment;
import com.norsarel.api.op_exportinfo;
import com.norsarel.api.op_letter;
import com.norsarel.imghandle.DiskLruCache;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghandle.ImageResizer;
import com.norsarel.models.Letter;
import com.norsarel.models.PictureInfo;
import com.norsarel.models.ShopComment;
import com.norsarel.models.ShopInfo;
import com.norsarel.models.UserInfo;
import com.norsarel.user.UserCenterActivity;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.CommonScrollView;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.VersionDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriticInfoActivity extends BaseActivity{
	private TextView name;
	private TextView introduce;
	private TextView address;
	private TextView level;
	private TextView devote;
	private ScaleImageView image;
	private ImageFetcher imageFetcher;
	private EditText content;
	private Button submit;
	private Button addfri;
	private GridView hobbyist;
	private CriticAdpter criticAdpter;
	/**
	 * Written by the loadData thread and read only through the message it sends, so the handler
	 * never reads it directly.
	 */
	private String result;
	private Context context;
	private ProgressDialog dialog;
	private ImageButton goback,user,share;
	private SharedPreferencesUtils spf;
	private String loginUserId;
	/**
	 * Each map in these lists holds a single entry: a shop id as the key and an image URL as the
	 * value. imgList keeps every image, showList is what the grid adapter draws, and otherList
	 * holds the images that stay hidden until the "more" tile is tapped.
	 */
	private List<Map<String,String>> imgList;
	private List<Map<String,String>> showList;
	private List<Map<String,String>> otherList;
	private Handler handler;
	private LinearLayout ll_listview;
	private LinearLayout ll_loading;
	private CommonScrollView scrollview;
	private TextView empty_tip;
	private VersionDialog vdialog;
	/**
	 * Overwritten by the "count" in every comment response, so this starting value only matters
	 * before the first page arrives.
	 */
	private int totalCount=6;
	private int currentCount=0;
	/**
	 * Page size sent as "count" with each comment request; page is the 1-based page number and
	 * only moves forward after a page has been parsed.
	 */
	private int showItem=6;
	private int page=1;
	/**
	 * Set while a comment request is running so that onBottom cannot start a second request for
	 * the same page.
	 */
	private boolean isLoading=false;
	private boolean isFirst=true;
	private boolean isFirstLoad=true;
	private String userId=null;
	private String imageUrl=null;

	private RelativeLayout rl_loadsuccess;
	private RelativeLayout rl_loadfalse;
	private String friName;
	private op_exportinfo export;

	/**
	 * Values of Message.what, so the handler can tell which background request a message answers.
	 */
	private final int EXPORTINFO=1;
	private final int COMMENTINFO=2;
	private final int WRITELETTER=3;
	private final int ADDFRIEND=4;
	private final int ISFRIEND=5;
	private final int DELETE=6;
	
	/**
	 * Filled in by the background thread in init and read on the main thread when the EXPORTINFO
	 * message arrives; null there means the request failed.
	 */
	private UserInfo userInfo=null;
	private int imgnum=0;
	/**
	 * True once the grid holds every image with no "more" tile; both the adapter and the item
	 * click listener branch on it.
	 */
	private boolean isShowAll=false;
	
	private int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	private String HTTP_CACHE_DIR = "http";
	/**
	 * The comment row whose delete was confirmed last; the DELETE handler hides this row when the
	 * server reports success.
	 */
	private View currentView=null;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.critic_info);
        // Created before init() because init already starts the user-info thread, and that thread
        // posts to this handler.
        handler=new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		// Each comment page lands here; the loading dialog from init stays up until the
        		// first page has been handled.
        		if(msg.what==COMMENTINFO){
        			if(dialog.isShowing()){
        				dialog.dismiss();
        			}
        			String res=(String) msg.obj;
        			try {
        				JSONObject jsonObject=new JSONObject(res);
        				// An empty result shows the empty tip and returns early, so page and
        				// isLoading are left as they were.
        				totalCount=Integer.parseInt(jsonObject.getString("count"));
        				if(totalCount==0){
        					empty_tip.setVisibility(View.VISIBLE);
        					ll_loading.setVisibility(View.GONE);
        					return;
        				}
        				
        				// Only the first page's "shopimgarr" builds the image grid; later pages
        				// just append comment rows.
        				if(isFirstLoad){
        					JSONObject o=jsonObject.getJSONObject("shopimgarr");
        					imgnum=o.getInt("count");
            				JSONObject ob=o.getJSONObject("result");
            				
            				// Each key of "result" is a shop id and its value an image URL; each
            				// pair becomes a one-entry map, so jumpToDetail can read the id back
            				// later.
            				Iterator<String> it=ob.keys();
            				while(it.hasNext()){
            					String key=it.next();
            					String value=ob.getString(key);
            					Map<String, String> map=new HashMap<String, String>();
            					map.put(key, value);
            					imgList.add(map);
            				}
            				
            				showList=new ArrayList<Map<String,String>>();
            				otherList=new ArrayList<Map<String,String>>();
            				
            				// With ten or more images the grid shows the first nine plus an empty
            				// map as a tenth "more" tile. For example, 14 images give a showList
            				// of 9+1 and an otherList of 5. The loop reads indices 0–8 of imgList,
            				// so it relies on the server's count matching the number of keys.
            				if(imgnum>=10){
            					for(int i=0;i<9;i++){
            						showList.add(imgList.get(i));
            					}
            					for(int j=9;j<imgList.size();j++){
            						otherList.add(imgList.get(j));
            					}
                				showList.add(new HashMap<String, String>());
                			}else{
                				// Below ten images the grid shares imgList itself and never shows
                				// a "more" tile.
                				showList=imgList;
                				isShowAll=true;
                			}
            				criticAdpter=new CriticAdpter(context,showList);
                            hobbyist.setAdapter(criticAdpter);
                            
                            isFirstLoad=false;
        				}
        				
        				// Each element becomes one inflated row appended to ll_listview, so that
        				// layout's child count equals the number of comments loaded so far;
        				// onBottom relies on this.
        				JSONArray jsonArray=jsonObject.getJSONArray("result");
        				for(int i=0;i<jsonArray.length();i++){
        					JSONObject object=jsonArray.getJSONObject(i);
        					ShopComment comment=new ShopComment();
    						comment.setContent(object.getString("content"));
    						comment.setAddtime(object.getString("addtime"));
    						comment.setLat(object.getString("latitude"));
    						comment.setLng(object.getString("longitude"));
    						comment.setShopname(object.getString("shopname"));
    						comment.setTownname(object.getString("townname"));
    						comment.setMainpic(object.getString("mainpic"));
    						comment.setAddress(object.getString("address"));
    						comment.setShopid(object.getInt("shopid"));
    						comment.setCoverimg(object.getString("coverimg"));
    						comment.setCommentid(object.getString("id"));
    						// The pictures are sorted by imgtype: empty or "2" goes to the food
    						// list and "1" to the environment list. Any other value is dropped, so
    						// a picture with type "3" appears in neither gallery.
    						if(comment.getCoverimg() != null){
    							JSONArray jsonArray2=object.getJSONArray("commentpic");
    							List<PictureInfo> list=new ArrayList<PictureInfo>();
    							List<PictureInfo> list_env=new ArrayList<PictureInfo>();
    							for(int j=0;j<jsonArray2.length();j++){
    								JSONObject ob=jsonArray2.getJSONObject(j);
        							PictureInfo p=new PictureInfo();
        							p.setImagePath(ob.getString("mainpic"));
        							p.setName(ob.getString("title"));
        							p.setIntroduce(ob.getString("description"));
        							String imgtype=ob.getString("imgtype");
        							if(StringUtil.isNullOrEmpty(imgtype)){
        								list.add(p);
        							}else{
        								if(imgtype.equals("2")){
            								list.add(p);
            							}else if(imgtype.equals("1")){
            								list_env.add(p);
            							}
        							}
        						}
    							comment.setImgs(list);
    							comment.setImgs_env(list_env);
    						}
        					// If a JSONException stops the loop, the rows added before it stay,
        					// and the code after the catch still hides the spinner and advances
        					// the page.
        					ll_listview.addView(getView(comment));
        				}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        			
	        		// Reached on success and on a JSON error alike: page moves forward, so the
	        		// next scroll-to-bottom asks for the following page.
	        		ll_loading.setVisibility(View.GONE);
	        		isLoading=false;
	        		page++;
        		}else if(msg.what==EXPORTINFO){
					// Header fields are filled only when the user-info request returned an object;
					// otherwise the failure panel replaces the content, and tapping it reruns
					// init.
					if(userInfo!=null){
						level.setText("LV."+userInfo.getUserlevel());
    					address.setText(userInfo.getLikeareaname());
    					devote.setText("专注菜系："+userInfo.getLikefoodname());
    					introduce.setText(userInfo.getDescr());
    					friName=userInfo.getUserName();
    					name.setText(userInfo.getUserName());
    					// An avatar URL from the launching Intent takes priority; with none, the
    					// bundled placeholder is shown.
    					if(StringUtil.isNullOrEmpty(imageUrl)){
    						image.setImageResource(R.drawable.ic_noavatar);
    					}else{
    						imageFetcher.loadImage(imageUrl, image);
    					}
    					
    					image.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent=new Intent(CriticInfoActivity.this, com.norsarel.user.UserInfo.class);
								intent.putExtra("uid", userId);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
    					
    					if(!StringUtil.isNullOrEmpty(loginUserId)){
    						if(loginUserId.trim().equals(userId)){
        						addfri.setText("本人");
        						addfri.setEnabled(false);
        					}else{
        						isFriend();
        					}
    					}
    					
    					image.setEnabled(true);
    					// Enabled when not logged in, so that a tap can prompt a login, or when
    					// the profile belongs to someone else.
    					addfri.setEnabled(StringUtil.isNullOrEmpty(loginUserId)||!loginUserId.trim().equals(userId));
    					submit.setEnabled(true);
    					
    					// The first comment page is requested only after the header succeeded,
    					// which keeps the dialog from init visible until COMMENTINFO dismisses it.
    					loadData();
					}else{
						// No comment page follows on this path, so the loading dialog has to be
						// dismissed here.
						dialog.dismiss();
						rl_loadsuccess.setVisibility(View.GONE);
						rl_loadfalse.setVisibility(View.VISIBLE);
						user.setVisibility(View.GONE);
						share.setVisibility(View.GONE);
					}
				}else if(msg.what==WRITELETTER){
					String res=(String) msg.obj;
					// The letter and friend replies are compared with the string "true"; any other
					// reply counts as failure, and the text stays in the input so it can be sent
					// again.
					if(res.equals("true")){
						basetoast("发送私信成功");
						content.setText("");
					}else{
						basetoast("发送私信失败");
					}
				}else if(msg.what==ADDFRIEND){
					String res=(String) msg.obj;
					if(res.equals("true")){
						basetoast("发送好友请求成功");
						addfri.setText("待同意");
						addfri.setEnabled(false);
					}else{
						basetoast("发送好友请求失败");
					}
				}else if(msg.what==ISFRIEND){
					// "1" marks the users as friends and "0" as a pending request, and both
					// disable the button. Any other state only resets the label and leaves the
					// enabled flag unchanged.
					String state=(String) msg.obj;
					if(state.equals("1")){
						addfri.setText("好友");
						addfri.setEnabled(false);
					}else if(state.equals("0")){
						addfri.setText("待同意");
						addfri.setEnabled(false);
					}else{
						addfri.setText("加好友");
					}
				}else if(msg.what==DELETE){
					// Only the row saved in currentView is hidden; the list is not reloaded, so
					// the child count and totalCount no longer match the server.
					dialog.dismiss();
					String state=(String) msg.obj;
					if(state.equals("true")){
						basetoast("删除成功");
						currentView.setVisibility(View.GONE);
					}else{
						basetoast("删除失败");
					}
				}
        	}
        };
        // Must run before the border listener is set, because init assigns scrollview.
        init();
        
        scrollview.setOnBorderListener(new CommonScrollView.OnBorderListener(){

			@Override
			public void onTop() {

			}

			@Override
			public void onBottom() {
				// The number of rows already inflated stands in for how many comments are loaded.
				// For example, 12 rows against a count of 20 means another page is needed.
				currentCount=ll_listview.getChildCount();

				// isLoading is set after loadData returns, but the handler runs on this same main
				// thread, so the reply cannot be handled before the flag is set.
				if(!isLoading){
					if(currentCount<totalCount){
						ll_loading.setVisibility(View.VISIBLE);
						// Posted so the scroll to the bottom happens after the spinner becomes
						// visible and has been laid out.
						scrollview.post(new Runnable() {
				            @Override
				            public void run() {
				            	scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				            }
				        });
						loadData();
						isLoading=true;
					}else{
						// The "all loaded" toast is shown once per activity instance, however many
						// times the bottom is reached afterwards.
						if(isFirst){
							Toast.makeText(context, "数据加载完毕", Toast.LENGTH_SHORT).show();
							isFirst=false;
						}
					}
				}
			}
        	
        });
    }
    
    /**
     * Called from onCreate and again from the failure panel's click listener. Each call looks up
     * the views again, sets new listeners, opens a new loading dialog and starts a new user-info
     * request.
     */
    public void init(){
    	context=this;
    	spf=new SharedPreferencesUtils(context,null);
		// An empty or missing stored id means nobody is logged in; several listeners check this
		// before making a request.
		loginUserId=spf.loadStringSharedPreference("userid");
		Intent intent=getIntent();
		userId = intent.getStringExtra("userid");
		imageUrl = intent.getStringExtra("img");
		imgList=new ArrayList<Map<String,String>>();
		
		rl_loadsuccess=(RelativeLayout)findViewById(R.id.rl_loadsuccess);
		rl_loadfalse=(RelativeLayout)findViewById(R.id.rl_loadfalse);
		
		// Retrying swaps back to the content panel and runs the whole of init again.
		rl_loadfalse.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				rl_loadfalse.setVisibility(View.GONE);
				rl_loadsuccess.setVisibility(View.VISIBLE);
				init();
			}
			
		});
		
		scrollview=(CommonScrollView)findViewById(R.id.critic_scrollview);
		ll_listview=(LinearLayout)findViewById(R.id.ll_listview);
		ll_loading=(LinearLayout)findViewById(R.id.ll_loading);
		
		
		TextView title_name=(TextView)findViewById(R.id.title_name);
		

	    empty_tip=(TextView)findViewById(R.id.empty_tip);
		

		title_name.setText(getTitle());
		addfri=(Button)findViewById(R.id.critic_addfri);
		addfri.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a login, noLogin is called instead of sending the request.
				if(StringUtil.isNullOrEmpty(loginUserId)){
					noLogin();
				}else{
					// Built on the main thread and marked final so the worker thread can read it;
					// friName is only set once the header has loaded.
					final Map<String ,String> maps=new HashMap<String ,String>();
					maps.put("uid", loginUserId);
					maps.put("fuid",userId);
					maps.put("fsname",friName);
					
					Thread thread=new Thread(new Runnable() {

						@Override
						public void run() {
							op_exportinfo export=new op_exportinfo();
							String result=export.addFriend(maps);
							Message message=Message.obtain();
							message.what=ADDFRIEND;
							message.obj=result;
							handler.sendMessage(message);
						}
					});
					thread.start();
				}
			}
		});
		hobbyist=(GridView)findViewById(R.id.image_grid);
		
		goback=(ImageButton)findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		
		user=(ImageButton)findViewById(R.id.title_btn_user);
		share=(ImageButton)findViewById(R.id.title_btn_share);
		user.setVisibility(View.VISIBLE);
		share.setVisibility(View.GONE);
		
		goback.setOnClickListener(new TitleBtnClickListener());
		user.setOnClickListener(new TitleBtnClickListener());
		share.setOnClickListener(new TitleBtnClickListener());
		
		name=(TextView)findViewById(R.id.export_name);
		introduce=(TextView)findViewById(R.id.export_introduce);
		address=(TextView)findViewById(R.id.export_address);
		level=(TextView)findViewById(R.id.export_level);
		devote=(TextView)findViewById(R.id.export_devote);
		image=(ScaleImageView)findViewById(R.id.export_image);
		image.setEnabled(false);
		content=(EditText)findViewById(R.id.critic_input);
		submit=(Button)findViewById(R.id.critic_submit);
		submit.setOnClickListener(new WriteLetterListener());
		
		// 120 is the same size the grid adapter uses when decoding a cached file, so a grid image
		// looks the same from either source.
		imageFetcher = new ImageFetcher(context, 120);
	    imageFetcher.setLoadingImage(R.drawable.empty_photo);
	    imageFetcher.setExitTasksEarly(false);
		
		hobbyist.setOnItemClickListener(new MyItemClickListener());
		
	    // The dialog acts as a gate: the worker below asks for user info only while it is showing.
	    dialog=ShowDialog.showDialog(context, "数据加载中...");
	    Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				// If the dialog is no longer showing, no request is made and no message is sent,
				// and the header stays empty.
				if (dialog.isShowing()) {
				    op_exportinfo op=new op_exportinfo();
					userInfo=op.getUserInfo(userId);
					Message message=Message.obtain();
					message.what=EXPORTINFO;
					handler.sendMessage(message);
				}
			}
		});
	    thread.start();
    }
    
    /**
     * 获取view
     * @param comment
     * @return
     */
    @SuppressWarnings("deprecation")
	public View getView(final ShopComment comment){
    	// Inflated with no parent, and all listeners below capture this comment, so each row keeps
    	// its own shop id, pictures and comment id.
    	final View view=LayoutInflater.from(context).inflate(R.layout.critic_item, null);
    	LinearLayout map_enter=(LinearLayout)view.findViewById(R.id.map_enter);
    	TextView shopname=(TextView)view.findViewById(R.id.shopname);
    	TextView townname=(TextView)view.findViewById(R.id.townname);
    	TextView content=(TextView)view.findViewById(R.id.content);
    	TextView addtime=(TextView)view.findViewById(R.id.addtime);
    	TextView delete=(TextView)view.findViewById(R.id.delete);
    	
    	ScaleImageView picture_food=(ScaleImageView)view.findViewById(R.id.picture_food);
    	ScaleImageView picture_env=(ScaleImageView)view.findViewById(R.id.picture_env);
    	
    	RelativeLayout rl_picture_food=(RelativeLayout)view.findViewById(R.id.rl_picture_food);
    	RelativeLayout rl_picture_env=(RelativeLayout)view.findViewById(R.id.rl_picture_env);
    	
    	TextView picture_food_num=(TextView)view.findViewById(R.id.picture_food_num);
    	TextView picture_env_num=(TextView)view.findViewById(R.id.picture_env_num);
    	
    	shopname.setText(comment.getShopname());
    	shopname.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(CriticInfoActivity.this,shopinfo.class);
				intent.putExtra("sid", comment.getShopid()+"");
				startActivity(intent);
	        	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
    	townname.setText(comment.getTownname());
    	content.setText(comment.getContent());
    	addtime.setText(comment.getAddtime());
    	
    	// String.valueOf turns a null login id into "null", so this comparison cannot throw;
    	// delete is offered only when viewing one's own profile.
    	if(String.valueOf(loginUserId).equals(userId)){
    		delete.setVisibility(View.VISIBLE);
    		delete.setOnClickListener(new OnClickListener(){
    			
		    	@Override
				public void onClick(View v) {
					// Recorded before the dialog opens, so the DELETE handler knows which row to
					// hide.
					currentView=view;
					vdialog=new VersionDialog(context, R.style.commondialog,
				             "评论删除","是否删除此评论？",
				             new VersionDialog.CommonDialogListener() {					
								@Override
								public void onClick(View view) {
									if(view.getId()==R.id.dialog_ok){
										vdialog.dismiss();
										dialog=ShowDialog.showDialog(context, "处理中，请稍候...");
										if(dialog.isShowing()){
											Thread thread=new Thread(new Runnable()  {
		
												@Override
												public void run() {
													// The profile owner's id is parsed as an int, so it
													// must be numeric; this branch is reached only when
													// it equals the logged-in id.
													String result=op_comment.comment_delete(Integer.parseInt(userId),comment.getCommentid());
													Message message=Message.obtain();
													message.what=DELETE;
													message.obj=result;
													handler.sendMessage(message);
												}
												
											});
											thread.start();
										}
									}else{
										vdialog.dismiss();
									}
								}
						},"确定","取消");
						vdialog.show();
					}
    		});
    	}
    	
    	// Each gallery tile appears only if its list has pictures; it shows the first picture and
    	// the count, and opens the whole list in the pager when tapped.
    	if(comment.getImgs_env().size()>0){
    		rl_picture_env.setVisibility(View.VISIBLE);
    		imageFetcher.loadImage(comment.getImgs_env().get(0).getImagePath(), picture_env);
    		picture_env_num.setText("环境("+comment.getImgs_env().size()+"张)");
    		
    		rl_picture_env.setOnClickListener(new OnClickListener() {
    			
				@Override
				public void onClick(View v) {
					goShow(comment.getImgs_env(),comment.getShopname(),"env");
				}
			});
    	}
    	
    	if(comment.getImgs().size()>0){
    		rl_picture_food.setVisibility(View.VISIBLE);
    		imageFetcher.loadImage(comment.getImgs().get(0).getImagePath(), picture_food);
    		picture_food_num.setText("美食("+comment.getImgs().size()+"张)");
    		
    		rl_picture_food.setOnClickListener(new OnClickListener() {
    			
				@Override
				public void onClick(View v) {
					goShow(comment.getImgs(),comment.getShopname(),"taste");
				}
			});
    	}
    	
    	
    	map_enter.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// A map is opened only when both coordinates are present; otherwise a toast says
				// the shop gave no map location.
				if(comment.getLat()!=null&&comment.getLng()!=null){
					ShopInfo shopinfo=new ShopInfo();
					shopinfo.setShopname(comment.getShopname());
					shopinfo.setAddress(comment.getAddress());
					shopinfo.setLatitude(comment.getLat());
					shopinfo.setLongitude(comment.getLng());
					shopinfo.setMainpic(comment.getMainpic());
					shopinfo.setShopid(comment.getShopid());
					Intent intent=new Intent(context,shopinfo_map.class);
					intent.putExtra("shopInfo", shopinfo);
					intent.putExtra("isFinish", "false");
					context.startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}else{
					basetoast("该商家未提供地图坐标");
				}
			}
    	});
    	return view;
    }
    
    /**
     * The cast to Serializable works because the lists come from the parser as ArrayLists; the
     * type string, "env" or "taste", tells the pager which gallery it shows.
     */
    @SuppressWarnings("unchecked")
	private void goShow(List<PictureInfo> imgs,String shopname,String type){
    	Intent intent=new Intent(context,ImagePagerActivity.class);
    	intent.putExtra("list", (Serializable)imgs);
    	intent.putExtra("shopname", shopname);
    	intent.putExtra("type", type);
    	context.startActivity(intent);
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Sends the current page and page size for this user. On success the handler parses the page
     * and advances page. On failure the UI is reset on the main thread while page stays the same,
     * so the next scroll to the bottom retries the same page.
     */
    public void loadData(){
    	Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String ,String> maps=new HashMap<String ,String>();
				maps.put("userid",userId);
				maps.put("count", showItem+"");
				maps.put("page", page+"");
				maps.put("dptype", "1");
				try {
					// The request blocks this worker thread; the last argument is passed to
					// httpclient as given.
					result=httpclient.requestByPost("http://203.0.113.1/api/comment/comment_user_get.php", maps,8);
					Message message=Message.obtain();
					message.obj=result;
					message.what=COMMENTINFO;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					// Posted to the handler because views can only be changed on the main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(dialog.isShowing()){
								dialog.dismiss();
							}
							ll_loading.setVisibility(View.GONE);
							isLoading=false;
						}
					});
				}
			}
		});
    	thread.start();
    }
    
    /**
     * Checks run in order: empty text, then not logged in, then writing to oneself. Only when all
     * pass is a letter sent on a worker thread.
     */
    class WriteLetterListener implements OnClickListener{

    	@Override
		public void onClick(View v) {
    		closeKeyboard(content);
    		final String con=content.getText().toString();
    		if(StringUtil.isNullOrEmpty(con)){
    			basetoast("私信内容不能为空");
    		}else if(StringUtil.isNullOrEmpty(loginUserId)){
				noLogin();
			}else if(String.valueOf(loginUserId).equals(userId)){
				basetoast("亲，不能给自己发私信哦");
			}else{
    			Thread thread=new Thread(new Runnable() {
					
					@Override
					public void run() {

						Letter letter=new Letter();

						letter.setDescr(con);
						// Texts longer than 15 characters are cut to their first 15 with "..."
						// added as the title. For example, a 20-character text gives a title of 15
						// characters plus "...", while a 15-character text is used whole.
						letter.setTitle(con.length()>15?con.substring(0, 15)+"...":con);
						letter.setFromuid(loginUserId);
						letter.setTouid(userId);
						
						String r=op_letter.writeLetter(letter);
						Message message=Message.obtain();
						message.what=WRITELETTER;
						message.obj=r;
						handler.sendMessage(message);
					}
				});
    			thread.start();
    		}
		}
    	
    }
    
    /**
     * Maps a grid position to its shop. The map key is the shop id, and an empty key opens
     * nothing.
     */
    public void jumpToDetail(int pos){
		Intent intent=new Intent(context,shopinfo.class);
    	// Each map has one entry here; the empty "more" map never reaches this line, because the
    	// item click listener expands the grid instead.
    	String key = showList.get(pos).keySet().iterator().next();
		if(key!=null&&!key.equals("")){
			intent.putExtra("sid", key);
			context.startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
    

    /**
     * Draws showList in the image grid. While isShowAll is false, the last position is the "more"
     * tile, not an image.
     */
    public class CriticAdpter extends BaseAdapter{
    	
    	private Context context;
    	private List<Map<String,String>> list;
    	
    	public CriticAdpter(Context context,List<Map<String,String>> list){
    		this.context=context;
    		this.list=list;
    	}

    	@Override
    	public int getCount() {
    		return list.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return list.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// A new view is inflated for every position and convertView is not reused.
    		View view=LayoutInflater.from(context).inflate(R.layout.hobbyist_item, null);
    		ScaleImageView imageView=(ScaleImageView)view.findViewById(R.id.hobbyist_image);
    		// The last position shows the "more" graphic instead of a URL, matching the empty map
    		// appended in the handler.
    		if(position==list.size()-1&&!isShowAll){
    			imageView.setImageResource(R.drawable.critic_more_03);
    		}else{
    			Map<String, String> map=list.get(position);
    	    	String value=map.values().iterator().next();
    	    	try {
					// First tries to decode the URL's file from the disk cache at 120x120. If it
					// is missing or any step throws, the image fetcher loads it instead.
					File cacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
					DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
					File cacheFile = new File(cache.createFilePath(value));
	    			Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(), 120, 120);
					if (bm != null) {
						imageView.setImageBitmap(bm);
					}else{
						imageFetcher.loadImage(value,imageView);
					}
				} catch (Exception e) {
					imageFetcher.loadImage(value,imageView);
				}
    		}
    		
    		return view;
    	}
    	
    }
    
    /**
     * Tapping the "more" tile replaces it with the hidden images and refreshes the grid; any other
     * tap opens that shop.
     */
    class MyItemClickListener implements AdapterView.OnItemClickListener{
    	@Override  
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    		// For example, with 14 images, tapping position 9 removes the placeholder, appends the
    		// 5 hidden maps, leaves 14 items and sets isShowAll.
    		if(!isShowAll){
    			if(position==showList.size()-1){
            		showList.remove(position);
            		showList.addAll(otherList);
            		criticAdpter.notifyDataSetChanged();
            		isShowAll=true;
            	}else{
            		jumpToDetail(position);
            	}
    		}else{
    			jumpToDetail(position);
    		}
        }
    }
    
    /**
     * Reads the friendship state for the logged-in user and the viewed user, and delivers it as
     * ISFRIEND. Both ids are parsed as ints, so they must be numeric.
     */
    public void isFriend(){
    	Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				export=new op_exportinfo();
				// export is a field, so each call replaces the previous instance.
				final String result=export.isFriend(Integer.parseInt(loginUserId), Integer.parseInt(userId));
				Message msg=Message.obtain();
				msg.obj=result;
				msg.what=ISFRIEND;
				handler.sendMessage(msg);
			}
		});
    	thread.start();
    }
    
    /**
     * Back closes the page with the slide-right animation, and the key event is still passed to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
         	finish();
         	overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
         }
    	return super.onKeyDown(keyCode, event);
	}
    
    /**
     * One listener serves all three title buttons and tells them apart by view id. The share
     * button is hidden in init, but it still has a handler that sends a plain-text share through
     * the system chooser.
     */
    class TitleBtnClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.goback:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.title_btn_user:
				if(StringUtil.isNullOrEmpty(loginUserId)){
					noLogin();
				}else{
					Intent intent=new Intent(CriticInfoActivity.this,UserCenterActivity.class);
	            	startActivity(intent);
	            	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				break;
				
			case R.id.title_btn_share:
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain"); //纯文本
				i.putExtra(Intent.EXTRA_SUBJECT, "分享");
				i.putExtra(Intent.EXTRA_TEXT, "我想分享一个资深的食评家给您...来自莞吃莞喝");
				startActivity(Intent.createChooser(i, "分享"));
				break;
			default:
				Toast.makeText(context, "不存在的操作", Toast.LENGTH_SHORT).show();
				break;
			}
		}
    	
    }
    
    /**
     * Reads the login id again, so a login made on another screen, such as the one noLogin leads
     * to, is seen here. It then refreshes the friendship state only for another user's profile;
     * the button's enabled state is not recomputed.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		loginUserId=spf.loadStringSharedPreference("userid");
		if(!StringUtil.isNullOrEmpty(loginUserId)&&!loginUserId.trim().equals(userId)){
			isFriend();
		}
	}
}
