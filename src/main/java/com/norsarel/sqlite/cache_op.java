/*
 * Key-value store over the cache table in the gcgh_sqlite database, keyed by var. Each method gets
 * a connection from sqliteutil_2, runs one statement and closes it, except cache_exit, which
 * closes only its cursor and leaves db open until closeDb or the next call.
 */
package com.norsarel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class cache_op {
	
	private sqliteutil_2 sqlite;
	private SQLiteDatabase db;
	
	private static final String DBNAME = "gcgh_sqlite";
	private static final int VERSION = 2;
	
	
	public cache_op(Context context)
	{		
		sqlite = new sqliteutil_2(context,DBNAME);
	}
	
	
	public void closeDb(){
		if(db!=null){
			db.close();
		}
	}
	
	
	
	//缓存
	public String cache_select(String var){
		
		String value = "";
		db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("cache", null, "var=?", new String []{var}, null, null, null);
		
		// var has no unique constraint, so when several rows share it the last one read supplies
		// the value; no match gives "".
		while(cursor.moveToNext()){
			value = cursor.getString(cursor.getColumnIndex("value"));		
		}		
		cursor.close();
		db.close();
		return value;
	}
	
	
	//是否存在
	public boolean cache_exit(String var)
	{
		boolean opt = false;
		db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("cache", null, "var=?", new String []{var}, null, null, null);
		 
		while(cursor.moveToNext()){
			// This is the column's position, not a value; cache has no xcount column, so it is -1
			// and any matching row makes opt true.
			int xcount = cursor.getColumnIndex("xcount");
			if(xcount !=0){
				opt = true;
			}			
		}
		cursor.close();
		System.out.println("存在=>" + opt);
		return opt;
	}
	

	
	
	//添加缓存
	public long cache_add(String var, String value){		
		db = sqlite.getWritableDatabase();
		long rowid = 0;
		ContentValues values = new ContentValues();
		values.put("var", var);
		values.put("value", value);		
		// Returns the new row id, or -1 if the insert fails; a second row with the same var can be
		// added.
		rowid = db.insert("cache", null, values);		
		db.close();			
		return rowid;
	}
	
	
	//更新存在的字段
	public long cache_update(String var, String value){
		db = sqlite.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("var", var);
		values.put("value", value);
		String[] args = {String.valueOf(var)};
		
		// Rewrites every row whose var matches, keeping var unchanged, and returns how many rows
		// changed; 0 means no row had this var.
		long rowid = db.update("cache", values, "var=?", args);		
		db.close();
		return rowid;
	}
	
	//删除
	public long cache_delete(String var){
		db = sqlite.getWritableDatabase();
		long rowid = db.delete("cache", "var=?", new String[]{var});
		db.close();
		return rowid;
	}
	
	
	
}
