/*
 * Reads and writes rows of the boxcache table through the shared sqliteutil_2 helper. Each data
 * method gets a connection from the helper, keeps it in db, runs one query, insert, update or
 * delete, and closes it before returning, so calls need no set order. closeDb only closes whatever
 * connection db last held. cache_add relies on cache_selectfirst to learn the id of the row it has
 * just written.
 */
package com.norsarel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsarel.models.boxinfo;

import java.util.ArrayList;

public class boxcache_op {
	
	private sqliteutil_2 sqlite;
	private SQLiteDatabase db;
	
	private static final String DBNAME = "gcgh_sqlite";
	private static final int VERSION = 3;
	
	
	public boxcache_op(Context context)
	{		
		sqlite = new sqliteutil_2(context,DBNAME);
	}
	
	
	public void closeDb(){
		if(db!=null){
			db.close();
		}
	}
	

	//缓存
	public String cache_select(String id){
		
		String value = "";
		db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("boxcache", null, "id=?", new String []{id}, null, null, null);
		
		// id is the primary key, so at most one row matches; with no match the empty string is
		// returned.
		while(cursor.moveToNext()){
			value = cursor.getString(cursor.getColumnIndex("value"));		
		}		
		cursor.close();
		db.close();
		return value;
	}
	
	
	//是否存在
	public boolean cache_exit(String id)
	{
		boolean opt = false;
		db = sqlite.getReadableDatabase();
		Cursor cursor = db.query("boxcache", null, "id=?", new String []{id}, null, null, null);
		 
		while(cursor.moveToNext()){
			// getColumnIndex gives a column position, not a stored count; boxcache has no xcount
			// column, so it is -1, which is nonzero, and opt becomes true as soon as one row with
			// this id is read.
			int xcount = cursor.getColumnIndex("xcount");
			if(xcount !=0){
				opt = true;
			}			
		}
		cursor.close();
		db.close();
		System.out.println("存在=>" + opt);
		return opt;
	}
	
	//缓存列表
		public ArrayList<boxinfo> cache_list(String type){
			
			// Stays null until the first row is read, so a type with no rows yields null rather
			// than an empty list.
			ArrayList<boxinfo> cache_list = null;
			boxinfo j = null;
			db = sqlite.getReadableDatabase();
			Cursor cursor = db.query("boxcache", null, "type=?", new String []{type}, null, null, "time asc");
				
			while(cursor.moveToNext()){
				if(cache_list == null){
					cache_list = new ArrayList<boxinfo>();
				}
				j = new boxinfo();
				// Appending "" turns each column into text; a NULL column read by getString
				// becomes the string "null".
				j.id = cursor.getInt(cursor.getColumnIndex("id"))+"";
				j.title = cursor.getString(cursor.getColumnIndex("title"))+"";
				j.type = cursor.getInt(cursor.getColumnIndex("type"))+"";
				j.time = cursor.getString(cursor.getColumnIndex("time"))+"";
				j.shopid = cursor.getString(cursor.getColumnIndex("shopid"))+"";
				j.value = cursor.getString(cursor.getColumnIndex("value"))+"";				
				cache_list.add(j);

			}		
			cursor.close();
			db.close();
			return cache_list;
		}
	
	
	//添加缓存
	public String cache_add(String title,String type,String time,String shopid,String value){		
		db = sqlite.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("type", type);
		values.put("time", time);
		values.put("shopid", shopid);
		values.put("value", value);
		long rowid = db.insert("boxcache", null, values);
		db.close();
		String opt = "";
		// insert returns -1 on failure, so only a successful write looks up the new id; otherwise
		// "" is returned.
		if(rowid>0){
			opt = cache_selectfirst()+"";
		}
		return opt;
	}
	
	
	//获取第一行ID
	public int cache_selectfirst(){
		int id = 0;
		db = sqlite.getReadableDatabase();
		// The limit clause rides at the end of the order-by argument, giving the single row with
		// the largest id; an empty table leaves id at 0.
		Cursor cursor = db.query("boxcache", null, null, null, null, null, "id desc limit 0,1");
		
		while(cursor.moveToNext()){
			id = cursor.getInt(cursor.getColumnIndex("id"));
		}		
		cursor.close();
		db.close();		
		return id;		
	}
	
	
	
	
	
	
	//更新存在的字段
	public long cache_update(String id,String title,String type,String time,String shopid,String value){
		db = sqlite.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("type", type);
		values.put("time", time);
		values.put("shopid", shopid);
		values.put("value", value);
		String[] args = {String.valueOf(id)};		
		// update returns the number of rows changed, not a row id: 1 when the id exists, 0 when it
		// does not.
		long rowid = db.update("boxcache", values, "id=?", args);		
		db.close();
		return rowid;
	}
	
	//删除
	public long cache_delete(String id){
		db = sqlite.getWritableDatabase();
		long rowid = db.delete("boxcache", "id=?", new String[]{id});
		db.close();
		return rowid;		
	}
	
	
	
}
