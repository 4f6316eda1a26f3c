/*
 * Fetches shop data from an HTTP JSON service and turns it into model objects, and posts new shops
 * and shop comments back to it. Each read method builds a GET URL by string concatenation and
 * passes it to httpclient.requestByGet. It parses the reply with org.json and copies fields into
 * ShopInfo, shopinfomw or PictureInfo. The write methods fill a string map for
 * httpclient.requestByPost. All methods are static and share no state, and each catches exceptions
 * from its request and parsing, so failures show up in the return value.
 */
package com.norsarel.api;

import com.norsarel.models.PictureInfo;
import com.norsarel.models.ShopComment;
import com.norsarel.models.ShopInfo;
import com.norsarel.models.shopinfomw;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class op_shopinfo {

	/*
	 * 
	 * 功能描述:从JSON字符串解析店铺信息
	 */
	public static ShopInfo getshopinfobystr(String str) {
		ShopInfo shopInfo = null;
		try {
			// The object exists before parsing starts, so if str is not JSON or a required key is
			// missing, the catch still returns it with only the fields set before the failure.
			shopInfo = new ShopInfo();
			JSONObject obj = new JSONObject(str);

				shopInfo.setShopid(obj.getInt("shopid"));
				shopInfo.setShopname(obj.getString("shopname"));
				shopInfo.setAddress(obj.getString("address"));
				shopInfo.setTel(obj.getString("tel"));
				shopInfo.setLongitude(obj.getString("longitude"));
				shopInfo.setLatitude(obj.getString("latitude"));
				shopInfo.setMainpic(obj.getString("mainpic"));
				// isNull is true for both a missing key and a JSON null, so these three scores
				// default to "0", while the getString fields above require their keys.
				shopInfo.setPerconsum_point(obj.isNull("perconsum_point")?"0":obj.getString("perconsum_point"));
				shopInfo.setEnvironment_point(obj.isNull("environment_point")?"0":obj.getString("environment_point"));
				shopInfo.setService_point(obj.isNull("service_point")?"0":obj.getString("service_point"));

		}catch (Exception e) {
		}
		return shopInfo;
	}

	public static ShopInfo getshopinfobyid(String id) {
		ShopInfo shopInfo = null;
		String url = "http://203.0.113.10/api/shop/shop_details.php";
		
		try {
			JSONObject returnObj;
			// id is appended as is, and ver=2 is fixed.
			String requestUrl = url + "?sid=" + id +"&ver=2";
			System.out.println(requestUrl);
			String returnStr = httpclient.requestByGet(requestUrl, 8);
			returnObj = new JSONObject(returnStr);
			shopInfo = new ShopInfo();
			// Only the first element of the result array is read, so an empty array throws and the
			// method returns null.
			JSONArray arr = returnObj.getJSONArray("result");

				JSONObject obj = arr.getJSONObject(0);

				shopInfo.setShopid(obj.getInt("shopid"));
				shopInfo.setShopname(obj.getString("shopname"));
				shopInfo.setAddress(obj.getString("address"));
				shopInfo.setTel(obj.getString("tel"));
				shopInfo.setLongitude(obj.getString("longitude"));
				shopInfo.setLatitude(obj.getString("latitude"));
				shopInfo.setMainpic(obj.getString("mainpic"));
				shopInfo.setAveragename(obj.getString("averagename"));
				shopInfo.setPerconsum_point(obj.isNull("perconsum_point")?"0":obj.getString("perconsum_point"));
				shopInfo.setEnvironment_point(obj.isNull("environment_point")?"0":obj.getString("environment_point"));
				shopInfo.setService_point(obj.isNull("service_point")?"0":obj.getString("service_point"));
				shopInfo.setFoodname(obj.getString("foodname"));
				shopInfo.setIsspec(obj.getString("isspec"));
				shopInfo.setIspoint(obj.isNull("ispoint")?"0":obj.getString("ispoint"));
				shopInfo.setYhstr(obj.isNull("cparr")?"":obj.getString("cparr"));
				shopInfo.setMwstr(obj.isNull("mw")?"":obj.getString("mw"));
				shopInfo.setHasmw(obj.isNull("hasmw")?"0":obj.getString("hasmw"));
				shopInfo.setHaszpc(obj.isNull("haszpc")?"0":obj.getString("haszpc"));

				shopInfo.setZpctitle(obj.isNull("zpctitles")?"":obj.getString("zpctitles"));

				// This cpid is overwritten below by the type 1 coupon id, or by an empty string
				// when there is none, but the key is still required here.
				shopInfo.setCpid(obj.getString("cpid"));

				// The nested appr object and all four of its keys are required here, unlike
				// getShopInfoBySidAndImei, which defaults high, mid and low to "0".
				JSONObject apprstr = obj.getJSONObject("appr");
				shopInfo.setAll(apprstr.getString("all"));
				shopInfo.setHigh(apprstr.getString("high"));
				shopInfo.setMid(apprstr.getString("mid"));
				shopInfo.setLow(apprstr.getString("low"));

				// Missing comment texts fall back to a fixed placeholder text rather than an empty
				// string.
				shopInfo.setKwstr(obj.isNull("kwstr")?"暂无评语":obj.getString("kwstr"));
				shopInfo.setSstr(obj.isNull("sstr")?"暂无评语":obj.getString("sstr"));
				shopInfo.setEstr(obj.isNull("estr")?"暂无评语":obj.getString("estr"));

				shopInfo.setComplextxt(obj.isNull("complextxt")?"":obj.getString("complextxt"));
				shopInfo.setSpcstr(obj.isNull("spcstr")?"":obj.getString("spcstr"));
				shopInfo.setShopstyle(obj.getString("shopstyle"));


				// Each gloimg entry of type "1", "2" or "3" fills one image URL and its qty. Other
				// types are skipped, and a later entry of the same type overwrites an earlier one.
				JSONArray jsonArray = obj.getJSONArray("gloimg");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject=(JSONObject) jsonArray.opt(i);
					String count=jsonObject.getString("qty");
					String typestr=jsonObject.getString("type");
					String url_gloimg=jsonObject.getString("url");
					if("1".equals(typestr)){
						shopInfo.setKwimg(url_gloimg);
						shopInfo.setKwimgs(count);
					}else if("2".equals(typestr)){
						shopInfo.setHjimg(url_gloimg);
						shopInfo.setHjimgs(count);
					}else if("3".equals(typestr)){
						shopInfo.setFwimg(url_gloimg);
						shopInfo.setFwimgs(count);
					}

				}

			String havecp="0";
			String haveecp="0";
			String dzjid="";
			String dzjtit="";
			String yhjid="";
			// optJSONArray gives null when cparr is absent or not an array, which leaves both
			// flags "0" and the ids empty.
			JSONArray jsonArray2 = obj.optJSONArray("cparr");
			if(jsonArray2!=null){
				// The last entry of each coupon type wins. For example, [{coupontype 1, couponid
				// 7}, {coupontype 2, couponid 9, title A}] gives havecp "1", haveecp "1", cpid
				// "7", dzjid "9" and dzjtit "A".
				for(int i=0;i<jsonArray2.length();i++){
					JSONObject jsonObject2=(JSONObject) jsonArray2.opt(i);
					if("2".equals(jsonObject2.getString("coupontype"))){
						haveecp="1";
						dzjid=jsonObject2.isNull("couponid")?"":jsonObject2.getString("couponid");
						dzjtit=jsonObject2.isNull("title")?"":jsonObject2.getString("title");
					}
					if("1".equals(jsonObject2.getString("coupontype"))){
						havecp="1";
						yhjid=jsonObject2.isNull("couponid")?"":jsonObject2.getString("couponid");
					}
				}
			}
			shopInfo.setHavecp(havecp);
			shopInfo.setHaveecp(haveecp);
			shopInfo.setDzjid(dzjid);
			shopInfo.setDzjtit(dzjtit);
			shopInfo.setCpid(yhjid);


		}catch (Exception e) {
			// Any failure in the request or the parsing discards the partly filled object.
			shopInfo = null;
		}
		return shopInfo;
	}



	/**
	 * Uses the same request and mapping as getshopinfobyid, with iden, identype, source and userid
	 * added to the query. It also reads a required islooktxt int and an optional looktxt, and
	 * defaults the high, mid and low counts to "0".
	 */
	public static ShopInfo getShopInfoBySidAndImei(String id,String imei,String userid) {
		ShopInfo shopInfo = null;
		String url = "http://203.0.113.10/api/shop/shop_details.php";

		try {
			JSONObject returnObj;
			String requestUrl = url + "?sid=" + id +"&ver=2"+"&iden="+imei+"&identype=android&source=android&userid="+userid;
			System.out.println(requestUrl);
			String returnStr = httpclient.requestByGet(requestUrl, 8);
			returnObj = new JSONObject(returnStr);
			shopInfo = new ShopInfo();
			JSONArray arr = returnObj.getJSONArray("result");

			JSONObject obj = arr.getJSONObject(0);

			shopInfo.setShopid(obj.getInt("shopid"));
			shopInfo.setShopname(obj.getString("shopname"));
			shopInfo.setAddress(obj.getString("address"));
			shopInfo.setTel(obj.getString("tel"));
			shopInfo.setLongitude(obj.getString("longitude"));
			shopInfo.setLatitude(obj.getString("latitude"));
			shopInfo.setMainpic(obj.getString("mainpic"));
			shopInfo.setAveragename(obj.getString("averagename"));
            // islooktxt must be present and numeric, otherwise the call ends in the catch and
            // returns null.
            shopInfo.setIsLooktxt(obj.getInt("islooktxt"));
            shopInfo.setLooktxt(obj.isNull("looktxt")?"":obj.getString("looktxt"));

			shopInfo.setPerconsum_point(obj.isNull("perconsum_point")?"0":obj.getString("perconsum_point"));
			shopInfo.setEnvironment_point(obj.isNull("environment_point")?"0":obj.getString("environment_point"));
			shopInfo.setService_point(obj.isNull("service_point")?"0":obj.getString("service_point"));
			shopInfo.setFoodname(obj.getString("foodname"));
			shopInfo.setIsspec(obj.getString("isspec"));
			shopInfo.setIspoint(obj.isNull("ispoint")?"0":obj.getString("ispoint"));
			shopInfo.setYhstr(obj.isNull("cparr")?"":obj.getString("cparr"));
			shopInfo.setMwstr(obj.isNull("mw")?"":obj.getString("mw"));
			shopInfo.setHasmw(obj.isNull("hasmw")?"0":obj.getString("hasmw"));
			shopInfo.setHaszpc(obj.isNull("haszpc")?"0":obj.getString("haszpc"));

			shopInfo.setZpctitle(obj.isNull("zpctitles")?"":obj.getString("zpctitles"));

			shopInfo.setCpid(obj.getString("cpid"));

			JSONObject apprstr = obj.getJSONObject("appr");
			shopInfo.setAll(apprstr.getString("all"));
			shopInfo.setHigh(apprstr.isNull("high")?"0":apprstr.getString("high"));
			shopInfo.setMid(apprstr.isNull("mid")?"0":apprstr.getString("mid"));
			shopInfo.setLow(apprstr.isNull("low")?"0":apprstr.getString("low"));


			shopInfo.setKwstr(obj.isNull("kwstr")?"暂无评语":obj.getString("kwstr"));
			shopInfo.setSstr(obj.isNull("sstr")?"暂无评语":obj.getString("sstr"));
			shopInfo.setEstr(obj.isNull("estr")?"暂无评语":obj.getString("estr"));

			shopInfo.setComplextxt(obj.isNull("complextxt")?"":obj.getString("complextxt"));
			shopInfo.setSpcstr(obj.isNull("spcstr")?"":obj.getString("spcstr"));
			shopInfo.setShopstyle(obj.getString("shopstyle"));


			JSONArray jsonArray = obj.getJSONArray("gloimg");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject=(JSONObject) jsonArray.opt(i);
				String count=jsonObject.getString("qty");
				String typestr=jsonObject.getString("type");
				String url_gloimg=jsonObject.getString("url");
				if("1".equals(typestr)){
					shopInfo.setKwimg(url_gloimg);
					shopInfo.setKwimgs(count);
				}else if("2".equals(typestr)){
					shopInfo.setHjimg(url_gloimg);
					shopInfo.setHjimgs(count);
				}else if("3".equals(typestr)){
					shopInfo.setFwimg(url_gloimg);
					shopInfo.setFwimgs(count);
				}

			}

			String havecp="0";
			String haveecp="0";
			String dzjid="";
			String dzjtit="";
			String yhjid="";
			JSONArray jsonArray2 = obj.optJSONArray("cparr");
			if(jsonArray2!=null){
				for(int i=0;i<jsonArray2.length();i++){
					JSONObject jsonObject2=(JSONObject) jsonArray2.opt(i);
					if("2".equals(jsonObject2.getString("coupontype"))){
						haveecp="1";
						dzjid=jsonObject2.isNull("couponid")?"":jsonObject2.getString("couponid");
						dzjtit=jsonObject2.isNull("title")?"":jsonObject2.getString("title");
					}
					if("1".equals(jsonObject2.getString("coupontype"))){
						havecp="1";
						yhjid=jsonObject2.isNull("couponid")?"":jsonObject2.getString("couponid");
					}
				}
			}
			shopInfo.setHavecp(havecp);
			shopInfo.setHaveecp(haveecp);
			shopInfo.setDzjid(dzjid);
			shopInfo.setDzjtit(dzjtit);
			shopInfo.setCpid(yhjid);


		}catch (Exception e) {
			shopInfo = null;
		}
		return shopInfo;
	}

	/**
	 * 
	 * 功能描述:通过id获取美文类别
	 */
	public static List<shopinfomw> getmw(String mwid,String userid) {
		// An empty list means the service answered with an empty or "null" result, while null
		// means the request or parsing failed.
		List<shopinfomw> list = new ArrayList<shopinfomw>();



		JSONObject returnObj;

		try {
			String url = "http://203.0.113.10/api/shop/shop_meiwen.php";
			String requestUrl = url + "?mwid=" + mwid +"&source=android&userid="+userid;
			System.out.println(requestUrl);
			String returnStr = httpclient.requestByGet(requestUrl, 8);
			returnObj = new JSONObject(returnStr);
			// The result key must exist. When its text is empty or "null", the loop is skipped and
			// the list stays empty.
			if (!"".equals(returnObj.getString("result"))&&!"null".equals(returnObj.getString("result"))) {
				JSONArray jsonArray = returnObj.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					shopinfomw siff = new shopinfomw();

					// Every field is optional and defaults to an empty string, shopid included.
					siff.setId(jsonObject.isNull("id")?"":jsonObject.getString("id"));
					siff.setDescr(jsonObject.isNull("descr")?"":jsonObject.getString("descr"));
					siff.setMainpic(jsonObject.isNull("mainpic")?"":jsonObject.getString("mainpic"));
					siff.setPheight(jsonObject.isNull("pheight")?"":jsonObject.getString("pheight"));
					siff.setPwidth(jsonObject.isNull("pwidth")?"":jsonObject.getString("pwidth"));
					siff.setShopid(jsonObject.isNull("shopid")?"":jsonObject.getString("shopid"));
					siff.setShopname(jsonObject.isNull("shopname")?"":jsonObject.getString("shopname"));
					siff.setTitle(jsonObject.isNull("title")?"":jsonObject.getString("title"));
					

					list.add(siff);
				}
			}

		} catch (Exception exception) {
			list=null;
		}

		return list;

	}

	/*
	 * 
	 * 功能描述:通过店铺id和类型获取图片
	 */
	public static List<PictureInfo> getpics_shopidandtype(String shopid,
			String type) {
		// Unlike getmw, each picture needs an int imgid plus name, desc and url, so one incomplete
		// entry makes the whole result null.
		List<PictureInfo> list = new ArrayList<PictureInfo>();



		JSONObject returnObj;

		String url = "http://203.0.113.10/api/shop/shop_roundimg.php";
		try {
			String returnStr = httpclient.requestByGet(url + "?shopid=" + shopid + "&type=" + type, 8);
			returnObj = new JSONObject(returnStr);
			if (!"".equals(returnObj.getString("result"))&&!"null".equals(returnObj.getString("result"))) {
				JSONArray jsonArray = returnObj.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					PictureInfo siff = new PictureInfo();
					siff.setId(jsonObject.getInt("imgid"));
					siff.setName(jsonObject.getString("name"));
					siff.setIntroduce(jsonObject.getString("desc"));
					siff.setImagePath(jsonObject.getString("url"));

					list.add(siff);
				}
			}
		} catch (Exception exception) {
			list=null;
		}

		return list;
	}

	/**
	 * 
	 * 功能描述: 添加店铺信息
	 * @param info
	 * @return
	 */
	public static String[] addshopinfo(ShopInfo info) {
		// res[0] receives state and res[1] the new id as decimal text, so id 42 gives "42". Slots
		// not reached before a failure stay null, and the stack trace is printed.
		String []res=new String[2];
		String url = "http://203.0.113.10/api/shop/shop_add.php";
		// The map keys are the short field names sent to the service, and phone comes from
		// getLinktel, not getTel.
		Map<String, String> maps=new HashMap<String, String>();
		maps.put("shopname", info.getShopname());
		maps.put("st", info.getFoodname());
		maps.put("so", info.getShopstyle());
		maps.put("address", info.getAddress());
		maps.put("lng", info.getLongitude());
		maps.put("lat", info.getLatitude());
		maps.put("phone", info.getLinktel());
		maps.put("bzone", info.getBzone());
		maps.put("average", info.getAveragename());
		maps.put("zpc", info.getZpctitle());

		try {
			String result = httpclient.requestByPost(url, maps, 8);
			JSONObject jsonObject = new JSONObject(result);

			res[0] = jsonObject.getString("state");
			res[1] = jsonObject.getInt("id")+"";
		} catch (Exception e) {
			e.printStackTrace();

		}


		return res;
	}

	public static String pjshopinfo(ShopComment comment) {
		String state = "";
		String url = "http://203.0.113.10/api/comment/comment_add.php";
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("yjh", comment.getYjh() + "");
		maps.put("content", comment.getContent());
		// A shopid of 0 leaves out shopid, lat and lng. Otherwise, coordinates that
		// StringUtil.isNullOrEmpty flags are sent as empty strings.
		if (comment.getShopid() != 0) {
			maps.put("lat", StringUtil.isNullOrEmpty(comment.getLat()) ? "" : comment.getLat());
			maps.put("lng", StringUtil.isNullOrEmpty(comment.getLng()) ? "" : comment.getLng());
			maps.put("shopid", comment.getShopid() + "");
		}
		maps.put("userid", comment.getUserid() + "");
		maps.put("dptype", comment.getDptype() + "");
		maps.put("s", comment.getS() + "");
		maps.put("e",
				comment.getE() + "");
		maps.put("t", comment.getT() + "");
		maps.put("etype", comment.getEtype() + "");

		// Only dptype 1 sends the extra shop attributes. Each getter result is turned into text by
		// concatenation with "".
		if (comment.getDptype() == 1) {
			maps.put("average", comment.getAverage() + "");
			maps.put("foodstyle", comment.getShoptype() + "");
			maps.put("haswifi", comment.getWifi() + "");
			maps.put("haspr", comment.getBalcony() + "");
			maps.put("hassparking", comment.getParking()
					+ "");
			maps.put("hasinovice", comment.getReceipt()
					+ "");
			maps.put("hastakeaway",
					comment.getTakeaway() + "");
			maps.put("hascc", comment.getCard() + "");
		}

		String result = "";
		try {
			result = httpclient.requestByPost(url, maps, 8);
			System.out.println("result--->" + result);
			// The raw replies -8 and -9 are checked before JSON parsing and mapped to fixed
			// messages. Any other reply must be JSON with state and id, so {"state":"1","id":"5"}
			// gives "1,5".
			if (result.equals("-8")) {
				state = "获取数据失败";
			} else if (result.equals("-9")) {
				state = "网络连接超时,请检测网络";
			} else {
				JSONObject jsonObject = new JSONObject(result);
				state = jsonObject.getString("state") + ","
						+ jsonObject.getString("id");
			}
		} catch (Exception e) {
			// On any exception, the exception message itself becomes the returned state.
			state = e.getMessage();
		}


		return state;
	}
}
