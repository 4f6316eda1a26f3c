/*
 * Returns the uppercased first non-blank character when it is an ASCII letter; null, blank or
 * other input yields "#".
 */
package com.norsarel.util;

import java.util.regex.Pattern;

public class Alpha {
	
	public static String getAlpha(String pinyin){
		
		if(pinyin==null) return "#";
		if(pinyin.trim().length()==0) return "#";
		char c=pinyin.trim().substring(0, 1).charAt(0);
		Pattern pattern=Pattern.compile("^[A-Za-z]+$");
		if(pattern.matcher(c+"").matches()){
			
			return (c+"").toUpperCase(); 
		
		}else{
			return "#";
		}
		
	}

}
