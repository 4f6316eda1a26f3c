/*
 * Wraps the coupon and shop endpoints: each method builds a request, sends it through httpclient
 * by GET or POST, and turns the JSON reply into a model object, a state string or an array. Only
 * getPrefentialShops is an instance method and uses the two fields; the rest are static. Every
 * POST method checks for a "-8" or "-9" body before parsing. Every method catches all exceptions
 * and returns a fallback value instead of throwing.
 */
package com.norsarel.api;

import com.norsarel.models.Coupon;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class op_prefferential {

	/**
	 * Raw body of the latest shop lookup, kept after the call returns.
	 */
	private String result;
	/**
	 * A new list is assigned at the start of each getPrefentialShops call, so a list already
	 * handed to a caller is not changed by later calls.
	 */
	private List<ShopInfo> list;
	/**
	 * 通过优惠劵类型获取优惠店铺
	 * @param cpId
	 * @return
	 */
	public List<ShopInfo> getPrefentialShops(String cpId){
		
		list=new ArrayList<ShopInfo>();
		// cpId is appended to the query as given, with no encoding.
		String apiURL="http://203.0.113.10/api/shop/shop_yh_all.php?cpid="+cpId;
		
		try {
			
			result=httpclient.requestByGet(apiURL, 8);
			JSONObject jso=new JSONObject(result);
			JSONArray jas=jso.getJSONArray("result");
			
			// A missing key or wrong type throws and stops the loop, but shops parsed before it
			// stay in the returned list.
			for(int i=0;i<jas.length();i++){
				
				JSONObject item=jas.getJSONObject(i);
				ShopInfo shopInfo= new ShopInfo();
				shopInfo.setAddress(item.getString("address"));
				shopInfo.setShopname(item.getString("shopname"));
				shopInfo.setLatitude(item.getString("latitude"));
				shopInfo.setLongitude(item.getString("longitude"));
				shopInfo.setShopid(item.getInt("shopid"));
				shopInfo.setMainpic(item.getString("mainpic"));
				shopInfo.setTownname(item.getString("townname"));
				shopInfo.setYhstr(item.getString("yhstr"));
				list.add(shopInfo);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		return list;
		
	}
	
	/**
	 * 发送一个优惠
	 * @param apiURL
	 * @param maps
	 * @return String
	 */
	public static String getPrefential(String apiURL,Map<String, String> maps){
		// There are three outcomes: the raw "-8" or "-9" body, the server's "state" value, or an
		// empty string if the request or parsing throws.
		String result="";
		try{
		String res = httpclient.requestByPost(apiURL, maps,8);		
		System.out.println("res--->"+res);
				if(res.equals("-8") || res.equals("-9")){
					result=res;
				}else{

					JSONObject jso=new JSONObject(res);
					result = jso.getString("state");					
				}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取优惠券详情
	 * @param cpid
	 * @param userid
	 * @param shopid
	 */
	public static Coupon getYHDetail(String cpid,String userid, String shopid){
		// The coupon is always returned, even on failure, and fields not yet set when an exception
		// occurs keep the Coupon defaults.
		Coupon coupon = new Coupon();
		String strURL="http://203.0.113.10/api/coupon/coupon_get.php?cpid="+cpid+"&userid="+userid+"&shopid="+shopid;
		System.out.println(strURL);
		try {
			String res = httpclient.requestByGet(strURL, 8);
			JSONObject jso = new JSONObject(res);
			// These fields are required because getString and getInt throw when a key is absent.
			// If "limitnum" were missing, only addtime, content and enddate would be filled.
			coupon.setAddtime(jso.getString("addtime"));
			coupon.setContent(jso.getString("contents"));
			coupon.setEnddate(jso.getString("enddate"));
			coupon.setLimitnum(jso.getInt("limitnum"));
			coupon.setShopid(jso.getString("shopid"));
			coupon.setStartdate(jso.getString("startdate"));
			coupon.setStock(jso.getInt("stock"));
			coupon.setTitle(jso.getString("title"));
			coupon.setYhimg(jso.getString("yhimage"));
			coupon.setViewnum(jso.getInt("viewnum"));
			coupon.setShopqty(jso.getInt("shopqty"));
			// Optional fields use isNull so that an absent or JSON null value becomes a default:
			// -1 for ishave and islike, "0" for buy_sstui and buy_gqtui, and an empty string
			// otherwise.
			coupon.setIshava((jso.isNull("ishave")?-1:jso.getInt("ishave")));
			coupon.setOwnerid(jso.isNull("ownerid")?"":jso.getString("ownerid"));
			coupon.setIslike(jso.isNull("islike")?-1:jso.getInt("islike"));
			coupon.setShopdata(jso.isNull("shopdata")?"":jso.getString("shopdata"));
			coupon.setYzcode(jso.isNull("yzcode")?"":jso.getString("yzcode"));
			coupon.setCoupontype(jso.isNull("coupontype")?"":jso.getString("coupontype"));
			coupon.setCptype(jso.isNull("cptype")?"":jso.getString("cptype"));
			coupon.setIsbuy(jso.isNull("isbuy")?"":jso.getString("isbuy"));
			coupon.setBuy_price(jso.isNull("buy_price")?"":jso.getString("buy_price"));
			coupon.setBuy_sstui(jso.isNull("buy_sstui")?"0":jso.getString("buy_sstui"));
			coupon.setBuy_gqtui(jso.isNull("buy_gqtui")?"0":jso.getString("buy_gqtui"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return coupon;
	}
	
	/**
	 * 使用优惠券
	 * @param ownerid
	 * @param lat
	 * @param lng
	 * @param shopid
	 */
	public static String useCoupon(String ownerid, double lat, double lng, String shopid,String userid){
		String result = null;
		String apiURL = "http://203.0.113.10/api/coupon/coupon_use.php";
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("ownerid", ownerid);
		// Coordinates are sent as decimal text through string concatenation, so a lat of 31.5
		// becomes "31.5".
		maps.put("lat", ""+lat);
		maps.put("lng", ""+lng);
		maps.put("shopid", shopid);
		maps.put("ver", "2");
		maps.put("userid", userid);
		try {
			String res = httpclient.requestByPost(apiURL, maps,8);
			// The raw "-8" or "-9" is passed back to the caller, and only an exception yields
			// "false".
			if(res.equals("-8") || res.equals("-9")){
				result=res;
			}else{
				JSONObject jso=new JSONObject(res);	
				result=jso.getString("state");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result="false";
		}
		return result;
	}
	
	/**用户选择优惠券时查询是否已经领取了该优惠券
	 * @param userId
	 * @return
	 */
	public static String[] haveCoupon(String userId,String sid , String cpId){
		// Index 0 holds the state and index 1 the ownerid of the claim record. An element stays
		// null when its step is not reached, for example index 1 after a "-8" reply.
		String[] result=new String[2];
		String apiURL="http://203.0.113.10/api/coupon/coupon_owner.php";
		Map<String, String> maps=new HashMap<String, String>();
		maps.put("userid",userId);
		maps.put("shopid",sid);
		maps.put("cpid",cpId);
		try {
			String res = httpclient.requestByPost(apiURL, maps,8);		
			System.out.println("res--->"+res);
			if("-8".equals(res) || "-9".equals(res)){
				result[0]="false";
			}else{
				JSONObject jso=new JSONObject(res);			
				result[0]=jso.getString("state");
				// The "coupon" value is read as text and parsed a second time to reach ownerid.
				JSONObject temp= new JSONObject(jso.getString("coupon"));
				//取出领取记录的ownerid
				result[1]=temp.getString("ownerid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	/**判断优惠卷是否收藏
	 * @param userId
	 * @param cpId
	 * @return
	 */
	public static String isJCollect(String userId ,String cpId){
		String result;
		Map<String, String> maps=new HashMap<String, String>();
		String apiURL="http://203.0.113.10/api/coupon/coupon_islike.php";
		maps.put("userid", userId);
		// The coupon id is sent under the key "eid", as in collectJ and removeJ.
		maps.put("eid",cpId);
		try {
			String res=httpclient.requestByPost(apiURL, maps,8);
			// Returns "error" for a "-8" or "-9" body or any exception, and otherwise the server's
			// "state". collectJ and removeJ follow the same rule.
			if("-8".equals(res) || "-9".equals(res)){
				result="error";
			}else{
				JSONObject jso= new JSONObject(res);
				result=jso.getString("state");
			}
		} catch (Exception e) {
			result="error";
			e.printStackTrace();
		}
		return result ;
	}
	
	/**收藏优惠卷
	 * @param userId
	 * @param cpId
	 * @return
	 */
	public static String collectJ(String userId,String cpId){
		String result;
		String apiURL="http://203.0.113.10/api/msg/userevent_add.php";
		Map<String ,String> maps= new HashMap<String, String>();
		maps.put("userid", userId);
		maps.put("eid",cpId);
		maps.put("eventtype", "4");
		try {
			String res=httpclient.requestByPost(apiURL, maps, 8);
			if("-8".equals(res) || "-9".equals(res)){
				result="error";
			}else{
				JSONObject jso= new JSONObject(res);
				result=jso.getString("state");
			}
		} catch (Exception e) {
			result="error";
			e.printStackTrace();
		}
		return result;
	}	
	
	/**取消收藏优惠券
	 * @param userId
	 * @param cpId
	 * @return
	 */
	public static String removeJ(String userId,String cpId){
		String result;
		String apiURL="http://203.0.113.10/api/msg/userevent_cplikeremove.php";
		Map<String, String> maps= new HashMap<String, String>();
		maps.put("userid",userId);
		maps.put("eid", cpId);
		try {
			String res=httpclient.requestByPost(apiURL, maps, 8);
			if("-8".equals(res) || "-9".equals(res)){
				result="error";
			}else{
				JSONObject jso= new JSONObject(res);
				result=jso.getString("state");
			}
		} catch (Exception e) {
			result="error";
			e.printStackTrace();
		}
		return result;
	}
	
}
