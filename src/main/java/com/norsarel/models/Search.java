/*
 * Plain holder for one keyword search hit: a numeric shop id plus name, caixi, area and address
 * strings, each read and written through a matching accessor.
 */
package com.norsarel.models;

/**
 * One keyword search result (shop_search.php).
 */
public class Search {
	/**
	 * shopid stays 0 until setShopid is called.
	 */
	private int shopid;
	private String name;
	private String caixi;
	private String area;
	private String address;

	public int getShopid() {
		return shopid;
	}

	public void setShopid(int shopid) {
		this.shopid = shopid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaixi() {
		return caixi;
	}

	public void setCaixi(String caixi) {
		this.caixi = caixi;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
