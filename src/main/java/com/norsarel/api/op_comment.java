/*
 * Fetches, adds and deletes shop comments over HTTP, turning JSON replies into ShopComment objects
 * or status strings. The two list readers build a GET query, parse the reply's count and walk its
 * result array, filling defaults for optional fields. getcommentbyshopid also writes each tab's
 * total into static counters on shopinfo, so a screen can read them after the call. The writers
 * post form maps and reduce the reply to a string, checking the sentinel replies -8 and -9 before
 * any JSON parsing.
 */
package com.norsarel.api;

import com.norsarel.models.ShopComment;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;
import com.norsarel.view.shopinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论
 */
public class op_comment {
	
		/**
		 * 根据不同的tabid分组取点评
		 */
		public static List<ShopComment> getcommentbyshopid(String shopid,int pagesize,int page,int tabid) {
			// This list is returned empty when the reported count is zero or less, and replaced by
			// null when any step throws, so callers can tell an empty tab from a failed request.
			List<ShopComment>list=new ArrayList<ShopComment>();
			String returnStr="";
			try {
				String url="http://203.0.113.1/api/comment/comment_get.php";
				String u=url + "?shopid=" + shopid+"&count="+pagesize+"&page="+page;
				System.out.println(u);
				// Tab 1 adds no filter and asks for every comment; tabs 2 to 4 request sal 0, 1
				// and 2 with dptype 0; any other tabid also sends no filter.
				switch (tabid) {
				case 2:
					u+="&sal=0&dptype=0";
					break;
				case 3:
					u+="&sal=1&dptype=0";
					break;
				case 4:
					u+="&sal=2&dptype=0";
					break;
				}				

				returnStr = httpclient.requestByGet(u, 10);
				JSONObject returnObj = new JSONObject(returnStr);
				// The count is read as a JSON string, so {"count":"12",...} gives 12 through
				// parseInt; an absent count throws and the method returns null.
				int count=Integer.parseInt(returnObj.getString("count"));
				// Stores the total in the static counter for this tab; tabids outside 1 to 4 leave
				// every counter untouched.
				switch (tabid) {
				case 1:
					shopinfo.count1=count;
					break;
				case 2:
					shopinfo.count2=count;
					break;
				case 3:
					shopinfo.count3=count;
					break;
				case 4:
					shopinfo.count4=count;
					break;
				}				
				
				if(count>0){
					JSONArray arr=returnObj.getJSONArray("result");				
					for( int i = 0 ; i < arr.length() ; i++) {
						  JSONObject jsonObject2 = (JSONObject)arr.opt(i);
						  String content=jsonObject2.getString("content");
						  int userid=jsonObject2.getInt("userid");
							int dptype=jsonObject2.getInt("dptype");
							 jsonObject2.getString("nick");
							 String id=jsonObject2.getString("id");
							 String good="0";
							 if(!jsonObject2.isNull("good"))good=jsonObject2.getString("good");
						     // A null rating becomes "0", so taste_point null yields 0.0f; a
						     // present but non-numeric value throws and the whole page is lost.
						     float taste=Float.parseFloat(jsonObject2.isNull("taste_point")?"0":jsonObject2.getString("taste_point"));
							 float envir=Float.parseFloat(jsonObject2.isNull("envir_point")?"0":jsonObject2.getString("envir_point"));
							 float service=Float.parseFloat(jsonObject2.isNull("service_point")?"0":jsonObject2.getString("service_point"));
							 String mobile="";if(!jsonObject2.isNull("mobile"))mobile=jsonObject2.getString("mobile");
							 // The name falls back to mobile, then to a fixed anonymous label when
							 // still empty, so username null with mobile null gives the label.
							 String username=mobile;if(!jsonObject2.isNull("username"))username=jsonObject2.getString("username");if(StringUtil.isNullOrEmpty(username))username="匿名";
							 String userlevel="0";if(!jsonObject2.isNull("userlevel"))userlevel=jsonObject2.getString("userlevel");
							 int sal=0;if(!jsonObject2.isNull("appiarsal"))sal=jsonObject2.getInt("appiarsal");
							 String userpic="";if(!jsonObject2.isNull("avatarlarge"))userpic=jsonObject2.getString("avatarlarge");
							 String datasource="";if(!jsonObject2.isNull("datasource"))datasource=jsonObject2.getString("datasource");
							 String usertype="0";if(!jsonObject2.isNull("usertype"))usertype=jsonObject2.getString("usertype");
							 ShopComment info=new ShopComment();
						     info.setUserid(userid);
						     info.setUserpic(userpic);
							 info.setContent(content);
							 info.setT(taste);
							 info.setE(envir);
							 info.setS(service);
							 info.setMobile(mobile);
							 info.setUsername(username);
							 info.setDptype(dptype);
							 info.setSal(sal);
							 info.setId(id);
							 // shopid must be numeric here; a non-numeric id throws and the method
							 // returns null even though the request itself succeeded.
							 info.setShopid(Integer.parseInt(shopid));
							 info.setUserlevel(userlevel);
							 info.setGood(good);
							 info.setDatasource(datasource);
							 info.setUsertype(usertype);
							 // commentpic and comments are required keys: a missing one throws out
							 // of the loop and the call returns null, discarding entries already
							 // parsed.
							 String imgstrs=jsonObject2.getString("commentpic");
							 info.setImgstrs(imgstrs);
							 String comments=jsonObject2.getString("comments");
							 info.setPltwos(comments);
							 System.out.println("userid:"+userid);
							list.add(info);
					}
				}else
				return list;
			} catch (Exception e) {				
				list=null;
			}
			return list;
		}
		
		
		/**
		 * 好友部分
		 */
		public static List<ShopComment> getcommentbyfriend(String shopid,String uid,int pagesize,int page) {
			// Same empty-list versus null contract as getcommentbyshopid, but it updates no
			// shopinfo counters and reads no ratings.
			List<ShopComment>list=new ArrayList<ShopComment>();
			String returnStr="";
			try {
				String url="http://203.0.113.1/api/comment/comment_fri_get.php";
				String u=url + "?userid=" + uid+"&shopid=" + shopid+"&count="+pagesize+"&page="+page;
				System.out.println(u);
				returnStr = httpclient.requestByGet(u, 10);
				JSONObject returnObj = new JSONObject(returnStr);
				int count=Integer.parseInt(returnObj.getString("count"));
				if(count>0){
					JSONArray arr=returnObj.getJSONArray("result");				
					for( int i = 0 ; i < arr.length() ; i++) {
						  JSONObject jsonObject2 = (JSONObject)arr.opt(i);
						  String content=jsonObject2.getString("content");
						  int userid=jsonObject2.getInt("userid");
							int dptype=jsonObject2.getInt("dptype");
							 jsonObject2.getString("nick");
							 String id=jsonObject2.getString("id");
							 // addtime and townname are required here; a missing one throws and
							 // the call returns null.
							 String addtime=jsonObject2.getString("addtime");
							 String townname=jsonObject2.getString("townname");
							 String mobile="";if(!jsonObject2.isNull("mobile"))mobile=jsonObject2.getString("mobile");
							 String username=mobile;if(!jsonObject2.isNull("username"))username=jsonObject2.getString("username");if(StringUtil.isNullOrEmpty(username))username="匿名";							 
							 int sal=0;if(!jsonObject2.isNull("appiarsal"))sal=jsonObject2.getInt("appiarsal");
							 String userpic="";if(!jsonObject2.isNull("avatarlarge"))userpic=jsonObject2.getString("avatarlarge");
							 ShopComment info=new ShopComment();
						     info.setUserid(userid);
						     info.setUserpic(userpic);
							 info.setContent(content);
							 info.setMobile(mobile);
							 info.setUsername(username);
							 info.setDptype(dptype);
							 info.setSal(sal);
							 info.setId(id);
							 info.setAddtime(addtime);
							 info.setTownname(townname);
							 System.out.println("userid:"+userid);
							list.add(info);
					}
				}else
				return list;
			} catch (Exception e) {				
				list=null;
			}
			return list;
		}
		
