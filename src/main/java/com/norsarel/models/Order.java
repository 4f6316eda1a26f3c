/*
 * Plain mutable holder for one ranking category tile: an int id and type, a display name, a
 * picture address and the picture's width and height. Each field is filled through its own setter;
 * ttype can be set but has no getter, so it cannot be read back.
 */
package com.norsarel.models;

/**
 * One ranking category tile (rank_type.php).
 */
public class Order {
	private int tid;
	private int ttype;
	private String name;
	private String picurl;
	/**
	 * Width and height are ints with no unit fixed here, and stay 0 until set.
	 */
	private int pwidth;
	private int pheight;

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public void setTtype(int ttype) {
		this.ttype = ttype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public int getPwidth() {
		return pwidth;
	}

	public void setPwidth(int pwidth) {
		this.pwidth = pwidth;
	}

	public int getPheight() {
		return pheight;
	}

	public void setPheight(int pheight) {
		this.pheight = pheight;
	}
}
