/*
 * Holds a shop's name, area, type, a date string and a left/right view flag for list display, with
 * underscore-named accessors over each field and no serialization support.
 */
package com.norsarel.models;

public class UShopInfoEntity {
	
	/**
	 * Defaults to true, so the no-argument constructor yields a left-side entry.
	 */
	private boolean isViewLeft = true;
	private String shop_type;
	private String shop_name;
	private String shop_area;
	private String dateline;
	
	public UShopInfoEntity() {}
	
	/**
	 * Sets name, area, date and view side; shop_type stays null until set_Shoptype is called.
	 */
	public UShopInfoEntity(String name,String area,String dateline,boolean isviewleft) {
		this.shop_name = name;
		this.shop_area = area;
		this.dateline  = dateline;
		this.isViewLeft = isviewleft;
	}
	public String get_Shopname(){
		return shop_name;
	}
	
	public void set_Shopname(String name){
		this.shop_name = name;
	}
	
	public String get_Shoparea(){
		return shop_area;
	}
	
	public void set_Shoparea(String area){
		this.shop_area = area;
	}
	
	public String get_Dateline(){
		return dateline;
	}
	
	public void set_Dateline(String data){
		this.dateline = data;
	}
	
	public String get_Shoptype(){
		return shop_type;
	}
	
	public void set_Shoptype(String type){
		this.shop_type = type;
	}
	
	/**
	 * Returns isViewLeft, so true means the left view.
	 */
	public boolean get_ViewType(){
		return isViewLeft;
	}
	
	public void set_ViewType(boolean type){
		this.isViewLeft = type;
	}
}
