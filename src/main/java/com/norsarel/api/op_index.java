/*
 * Fetches shop lists and menu data from a remote JSON API and turns each reply into model objects
 * or name/value maps. The paged list methods build a GET query and return null on any failure;
 * three of them copy the reply's countpage into a static view field. Area and type loaders come in
 * pairs: a network call parses the reply and then saves the raw JSON under menu_area or menu_type,
 * and a cache reader parses that saved text, so it finds data only after a network call succeeded.
 * Context overloads store through cache_op, the others through readtxt and writetxt.
 */
package com.norsarel.api;

import android.content.Context;

import com.norsarel.models.Location;
import com.norsarel.models.Near;
import com.norsarel.models.Recommend;
import com.norsarel.models.Sale;
import com.norsarel.sqlite.cache_op;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class op_index {
	
	/**
	 * 获取推荐的一排数据
	 * @param px 排序
	 */
	public static List<Recommend> get_recommend(int pagesize,int page,String type,String area,String px,Double lat,Double lng){
		// Starts empty so a reply with count 0 yields an empty list, while any exception below
		// replaces it with null; callers must tell the two apart.
		List<Recommend> ret = new ArrayList<Recommend>();
		try{
			String url = "http://203.0.113.10/api/shop/shop_tuijian.php";
			// Optional filters are appended only when not equal to ""; a null type, area or px
			// passes that test and is added as the text null, e.g. px null gives &querytype=null.
			String u = url+"?page="+page+"&count="+pagesize ;
			if(!"".equals(type)){
				u = u + "&ft="+type;
			}
			if(!"".equals(area)){
				u = u + "&area="+area;
			}
			if(!"".equals(px)){
				u = u + "&querytype="+px;
			}
			if(lat!=null && !"".equals(lat)){
				u = u + "&lat="+lat;
			}
			if(lng!=null && !"".equals(lng)){
				u = u + "&lng="+lng;
			}
			System.out.println(u);
			String returnStr = httpclient.requestByGet(u,8);
			// A non-JSON reply or a missing count or countpage key throws here and the method
			// returns null.
			JSONObject returnObj = new JSONObject(returnStr); 
			int count = returnObj.getInt("count"); 
			// countpage is written to the view's static field before any item is parsed, so it
			// stays updated even if a later item fails and the method returns null.
			com.norsarel.view.new_index_tj.countpage = returnObj.getInt("countpage");
			// result is read only when count is positive, so with count 0 the result key may be
			// absent without error.
			if(count>0)
			{
				JSONArray arr = returnObj.getJSONArray("result"); 
				for(int i=0;i<arr.length();i++){
					// opt returns the raw element; a non-object entry makes the cast throw, which
					// discards the whole page.
					JSONObject item = (JSONObject) arr.opt(i);
					// These fields are required: a missing key throws and the whole call returns
					// null, unlike perconsum_point, which defaults to 0.0 when null or absent.
					int shopid = item.getInt("shopid"); //店铺ID
					String shopname = item.getString("shopname"); //店铺名称
					String mainpic = item.getString("mainpic"); //图片地址
					String townname = item.getString("townname"); //行政区
					String recommand = item.getString("recommand"); //店铺简介
					String isspec = item.getString("isspec"); //特殊标识
					double perconsum_point = item.isNull("perconsum_point") ? 0.0 : item.getDouble("perconsum_point");
					double fenshu = perconsum_point;
					Recommend r = new Recommend();	
					r.setShopid(shopid);r.setMainpic(mainpic);r.setShopname(shopname);
					r.setTownname(townname);
					r.setRecommand(recommand);
					// fenshu+"" always renders a decimal point, so 10.0 is shortened to "10" while
					// other values keep their form, e.g. 8.5 stays "8.5" and 9.0 stays "9.0".
					if("10.0".equals(fenshu+"")){
						r.setFenshu("10");
					}
					else{
						r.setFenshu(fenshu+"");
					}
					r.setIsspec(isspec);
					ret.add(r);
				}
			}
		}
		catch(Exception ex){
			ret = null;
		}
		return ret;
	}
	
	
	/**
	 * 获取首页优惠的一排数据
	 */
	public static List<Sale> get_sale(int pagesize,int page){
		List<Sale> ret = new ArrayList<Sale>();
		try{
			// Same paging and null-on-failure rules as get_recommend, but without filters, and
			// countpage goes to new_index_yh.
			String url = "http://203.0.113.10/api/shop/shop_yh.php";
			String u = url+"?page="+page+"&count="+pagesize ;
			String returnStr = httpclient.requestByGet(u,8);
			JSONObject returnObj = new JSONObject(returnStr); 
			int count = returnObj.getInt("count"); 
			com.norsarel.view.new_index_yh.countpage = returnObj.getInt("countpage");
			if(count>0)
			{
				JSONArray arr = returnObj.getJSONArray("result"); 
				for(int i=0;i<arr.length();i++){
					JSONObject item = (JSONObject) arr.opt(i);
					int shopid = item.getInt("shopid"); //店铺ID
					String shopname = item.getString("shopname"); //店铺名称
					String mainpic = item.getString("mainpic"); //图片地址
					String townname = item.getString("townname"); //行政区
					String yhstr = item.getString("yhstr"); //优惠信息摘要
					String isspec = item.getString("isspec"); //特殊标识
					// yhsort falls back to an empty string when null or absent, so setYhsort gets
					// "" rather than null from here.
					String yhsort = item.isNull("yhsort") ? "" : item.getString("yhsort");
					double perconsum_point = item.isNull("perconsum_point") ? 0.0 : item.getDouble("perconsum_point");
					double environment_point = item.isNull("environment_point") ? 0.0 : item.getDouble("environment_point");
					double service_point = item.isNull("service_point") ? 0.0 : item.getDouble("service_point");
					double fenshu = perconsum_point;
					Sale r = new Sale();	
					r.setShopid(shopid);r.setMainpic(mainpic);r.setShopname(shopname);
					r.setTownname(townname);
					r.setYhstr(yhstr);
					// Unlike get_recommend, a score of 10.0 is passed on as "10.0" without
					// shortening.
					r.setFenshu(fenshu+"");
					r.setIsspec(isspec);
					r.setYhsort(yhsort);
					ret.add(r);
				}
			}
		}
		catch(Exception ex){
			ret = null;
		}
		return ret;
	}
	
	
	/**
	 * 附近
	 */
	public static List<Near> get_near(int pagesize,int page,Double lat,Double lng){
		List<Near> ret = new ArrayList<Near>();
		try{
			String url = "http://203.0.113.10/api/shop/shop_bynear.php";
			// lat and lng are appended without checks; a null value appears in the query as the
			// text null.
			String u = url+"?page="+page+"&count="+pagesize+"&lng="+lng+"&lat="+lat ;
			System.out.println(u);
			String returnStr = httpclient.requestByGet(u,8);
			JSONObject returnObj = new JSONObject(returnStr); 
			int count = returnObj.getInt("count"); 
			com.norsarel.view.new_index_fj.countpage = returnObj.getInt("countpage");
			if(count>0)
			{
				JSONArray arr = returnObj.getJSONArray("result"); 
				for(int i=0;i<arr.length();i++){
					JSONObject item = (JSONObject) arr.opt(i);
					int shopid = item.getInt("shopid"); //店铺ID
					String shopname = item.getString("shopname"); //店铺名称
					String mainpic = item.getString("mainpic"); //图片地址
					String townname = item.getString("townname"); //行政区
					// dis is required and read as a Double, so a missing or non-numeric distance
					// fails the whole page; isyh defaults to 0.
					Double dis = item.getDouble("dis"); //距离
					int isyh = item.isNull("isyh") ? 0 : item.getInt("isyh");
					double perconsum_point = item.isNull("perconsum_point") ? 0.0 : item.getDouble("perconsum_point");
					double environment_point = item.isNull("environment_point") ? 0.0 : item.getDouble("environment_point");
					double service_point = item.isNull("service_point") ? 0.0 : item.getDouble("service_point");
					double fenshu = perconsum_point;
					Near r = new Near();	
					r.setShopid(shopid);r.setMainpic(mainpic);r.setShopname(shopname);
					r.setTownname(townname);
					r.setDis(dis);
					r.setIsyh(isyh);
					r.setFenshu(fenshu+"");
					ret.add(r);
				}
			}
		}
		catch(Exception ex){
			ret = null;
		}
		return ret;
	}
	
	
	/**
	 * 排行榜
	 */
	public static List<Location> get_ph(int pagesize,int page,String type){
		List<Location> ret = new ArrayList<Location>();
		try{
			String url = "http://203.0.113.10/api/rank/rank_shop.php";
			// Unlike the other list methods, no page count is stored, and type is always sent as
			// tid, even when empty.
			String u = url+"?page="+page+"&count="+pagesize+"&tid="+type;
			String returnStr = httpclient.requestByGet(u,8);
			JSONObject returnObj = new JSONObject(returnStr); 
			int count = returnObj.getInt("count"); 
			if(count>0)
			{
				JSONArray arr = returnObj.getJSONArray("result"); 
				for(int i=0;i<arr.length();i++){
					JSONObject item = (JSONObject) arr.opt(i);
					// Every field here is optional: null or absent keys become 0 or "", so only a
					// malformed reply or a non-object entry fails the call.
					int tid = item.isNull("tid") ? 0 : item.getInt("tid"); //类型
					int shopid = item.isNull("shopid") ? 0 : item.getInt("shopid");
					int pheight = item.isNull("pheight") ? 0 : item.getInt("pheight");
					int pwidth = item.isNull("pwidth") ? 0 : item.getInt("pwidth");
					String keyword = item.isNull("keyword") ? "" : item.getString("keyword");
					String mainpic = item.isNull("mainpic") ? "" : item.getString("mainpic"); //图片地址
					String name = item.isNull("name") ? "" : item.getString("name"); //名称
					String recommand = item.isNull("recommand") ? "" : item.getString("recommand");
					String title = item.isNull("title") ? "" : item.getString("title");
					String townname = item.isNull("townname") ? "" : item.getString("townname"); //行政区
					String ishimg = item.isNull("ishimg") ? "" : item.getString("ishimg");
					Location r = new Location();
					r.setTid(tid);
					r.setShopid(shopid);
					r.setPheight(pheight);
					r.setPwidth(pwidth);
					r.setKeyword(keyword);
					r.setMainpic(mainpic);
					r.setName(name);
					r.setRecommand(recommand);
					r.setTitle(title);
					r.setTownname(townname);
					r.setIshimg(ishimg);
					ret.add(r);
				}
			}
		}
		catch(Exception ex){
			ret = null;
		}
		return ret;
	}
	
	
	/*
	 * 通过本地缓存获得行政区域信息
	 */
	public static List<HashMap<String, Object>> getareabycache(){
		// Failures here are only printed: the list is returned with whatever items were added
		// before the exception, possibly none, and never null.
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			// Reads the text saved by getarea() under menu_area; if nothing parseable is stored,
			// the JSON constructor throws and an empty list results.
			String json = com.norsarel.cache.op_index.readtxt("menu_area");
			JSONObject jobj = new JSONObject(json);
			JSONArray arr = jobj.getJSONArray("result");
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				// children is kept as a plain string and not parsed further, so callers needing
				// nested entries must parse it themselves.
				String cs = item.isNull("children") ? "" : item.getString("children");
				h.put("name", name);
				h.put("value", value);
				h.put("children", cs);
				data.add(h);
			}
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	/*
	 * 通过本地缓存获得行政区域信息(安卓)
	 */
	public static List<HashMap<String, Object>> getareabycache(Context ctx){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			// Reads the entry that getarea(Context) wrote through op_var_add into cache_op
			// storage.
			String json = new cache_op(ctx).cache_select("menu_area");
			JSONObject jobj = new JSONObject(json);
			JSONArray arr = jobj.getJSONArray("result");
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				String cs = item.isNull("children") ? "" : item.getString("children");
				h.put("name", name);
				h.put("value", value);
				h.put("children", cs);
				data.add(h);
			}
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	public static List<HashMap<String, Object>> getarea(){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			String url = "http://203.0.113.10/api/shop/shop_area.php" ;
			String returnStr = httpclient.requestByGet(url,8);
			JSONObject returnObj = new JSONObject(returnStr);
			JSONArray arr = returnObj.getJSONArray("result"); 
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				String cs = item.isNull("children") ? "" : item.getString("children");
				h.put("name", name);
				h.put("value", value);
				h.put("children", cs);
				data.add(h);
			}
			// The raw reply is cached only after every item parsed; a failure above skips this
			// write and leaves the earlier cached text in place.
			com.norsarel.cache.op_index.writetxt(returnStr, "menu_area");//写缓存
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	public static List<HashMap<String, Object>> getarea(Context ctx){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			String url = "http://203.0.113.10/api/shop/shop_area.php" ;
			String returnStr = httpclient.requestByGet(url,8);
			JSONObject returnObj = new JSONObject(returnStr);
			JSONArray arr = returnObj.getJSONArray("result"); 
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				String cs = item.isNull("children") ? "" : item.getString("children");
				h.put("name", name);
				h.put("value", value);
				h.put("children", cs);
				data.add(h);
			}
			// Saves the raw reply via op_var_add, where getareabycache(Context) reads it.
			op_var_add(ctx,"menu_area",returnStr);//写缓存
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	/*
	 * 通过本地缓存获得业务类型信息
	 */
	public static List<HashMap<String, Object>> gettypebycache(){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			// Type entries carry no children key; otherwise the same rules as getareabycache()
			// apply, reading menu_type written by gettype().
			String json = com.norsarel.cache.op_index.readtxt("menu_type");
			JSONObject jobj = new JSONObject(json);
			JSONArray arr = jobj.getJSONArray("result");
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				h.put("name", name);
				h.put("value", value);
				data.add(h);
			}
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	/*
	 * 通过本地缓存获得业务类型信息(安卓)
	 */
	public static List<HashMap<String, Object>> gettypebycache(Context ctx){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			// Reads the menu_type entry stored by gettype(Context).
			String json = new cache_op(ctx).cache_select("menu_type");
			JSONObject jobj = new JSONObject(json);
			JSONArray arr = jobj.getJSONArray("result");
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				h.put("name", name);
				h.put("value", value);
				data.add(h);
			}
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	public static List<HashMap<String, Object>> gettype(){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			String url = "http://203.0.113.10/api/shop/shop_type.php" ;
			String returnStr = httpclient.requestByGet(url,8);
			JSONObject returnObj = new JSONObject(returnStr);
			JSONArray arr = returnObj.getJSONArray("result"); 
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				h.put("name", name);
				h.put("value", value);
				data.add(h);
			}
			// As in getarea(), the cache is written only after the whole reply parsed.
			com.norsarel.cache.op_index.writetxt(returnStr, "menu_type");//写缓存
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	public static List<HashMap<String, Object>> gettype(Context ctx){
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String,Object>>();
		try{
			String url = "http://203.0.113.10/api/shop/shop_type.php" ;
			String returnStr = httpclient.requestByGet(url,8);
			JSONObject returnObj = new JSONObject(returnStr);
			JSONArray arr = returnObj.getJSONArray("result"); 
			for(int i=0;i<arr.length();i++){
				HashMap<String, Object> h = new HashMap<String, Object>();
				JSONObject item = (JSONObject) arr.opt(i);
				String value = item.isNull("value") ? "" : item.getString("value");
				String name = item.isNull("descp") ? "" : item.getString("descp");
				h.put("name", name);
				h.put("value", value);
				data.add(h);
			}
			// Stores the reply through op_var_add for gettypebycache(Context).
			op_var_add(ctx,"menu_type",returnStr);//写缓存
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
		return data;
	}
	
	/**
	 * Posts the five values as form fields and returns the reply's state string, or null if the
	 * request, JSON parse or state lookup fails; the reply is not checked further.
	 */
	public static String eventadd(String userid,String eventtype,String lat,String lng,String shopid){
		String res = null;
		String url = "http://203.0.113.10/api/msg/userevent_add.php";  
		//post方式
		Map<String,String> maps =new HashMap<String,String>();
		maps.put("userid",userid);  
		maps.put("eventtype",eventtype);  
		maps.put("lat",lat); 
		maps.put("lng",lng); 
		maps.put("shopid",shopid);
		try {  
            String result = httpclient.requestByPost(url, maps, 8);  
            JSONObject jobj = new JSONObject(result);
            res = jobj.getString("state");
        } catch (Exception e) {  
            e.printStackTrace();  
        }
		return res;
	}
	
	/*
	 * 取消点赞
	 */
	public static String removelike(String userid,String shopid){
		// Returns the server's state as a string, or null on any failure, so callers compare
		// strings rather than booleans.
		String res = null;
		String s = "http://203.0.113.10//api/msg/userevent_like_remove.php?userid="+userid+"&shopid="+shopid;
		try {  
            String result = httpclient.requestByGet(s, 8);  
            JSONObject jobj = new JSONObject(result);
            res = jobj.getString("state");
        } catch (Exception e) {  
            e.printStackTrace();  
        }
        return res;
	}
	
	/*
	 * 判断当前用户是否对店铺点赞(true点过赞)
	 */
	public static String islikeshop(String userid,String shopid){
		// The answer is the raw state string, null when the request or parse fails.
		String res = null;
		String s = "http://203.0.113.10/api/shop/shop_islike.php?userid="+userid+"&shopid="+shopid;
		try {  
            String result = httpclient.requestByGet(s, 8);  
            JSONObject jobj = new JSONObject(result);
            res = jobj.getString("state");
        } catch (Exception e) {  
            e.printStackTrace();  
        }
        return res;
	}
	
	
	/**
	 * Called by getarea(Context) and gettype(Context) to store the raw reply JSON under var; the
	 * length() call requires cache_select to return a non-null string.
	 */
	public static void op_var_add(Context ctx,String var,String value){
		 
		 cache_op op = new cache_op(ctx);
		 String ret = op.cache_select(var);
		 if(ret.length()>10){
			 op.cache_add(var,value);
			 System.out.println("添加");
		 }
		 else{
			 op.cache_delete(var);
			 op.cache_add(var,value);
			 System.out.println("更新");
		 }
	 }
	
	/**
	 * Reads back a value stored by op_var_add, such as menu_area or menu_type.
	 */
	public static String op_var_select(Context ctx,String var){
		 
		 cache_op op = new cache_op(ctx);
		 return op.cache_select(var);
	 }
}
