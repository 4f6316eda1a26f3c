/*
 * Sends point actions for a user to the integral API as form posts and reads the awarded values
 * from the JSON reply. Replies of exactly "-8" or "-9" skip parsing, and any failure leaves the
 * default result.
 */
package com.norsarel.api;

import com.norsarel.util.httpclient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class op_integral {
	
		/**
		 * 传入参数為字符串
		 * @param userId 用户ID
		 * @param action 积分动作
		 * @return 积分与经验
		 */
	    public static int[] getIntegral(String userId, String action) {
	    	String result = null;
	    	// Both slots start at 0, so the -8 or -9 replies, a null result or a parse failure all
	    	// return {0, 0}; index 0 holds credit, index 1 experience.
	    	int[] results = new int[2];
	    	Map<String,String> maps =new HashMap<String,String>();
			maps.put("userid",userId);  
			maps.put("action",action);  
	    	String requestUrl = "http://203.0.113.10/api/integral/integral_increase.php"; 
	    	try {
				result = httpclient.requestByPost(requestUrl, maps, 8);
				
				if(result.equals("-8") || result.equals("-9")){
					
				}else{
					JSONObject jsonobject = new JSONObject(result); 
					int credit = jsonobject.getInt("credit");
					int experience = jsonobject.getInt("experience");
					results[0] = credit;
					results[1] = experience;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return results;
	    }
	    
	    public static String addjf(String userId, String action, String remark, String shopid, String lat, String lng){
	    	String jf = "";
	    	Map<String,String> maps =new HashMap<String,String>();
			maps.put("userid",userId);  
			maps.put("action",action); 
			maps.put("remark",remark); 
			maps.put("shopid",shopid); 
			maps.put("lat",lat); 
			maps.put("lng",lng); 
			String url = "http://203.0.113.10/api/integral/add_jf.php";
			try{
				String result = httpclient.requestByPost(url, maps, 8);
				if(result.equals("-8") || result.equals("-9")){
					
				}else{
					System.out.println("result->" + result);
					JSONObject jsonobject = new JSONObject(result);
	    			String state = jsonobject.getString("state");
	    			// jf is read before state is checked, so a reply without jf returns "" even
	    			// when state is true; only state "true" replaces the empty default.
	    			String jff = jsonobject.getString("jf");
					if("true".equals(state)){
						jf = jff;
					}
				}
				
			}  
	        catch (Exception e)
	        {  
	            e.printStackTrace();
	        }
			return jf;
	    }
}
