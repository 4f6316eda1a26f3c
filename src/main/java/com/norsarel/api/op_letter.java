/*
 * Sends an in-site message built from a Letter as a form post and returns the reply's state.
 */
package com.norsarel.api;

import com.norsarel.models.Letter;
import com.norsarel.util.httpclient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class op_letter {
	/**
	 * 发站内信
	 * @param letter
	 */
	public static String writeLetter(Letter letter){
		String urlString = "http://203.0.113.10/api/msg/message_send.php"; 
		String result = null;
		Map<String,String> maps =new HashMap<String,String>();
		maps.put("touid",letter.getTouid());  
		maps.put("fromuid",letter.getFromuid());
		maps.put("title", letter.getTitle());
		// The Letter's descr field is sent as the content parameter.
		maps.put("content",letter.getDescr());  
		try
        {
            result = httpclient.requestByPost(urlString, maps, 8);  
            // The two sentinel replies and any exception both become "false", so the result is
            // never null; otherwise it is the server's state string.
            if(result.equals("-8") || result.equals("-9")){
            	result = "false";
            }else{
            	JSONObject jsonobject = new JSONObject(result);
                result = jsonobject.getString("state");
            }  
        }  
        catch (Exception e)
        {  
            e.printStackTrace();
            result = "false";
        }  
        return result;  
	}
}
