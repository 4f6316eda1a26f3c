/*
 * One draft row, kept in public String fields that callers read and write directly.
 */
package com.norsarel.models;

/** 草稿箱中的一条草稿（表 boxcache 的一行） */
public class boxinfo {
	public String id;
	public String title;
	public String type;
	public String time;
	public String shopid;
	public String value;
}
