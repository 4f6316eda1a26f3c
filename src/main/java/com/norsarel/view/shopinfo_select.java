/*
 * Lets the user pick a nearby shop to review. The screen reads the last known network location
 * once, posts the coordinates to a nearby-shop endpoint on a worker thread, and a main-thread
 * handler parses the JSON reply into the shops list and a parallel array of names shown in the
 * ListView. Tapping a row opens a confirmation dialog; on OK, the chosen shop's id and coordinates
 * go to shopinfo_zjdp with action "SHOP_SELECT" and this screen finishes. getLatlng must run
 * before getNearShops, since the request is sent only when a location was found.
 */
package com.norsarel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.httpclient;
import com.norsarel.widget.VersionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shopinfo_select extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView shop_list;
	private Context context;
	private ImageButton goback;
	private TextView title;
	private RelativeLayout rl_loading;
	private LocationManagerProxy lmp;
	private VersionDialog vd;
	
	private Location location;
	
	private List<ShopInfo> shops;
	private String[] list;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopinfo_select);
		init();
		
	}
	//初始化
	private void init() {
		context =this;
		rl_loading = (RelativeLayout) findViewById(R.id.loadingdiv);
		shop_list = (ListView) findViewById(R.id.list);//列表
		shop_list.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_name);//标题
		title.setVisibility(View.VISIBLE);
		title.setText("附近商家");
		goback = (ImageButton)findViewById(R.id.goback);//返回按键
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();

				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		// Created before the request so the handler can append to it; index i in shops matches row
		// i in list because both are filled in the same loop.
		shops = new ArrayList<ShopInfo>();
		getLatlng();
		getNearShops();
	}
	
	//处理从服务器获取的附近商家
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Only message code 1 is handled; the loading panel is hidden whatever the reply
			// contains.
			if(msg.what==1){
				rl_loading.setVisibility(View.GONE);
				String result = (String)msg.obj;
				// The replies "-8" and "-9" are treated as failure before any JSON parsing.
				if(result.equals("-8")||result.equals("-9")){
					shopinfo_select.this.basetoast("获取数据失败");
				}else{
					try {
						JSONObject jsonObject = new JSONObject(result);
						// count is read as a string and parsed; a count below 1 shows the
						// empty-nearby toast and leaves the list without an adapter.
						int count = Integer.parseInt(jsonObject.getString("count"));
						if(count >=1){
							JSONObject jo;
							JSONArray jsonArray = jsonObject.getJSONArray("result");
							ShopInfo shopinfo;
							// The name array is sized to the result array, so a three-shop reply
							// gives list indices 0 to 2, matching the positions passed to
							// onItemClick.
							list = new String[jsonArray.length()];
							for(int i = 0;i<jsonArray.length();i++){
								jo = jsonArray.getJSONObject(i);
								shopinfo = new ShopInfo();
								shopinfo.setShopid(jo.getInt("shopid"));
								shopinfo.setShopname(jo.getString("shopname"));
								shopinfo.setLatitude(jo.getString("latitude"));
								shopinfo.setLongitude(jo.getString("longitude"));
								shops.add(shopinfo);
								list[i] = jo.getString("shopname");
							}

							// Each row uses the select_item layout with the name placed in its
							// shopname view; the click listener is attached only once data exists.
							shop_list.setAdapter(new ArrayAdapter<String>(context, R.layout.select_item,R.id.shopname,list));
							shop_list.setOnItemClickListener(shopinfo_select.this);
						}else{
							shopinfo_select.this.basetoast("附近商家为空");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						shopinfo_select.this.basetoast("获取数据失败");
					}
				}
			}
		}
	};
	//从服务器获取附近的商家
	private void getNearShops() {
		// Without a cached fix nothing is requested; the loading panel is hidden and the failure
		// toast shown.
		if(location == null){
			rl_loading.setVisibility(View.GONE);
			basetoast("获取数据失败");
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {			
				Map<String,String> maps = new HashMap<String,String>();
				maps.put("lat",location.getLatitude()+"");
				maps.put("lng",location.getLongitude()+"");
				// If the request throws, only the stack trace is printed and no message is posted,
				// so the handler does not run for this load.
				try {
					String result = httpclient.requestByPost("http://203.0.113.10/api/shop/shop_bynear.php", maps,8);
					Message message = Message.obtain();
					message.what = 1;
					message.obj = result;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	// 获取经纬度
	private void getLatlng() {
		lmp = LocationManagerProxy.getInstance(context);
		lmp.setGpsEnable(true);
		// Reads a cached network fix without waiting for a new one; the result may be null, which
		// getNearShops checks.
		location = lmp.getLastKnownLocation("lbs");
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			long id) {
		// The dialog listener captures position and looks it up in shops when OK is pressed.
		vd = new VersionDialog(context, R.style.commondialog, "确定商家", "是否选择评论此商家？",
				new VersionDialog.CommonDialogListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.dialog_ok:
							vd.dismiss();
							// The new ShopInfo carries only the id and coordinates, not the shop
							// name.
							ShopInfo shopInfo = new ShopInfo();
							shopInfo.setShopid(shops.get(position).getShopid());
							shopInfo.setLatitude(shops.get(position).getLatitude());
							shopInfo.setLongitude(shops.get(position).getLongitude());
							Intent intent = new Intent();
							intent.setAction("SHOP_SELECT");
							intent.putExtra("shopinfo",shopInfo);
							intent.setClass(context,shopinfo_zjdp.class);
							startActivity(intent);
							// finish() removes this screen from the back stack, so backing out of
							// the review screen does not return here.
							finish();
							overridePendingTransition(R.anim.push_right_in,
									R.anim.push_right_out);
							break;
						case R.id.dialog_cancel:
							vd.dismiss();
							break;
						}
					}
				});
		vd.show();
		
	}
}
