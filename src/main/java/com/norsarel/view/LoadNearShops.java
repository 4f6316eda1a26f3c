/*
 * Looks up shops near the device's last known position and hands them to a callback. getNearShops
 * builds a main-thread handler, resets the shop list and reads the location. It then posts lat,
 * lng and a radius of 0.5 from a worker thread, and the reply text returns as a what 1 message.
 * The handler parses it into ShopInfo objects plus an array of shop names in the same order.
 */
package com.norsarel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.LocationManagerProxy;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadNearShops {
	private LocationManagerProxy lmp;
	//定位信息
	private Location location ;
	private Handler handler;
	private Context context;
	private ArrayList<ShopInfo> shops;
	/**
	 * Shop names in the same order as shops, rebuilt only when count is above zero.
	 */
	private String []list;
	public LoadNearShops(Context context){
		this.context  = context;
	}
	@SuppressLint("HandlerLeak")
	public void getNearShops(final ICallBack callBack){
		handler =  new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				String result;
				try {
					//附近商家数据返回
					if (what == 1) {	
						result = (String)msg.obj;
						JSONObject jsonObject = new JSONObject(result);
						int count = Integer.parseInt(jsonObject.getString("count")) ;
						if(count>0) {
							JSONArray jsonArray  = jsonObject.getJSONArray("result");
							list = new String[jsonArray.length()];
							for (int i=0; i<jsonArray.length();i++){
								JSONObject jo = jsonArray.getJSONObject(i);
								ShopInfo shopinfo = new ShopInfo();
								shopinfo.setShopid(jo.getInt("shopid"));
								shopinfo.setShopname(jo.getString("shopname"));
								shopinfo.setLatitude(jo.getString("latitude"));
								shopinfo.setLongitude(jo.getString("longitude"));
								shops.add(shopinfo);
								list[i] = jo.getString("shopname");
							}
						}
						// A count of zero or less passes null instead of the empty shop list.
						callBack.getValue(count > 0 ? shops : null, list);
					}
				}catch (JSONException e) {
					// A failed request sends an empty string, which fails JSON parsing here, so
					// the callback then receives two nulls.
					e.printStackTrace();
					callBack.getValue(null, null);
				}
			}
		};	
		// Reset before the request starts so each call collects only its own results.
		shops = new ArrayList<ShopInfo>();
		getLatlng();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> maps = new HashMap<String, String>();
				try {
					maps.put("lat", location.getLatitude()+"");
					maps.put("lng", location.getLongitude()+"");
					maps.put("dis", "0.5");
					String result = httpclient.requestByPost("http://203.0.113.10/api/shop/shop_bynear.php", maps, 8); 
					Message message = Message.obtain();
					message.what =1;
					message.obj = result;
					handler.sendMessage(message);
				}catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(1, "")); // no position: an empty reply
				}
			}
		});
		thread.start();
		
	}
	private void getLatlng() {
		lmp = LocationManagerProxy.getInstance(context);
		lmp.setGpsEnable(true);
		// Can be null when no position is cached; location.getLatitude then throws in the worker,
		// and the empty-reply path runs.
		location = lmp.getLastKnownLocation("lbs");
	}
}
