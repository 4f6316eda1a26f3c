/*
 * Fetches public notices and changes a friend's state over HTTP POST, parsing the JSON replies.
 * listNotice builds Notice objects from the reply's "result" array. handleFriend is static and
 * reduces its reply to the "state" string or "false".
 */
package com.norsarel.api;

import com.norsarel.models.Notice;
import com.norsarel.util.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class op_notice {
	
	/**
	 * Holds the raw body of the latest listNotice response and is overwritten on each call.
	 */
	private String result = null;
	
	public List<Notice> listNotice(){
		String apiURL="http://203.0.113.10/api/msg/public.php";
		List<Notice> list=new ArrayList<Notice>();
		try {
			result = httpclient.requestByPost(apiURL, null, 10000);
			JSONObject jso= new JSONObject(result);
			JSONArray jsa= jso.getJSONArray("result");
			for(int i=0;i<jsa.length();i++){
				JSONObject item=jsa.getJSONObject(i);
				if (item!=null) {
					Notice notice=new Notice();
					notice.setTitle(item.getString("title"));
					notice.setDescr(item.getString("descr"));
					notice.setBdate(item.getString("bdate"));
					notice.setEdate(item.getString("edate"));
					list.add(notice);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing key, ends parsing but keeps notices already added,
			// so an empty list can mean no notices or an error.
			e.printStackTrace();
		}
		return list;
	}
	
	public static String handleFriend(String uid, String fuid,String action){
		//请求API更改好友状态
		String result=null;
		String apiURL="http://203.0.113.10/api/friend/friend_state_chg.php";
		Map<String, String> maps=new HashMap<String, String>();
		maps.put("uid", uid);
		maps.put("fuid", fuid);
		System.out.println("uid--->"+uid+"  fuid--->"+fuid);
		maps.put("action",action );
		try {
			String res = httpclient.requestByPost(apiURL, maps,8);	
			// A body of "-8" or "-9" maps to "false" without parsing, as does any exception.
			if(res.equals("-8") || res.equals("-9")){
				result="false";
			}else{
				JSONObject jso= new JSONObject(res);	
				result=jso.getString("state");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result="false";
		}
		return result;
	}
}
