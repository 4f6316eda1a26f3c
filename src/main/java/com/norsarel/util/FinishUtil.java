/*
 * Application subclass that keeps a list of registered activities so they can be closed together,
 * and holds app-wide values (download flag, server and current version, message, apk url, shop id,
 * latitude, longitude, picture count) behind getters and setters. Activities enter through
 * putinActivity and leave through removeActivity; allFinish finishes each one not already
 * finishing and empties the list.
 */
package com.norsarel.util;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class FinishUtil extends Application {
	private boolean isDownload = false;
	private float serverVersion = 1.0f;
	private float currentVersion = 1.0f;
	private String message = null;
	private String apkurl = null;
	private int shopid = 0;
	private String lat = null;
	private String lng = null;
	private int pic_count = 0;
	
	/**
	 * Registered activities stay referenced here until removeActivity or allFinish drops them;
	 * adding the same one twice stores it twice.
	 */
	private List<Activity> activitys = new ArrayList<Activity>();
    
    public List<Activity> getActivitys(){
    	return activitys;
    }
    public void putinActivity(Activity t){
    	activitys.add(t);
    }
    public void removeActivity(Activity t){
    	activitys.remove(t);
    }
    public void allFinish(){
    	// Nothing registered: returns without touching anything.
    	if(activitys==null||activitys.isEmpty()){
    		return;
    	}
    	for (Activity activity : activitys) {
    		if (!activity.isFinishing()) {
    			activity.finish();
    		}
    	}
    	// Cleared after the loop rather than inside it, since removing during a for-each would
    	// throw ConcurrentModificationException.
    	activitys.clear();
    }
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	
	public float getServerVersion() {
		return serverVersion;
	}
	public void setServerVersion(float serverVersion) {
		this.serverVersion = serverVersion;
	}
	public float getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(float currentVersion) {
		this.currentVersion = currentVersion;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getApkurl() {
		return apkurl;
	}
	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}
	
	public int getShopid() {
		return shopid;
	}
	public void setShopid(int shopid) {
		this.shopid = shopid;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public int getPic_count() {
		return pic_count;
	}
	public void setPic_count(int pic_count) {
		this.pic_count = pic_count;
	}

	
}
