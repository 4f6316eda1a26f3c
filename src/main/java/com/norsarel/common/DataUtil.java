/*
 * Shared constants: user type codes, display choices paired with query values, share options, a
 * distance and a 480×800 size.
 */
package com.norsarel.common;

public class DataUtil { 
	
	public final static String DOWNLOAD_URL="http://download.example/app";
	public final static String ANDROID="#莞吃莞喝Android版#";
	public final static int ZJ_TYPE=1;
	public final static int NM_TYPE=2;
	public final static int USER_TYPE=0;
	
	/**
	 * averages[i] is shown to the user and avearage_values[i] is its matching value, so both
	 * arrays must keep the same length and order.
	 */
	public final static String[] averages=new String[]{"<=20","20-50","50-100","100以上"};
	public final static String[] avearage_values=new String[]{"c1","c2","c3","c4"};
	
	public final static String[] gives=new String[]{"赠给莞吃莞喝好友","其它方式转赠"};
	
	public final static float DISTANCE=500;
	
	public final static float WIDTH=480;
	public final static float HEIGHT=800;
	
}
