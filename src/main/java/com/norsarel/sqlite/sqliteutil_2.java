/*
 * Defines the schema of the database opened by the cache, shop and box-cache classes: cache (var,
 * value), shopinfo (shopid, value) and boxcache (autoincrement id plus title, type, time, shopid,
 * value). The constructors chain down to SQLiteOpenHelper, and the name-only form fixes the
 * version at 2. The platform calls onCreate for a new file and onUpgrade when the stored version
 * is lower, on the first getReadableDatabase or getWritableDatabase call.
 */
package com.norsarel.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class sqliteutil_2 extends SQLiteOpenHelper{
	
	/**
	 * Version taken by the two-argument constructor, which boxcache_op, cache_op and shop_op all
	 * use; raising it makes existing files run onUpgrade.
	 */
	private static final int VERSION = 2;
	
	public sqliteutil_2(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	
	public sqliteutil_2(Context context, String name, int version){
		this(context, name, null, version);
	}
	
	
	
	public sqliteutil_2(Context context, String name){
		this(context, name, VERSION);		
	}
	
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        System.out.println("create a Database");
        //创建缓存表 
        String createEventTalbe = "create table cache(" +
				"var varchar(50), " +
				"value text )" ;
        
      //创建店铺数据表 
        String createEventTalbe2 = "create table shopinfo(" +
				"shopid int, " +
				"value text )" ;
        
        
    //创建缓存盒子表 
        String createEventTalbe3 = "create table boxcache(" +
				"id integer primary key autoincrement, " +
				"title varchar(100), " +
				"type varchar(10), " +
				"time varchar(20), " +
				"shopid varchar(20), " +
				"value text )" ;
        
        
        
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any of these statements fails
        // no table is kept.
        db.execSQL(createEventTalbe);
        db.execSQL(createEventTalbe2);
        db.execSQL(createEventTalbe3);
		
	}
	
	



	


	
	
	
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVerison, int newVerison) {
		 System.out.println("update a Database");
		 //创建缓存表 
        String createEventTalbe = "create table if not  exists  cache(" +
				"var varchar(50), " +
				"value text )" ;        
      //创建店铺数据表 
        String createEventTalbe2 = "create table if not  exists  shopinfo(" +
				"shopid int, " +
				"value text )" ;
        
      //创建缓存盒子表 
        String createEventTalbe3 = "create table if not  exists  boxcache(" +
				"id integer primary key autoincrement, " +
				"title varchar(100), " +
				"type varchar(10), " +
				"time varchar(20), " +
				"shopid varchar(20), " +
				"value text )" ;
        
        // "if not exists" makes the upgrade add only tables missing from the older file; existing
        // tables keep their rows and columns. For example, a file that already has cache gains
        // just shopinfo and boxcache.
        db.execSQL(createEventTalbe);
        db.execSQL(createEventTalbe2);
        db.execSQL(createEventTalbe3);
        
		
	}
	
	
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	
	@Override
	public synchronized void close() {
		super.close();
	}




	
	
	
	

}