		/**
		 * Returns state and id joined by a comma, so a reply {"state":"1","id":"57"} gives "1,57";
		 * a sentinel reply yields a network message and an exception yields its message instead.
		 */
		public static String comment_adds(ShopComment comment) {
			String url = "http://203.0.113.1/api/comment/comment_adds.php";
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("content",comment.getContent());
			maps.put("lat", comment.getLat());
			maps.put("lng", comment.getLng());
			maps.put("userid", comment.getUserid()+"");
			maps.put("dptype", comment.getDptype()+"");
			maps.put("shopid", comment.getShopid() + "");
			maps.put("commentid", comment.getCommentid()+"");	
			
			String state = null;
			try {
				String result = httpclient.requestByPost(url, maps, 8);
				System.out.println("result--->"+result);
				// The sentinels are plain strings rather than JSON, so they are checked before
				// parsing.
				if (result.equals("-8")) {
					state = "未检测到网络,请检测网络";
				} else if (result.equals("-9")) {
					state = "网络连接超时,请检测网络";
				} else {
					JSONObject jsonObject = new JSONObject(result);
					state = jsonObject.getString("state")+","+jsonObject.getString("id");
				}
			} catch (Exception e) {
				state = e.getMessage();
			}
			return state;
		}
		
		/**
		 * Returns the server's state string on success and "false" on a sentinel reply or any
		 * exception, so callers compare text rather than a boolean.
		 */
		public static String comment_delete(int userid,String commentid){
			 Map<String,String> maps = new HashMap<String,String>();
			 maps.put("userid",userid+"");
			 maps.put("commentid",commentid);
			 String res = null;
				try{
					String result = httpclient.requestByPost("http://203.0.113.1/api/comment/comment_del.php", maps,8);
					System.out.println("delete--->"+result+"---"+userid+"---"+commentid);
		        	if(result.equals("-8")||result.equals("-9")){
		        		res = "false";
		        	}else{
		        		JSONObject jsonObject1 = new JSONObject(result);
		        		res = jsonObject1.getString("state");
		        	}
				}catch(Exception e){
					e.printStackTrace();
					res = "false";
				}
			return res;
		}
		
		
}
