/*
 * Looks up a user profile and checks or creates friend links by posting form maps over HTTP and
 * reading fields from the JSON reply. Unlike op_comment, its methods are instance methods and
 * share no state.
 */
package com.norsarel.api;

import com.norsarel.models.UserInfo;
import com.norsarel.util.StringUtil;
import com.norsarel.util.httpclient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class op_exportinfo {

    /**
     * Returns null on a sentinel reply or when the request or parsing throws; otherwise a UserInfo
     * whose missing fields come back from optString as empty strings.
     */
    public UserInfo getUserInfo(String userid){
		String url = "http://203.0.113.1/api/user/user_get.php";
    	UserInfo userInfo =null;
    	Map<String ,String> maps = new HashMap<String,String>();
    	maps.put("userid", userid);
		try {
			String result = httpclient.requestByPost(url, maps, 8);
			if(result.equals("-8")||result.equals("-9")){
				return null;
			}
			JSONObject jsonObject = new JSONObject(result);
			if(jsonObject!=null){
				userInfo = new UserInfo();
				userInfo.setAvatarsamll(jsonObject.optString("avatarsmall"));
				// Empty description, name, area and food fields get placeholder text so these
				// profile fields are never blank.
				userInfo.setDescr(StringUtil.isNullOrEmpty(jsonObject.optString("descr"))?"暂无个人简介":jsonObject.optString("descr"));
				userInfo.setUserName(StringUtil.isNullOrEmpty(jsonObject.optString("username"))?"暂无":jsonObject.optString("username"));
				userInfo.setAvatarlarge(jsonObject.optString("avatarlarge"));
				userInfo.setQq(jsonObject.optString("qq"));
				userInfo.setLikeareaname(StringUtil.isNullOrEmpty(jsonObject.optString("likeareaname"))?"暂无":jsonObject.optString("likeareaname"));
				userInfo.setLikefoodname(StringUtil.isNullOrEmpty(jsonObject.optString("likefoodname"))?"暂无":jsonObject.optString("likefoodname"));	
				userInfo.setUserlevel(jsonObject.optString("userlevel"));	
				userInfo.setUserId(jsonObject.optString("userid"));	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return userInfo;
    }
    
    /**
     * The result starts as "2", which is returned when the request throws; otherwise the server's
     * friendstate string is returned.
     */
    public String isFriend(int uid,int fuid){
		String url = "http://203.0.113.1/api/friend/friend_check.php";
    	String res = "2";
    	 Map<String,String> maps = new HashMap<String,String>();
    	 maps.put("uid",uid+"");
    	 maps.put("fuid",fuid+"");
		try {
			String result = httpclient.requestByPost(url,maps,8);
        	if(result.equals("-8")||result.equals("-9")){
        		res = "-1";
        	}
        	JSONObject jsonObject = new JSONObject(result);
			res = jsonObject.getString("friendstate");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return res;
    }
    
    /**
     * The caller builds the whole form map; the method returns the server's state string, or
     * "false" when the request or parsing fails.
     */
    public String addFriend(Map<String,String> maps){
		String url = "http://203.0.113.1/api/friend/friend_add.php";
		String res = null;
		try {
			String result = httpclient.requestByPost(url,maps,8);
        	if(result.equals("-8")||result.equals("-9")){
        		res = "false";
        	}
        	JSONObject jsonObject = new JSONObject(result);
			res = jsonObject.getString("state");
		} catch (Exception e) {
			e.printStackTrace();
			res = "false";
		} 
		return res;
    }
	
}
