/*
 * Opens the app's SQLite database velrabex.db at schema version 6 through one shared helper from
 * getInstance. onCreate builds four tables. onUpgrade drops all four and recreates them, so every
 * version bump erases the stored rows, including download records.
 */
package com.draratia.pkapp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySql extends SQLiteOpenHelper {
	
	private static MySql mInstance = null;

	public MySql(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public static synchronized MySql getInstance(Context context) {
		if (mInstance == null) {
			// The helper keeps the first caller's context for as long as the singleton lives.
			mInstance = new MySql(context, "velrabex.db", null, 6);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// person is keyed by name and downloadInfo by url, so inserting a second row with the same
		// name or url conflicts.
		db.execSQL("create table person( id integer   ,name varchar(20) primary key)");
		db.execSQL("create table city( cityCode integer ,city varchar(20),lat varchar(20),lng varchar(20),visitCount integer)");
		db.execSQL("create table downloadInfo( "
				+ "url varchar(200)  primary key,"
				+ "compelete integer," + "progress varchar(10),"
				+ "length integer," + "name  varchar(30),"
				+ "album_id varchar(10))");
		
		db.execSQL("create table article_offline( "
				+ "url varchar(200)  primary key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS city");
			db.execSQL("DROP TABLE IF EXISTS person");
			db.execSQL("DROP TABLE IF EXISTS downloadInfo");
			db.execSQL("DROP TABLE IF EXISTS article_offline");
		     onCreate(db);
		}

	}

}
