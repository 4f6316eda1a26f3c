/*
 * Shows a shop's signature dishes, one per outer page. The shop id from the launching intent is
 * posted on a worker thread, and the reply reaches the main-thread handler. The handler parses it
 * into speList and only then attaches the page adapter. Each outer page builds its own name,
 * description, dot row and inner image pager fed by DishAdapter. The previous and next bars move
 * the outer pager through onClick, which keeps currentItem, the counter text and the
 * neighbour-dish labels in step.
 */
package com.norsarel.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.adapter.DishAdapter;
import com.norsarel.models.Specialty;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;
import com.norsarel.widget.HackyViewPager;
import com.norsarel.widget.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSpecialty extends BaseActivity implements OnClickListener{
	private MyViewPager viewpager;
	private Intent intent;
	private String shopId;
	private ProgressDialog pdialog;
	private List<Specialty> speList;
	/**
	 * Index of the dish shown in the outer pager; it starts at 0 to match the first page and is
	 * changed only in onClick.
	 */
	private int currentItem = 0;
	//当前第几样招牌菜
	private TextView dish_num,pre_dish_name,next_dish_name,title;
	private LinearLayout ll_gopre,ll_gonext;
	private ImageButton goback;
	//招牌菜总数
	private String dishNum;
	//屏幕的宽度
	private int screenWidth = 0;
	//图片
	private RelativeLayout rl_pic;
	/**
	 * Like rl_pic, reassigned by every instantiateItem call, so it refers to the inner pager of
	 * the most recently built outer page, not necessarily the visible one.
	 */
	private HackyViewPager pager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shopinfo_specialty);
		intent = getIntent();
		// Sent as the only POST parameter; a missing extra gives null here.
		shopId = intent.getStringExtra("shopid");
		
		init();
	}
	//初始化控件
	private void init(){
		speList = new ArrayList<Specialty>();
		// Width in pixels, used later to give each picture area a 16:9 height.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		System.out.println("screenWidth--->"+screenWidth);
		viewpager = (MyViewPager)findViewById(R.id.viewpager);
		ll_gopre = (LinearLayout)findViewById(R.id.ll_gopre);
		ll_gonext = (LinearLayout)findViewById(R.id.ll_gonext);
		dish_num = (TextView)findViewById(R.id.shop_num);
		pre_dish_name = (TextView)findViewById(R.id.pre_dish_name);
		next_dish_name = (TextView)findViewById(R.id.next_dish_name);
		
		title = (TextView)findViewById(R.id.title_name);
		goback = (ImageButton)findViewById(R.id.goback);
		title.setVisibility(View.VISIBLE);
		title.setText("招牌菜");
		// Dish changes in this class come only from onClick, which keeps currentItem and the
		// labels matched to the page shown.
		viewpager.setScrollable(false);
		
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// Returns at once; speList is still empty here, and the adapter is attached later by the
		// handler.
		loadData();
		ll_gopre.setOnClickListener(this);
		ll_gonext.setOnClickListener(this);
		viewpager.setCurrentItem(0);
	}
	//加载数据
	private void loadData() {
		// Only the handler's what-1 branch dismisses this; if the request throws, no message is
		// sent.
		pdialog = ShowDialog.showDialog(ShopSpecialty.this, "数据加载中...");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				Map<String, String> maps = new HashMap<String, String>();
				maps.put("shopid", shopId);
				try {

					// The raw reply string is forwarded unchanged; the handler treats "-8" and
					// "-9" as failures.
					String result = httpclient.requestByPost("http://203.0.113.10/api/shop/shop_sign.php", maps, 8);

					Message message = Message.obtain();
					message.what = 1;
					message.obj = result;
					// The handler was created on the main thread, so all parsing and view updates
					// below run there.
					handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if(pdialog.isShowing()){
					pdialog.dismiss();
				}
				String result = (String)msg.obj;
				
				if("-8".equals(result)||"-9".equals(result)){
					basetoast("数据获取失败");
				}else{
					try {
						// Expected shape: an object with count and a result array whose items
						// carry title, descr and imgarr.
						JSONObject jsonObject = new JSONObject(result);
						dishNum = jsonObject.getString("count");
						JSONArray jsonArray = jsonObject.getJSONArray("result");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							Specialty specialty = new Specialty();
							String name,descr;
							
							// Empty values fall back to placeholder text, but a missing key makes
							// getString throw JSONException.
							if(StringUtil.isNullOrEmpty(object.getString("title"))){
								name = "暂无名称";
							}else {
								name = object.getString("title");
							}
							if(StringUtil.isNullOrEmpty(object.getString("descr"))){
								descr = "暂无描述";
							}else {
								descr = object.getString("descr");
							}
							specialty.setDishName(name);
							specialty.setDishDesc(descr);
							ArrayList<String> imgs = new ArrayList<String>();
							// imgarr arrives as a string, so it is parsed a second time to reach
							// its imgs array of objects with imgsrc.
							JSONObject ob = new JSONObject(object.getString("imgarr"));
							JSONArray array = ob.getJSONArray("imgs");
							for (int j = 0; j < array.length(); j++) {
								JSONObject o = array.getJSONObject(j);
								imgs.add(o.getString("imgsrc"));
							}
							specialty.setDishImgs(imgs);
							speList.add(specialty);
						}
						
					} catch (JSONException e) {
						// Parsing stops at the first bad entry; dishes already added stay in
						// speList and the display code below still runs with them.
						e.printStackTrace();
						basetoast("数据获取失败");
					}
					//招牌菜至少有2款时显示下一款按钮和下一款的名称
					if(speList!=null){
						// At dish 0 the previous bar is hidden, and the next bar stays only if a
						// second dish exists.
						ll_gonext.setVisibility(View.VISIBLE);
						ll_gopre.setVisibility(View.GONE);
						if(speList.size()>1){
							String nextDish = speList.get(1).getDishName();
							// Names longer than 7 characters are cut; e.g. a 10-character name
							// keeps its first 7 characters followed by ".".
							if(nextDish.length() > 7){
								nextDish = nextDish.substring(0, 7)+".";
							}
							next_dish_name.setText(nextDish);
						}else{
							ll_gonext.setVisibility(View.GONE);
						}
						// The counter starts from the list size; e.g. 3 parsed dishes give "1/3".
						dish_num.setText("1/"+speList.size());
						// Set only after speList is filled, so getCount reflects the parsed list.
						viewpager.setAdapter(new MyPagerAdapter());
					}
				}
			}else if(msg.what == 2){
				// Moves the inner image pager of the most recently built page to arg1.
				pager.setCurrentItem(msg.arg1);
			}
		}
	};
	//适配器
	class MyPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return speList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Inflates a fresh view for every position and returns that view as the page key, which
		 * isViewFromObject and destroyItem compare against.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(ShopSpecialty.this).inflate(R.layout.shopinfo_specialty_item, null);
			final TextView name,desc;
			final LinearLayout ll_circle;
			rl_pic = (RelativeLayout)view.findViewById(R.id.rl_pic);
			name = (TextView)view.findViewById(R.id.dish_name);
			desc = (TextView)view.findViewById(R.id.dish_desc);
			pager = (HackyViewPager) view.findViewById(R.id.viewpager);
			ll_circle = (LinearLayout)view.findViewById(R.id.ll_circle);
			LinearLayout.LayoutParams layout = (android.widget.LinearLayout.LayoutParams) rl_pic.getLayoutParams();
			// Integer arithmetic; e.g. a 1080-pixel-wide screen gives 1080*9/16 = 607 pixels high.
			layout.height = screenWidth * 9 /16;
			rl_pic.setLayoutParams(layout);
			name.setText(speList.get(position).getDishName());
			desc.setText(speList.get(position).getDishDesc());
			final ArrayList<String> list = speList.get(position).getDishImgs(); 
			if(list!=null){
				// One dot per image, with the first selected to match the inner pager's start; a
				// null list gives no dots.
				for (int i = 0; i < list.size(); i++) {
					ImageView imageView = new ImageView(ShopSpecialty.this);
					imageView.setPadding(10, 0, 10, 0);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					if (i == 0) {// 默认选中第一张图片
						imageView.setBackgroundResource(R.drawable.circle_selected_03);
					} else {
						imageView.setBackgroundResource(R.drawable.circle_noselect_03);
					}
					ll_circle.addView(imageView);
				}
			}
			
			pager.setAdapter(new DishAdapter(ShopSpecialty.this,list));
			pager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// The whole dot row is rebuilt on each selection; position here is the inner
					// image index, not the dish index.
					ll_circle.removeAllViews();
					if(list!=null){
						for (int j = 0; j < list.size(); j++) {
							ImageView imageView = new ImageView(ShopSpecialty.this);
							imageView.setPadding(10, 0, 10, 0);
							imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT));
							if (position == j) {// 改变选中的图片
								imageView.setBackgroundResource(R.drawable.circle_selected_03);
							} else {
								imageView.setBackgroundResource(R.drawable.circle_noselect_03);
							}
							ll_circle.addView(imageView);
						}
					}
					
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
			((ViewPager) container).addView(view, 0);
			return view;
		}
	}
	@Override
	public void onClick(View v) {
		// Going back always makes the next bar visible, and speList.get(currentItem+1) exists
		// because the click came from that index. The previous bar hides at 0 and otherwise shows
		// dish currentItem-1.
		if(v.getId() == R.id.ll_gopre){
			ll_gonext.setVisibility(View.VISIBLE);
			currentItem--;
			if(currentItem == 0){
				ll_gopre.setVisibility(View.GONE);
			}else{
				String preDish = speList.get(currentItem-1).getDishName();
				if(preDish.length() > 7){
					preDish = preDish.substring(0, 7)+".";
				}
				pre_dish_name.setText(preDish);
			}
			dish_num.setText((currentItem+1)+"/"+ dishNum);
			String nextDish = speList.get(currentItem+1).getDishName();
			if(nextDish.length() > 7){
				nextDish = nextDish.substring(0, 7)+".";
			}
			next_dish_name.setText(nextDish);
			viewpager.setCurrentItem(currentItem);
		}else if(v.getId() == R.id.ll_gonext){
			ll_gopre.setVisibility(View.VISIBLE);
			// Going forward, e.g. with 3 dishes at index 0: currentItem becomes 1, and since 1+1
			// != 3 the next bar shows dish 2. Another click makes it 2, and 2+1 == 3 hides the
			// next bar. currentItem-1 is at least 0 here.
			currentItem++;
			if(currentItem+1 == speList.size()){
				ll_gonext.setVisibility(View.GONE);
			}else{
				String nextDish = speList.get(currentItem+1).getDishName();
				if(nextDish.length() > 7){
					nextDish = nextDish.substring(0, 7)+".";
				}
				next_dish_name.setText(nextDish);
			}
			viewpager.setCurrentItem(currentItem);
			dish_num.setText((currentItem+1)+"/"+ dishNum);
			String preDish = speList.get(currentItem-1).getDishName();
			if(preDish.length() > 7){
				preDish = preDish.substring(0, 7)+".";
			}
			pre_dish_name.setText(preDish);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
