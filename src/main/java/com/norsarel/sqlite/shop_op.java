/*
 * Reads, updates and deletes the value stored for a shop in the shopinfo table, keyed by shopid.
 * Each method uses its own connection and closes it before returning; rows are only read, changed
 * or removed here.
 */
package com.norsarel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class shop_op {
	
	private sqliteutil_2 sqlite;
	private SQLiteDatabase db;
	
	private static final String DBNAME = "gcgh_sqlite";
	private static final int VERSION = 2;
	
	
	public shop_op(Context context)
	{		
		sqlite = new sqliteutil_2(context,DBNAME);
	}
	
	
	public void closeDb(){
		if(db!=null){
			db.close();
		}
	}
	
	
	
	//缓存
	public String shop_select(String shopid){
		
		String value = "";
		db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("shopinfo", null, "shopid=?", new String []{shopid}, null, null, null);
		
		// With several rows for one shopid the last one read wins; an unknown shop yields the
		// empty string.
		while(cursor.moveToNext()){
			value = cursor.getString(cursor.getColumnIndex("value"));		
		}		
		cursor.close();
		db.close();
		return value;
	}
	
	
	//更新存在的字段
	public long shop_update(String shopid, String value){
		db = sqlite.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("shopid", shopid);
		values.put("value", value);
		String[] args = {String.valueOf(shopid)};		
		// Returns the number of rows changed, so 0 means no row for this shopid existed.
		long rowid = db.update("shopinfo", values, "shopid=?", args);		
		db.close();
		return rowid;
	}
	
	//删除
	public long shop_delete(String shopid){
		db = sqlite.getWritableDatabase();
		long rowid = db.delete("shopinfo", "shopid=?", new String[]{shopid});
		db.close();
		return rowid;
	}
	
	
	
	
	
	
	
	
}
