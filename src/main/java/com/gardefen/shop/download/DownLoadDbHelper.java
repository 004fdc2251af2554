/*
 * Defines the download.db schema. downfile holds file name, url, length and finished, and
 * downthread holds threadId, start, end, completed and url. Columns other than _id have no
 * declared type, so SQLite keeps each value in the type it was given.
 */
package com.gardefen.shop.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建数据库表和线程信息表
 * 
 */

public class DownLoadDbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "download.db";
	public static final String FILEINFO_TABLE_NAME = "downfile";
	public static final String THREAD_TABLE_NAME = "downthread";
	/**
	 * onCreate runs only when no database file exists, and onUpgrade does nothing. Changes to
	 * these statements therefore reach only newly created databases unless VERSION and onUpgrade
	 * change together.
	 */
	public static final int VERSION = 1;
	public static final String CREATE_FILEINFO_TABLE_SQL =
			"create table downfile(_id integer primary key autoincrement ," 
			+ "fileName, "
			+ "url, "
			+ "length, "
			+ "finished)";
	
	public static final String CREATE_THREAD_TABLE_SQL = 
			"create table downthread(_id integer primary key autoincrement, "
			+ "threadId, "
			+ "start , "
			+ "end, "
			+ "completed, "
			+ "url)";

	public DownLoadDbHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_FILEINFO_TABLE_SQL);
		db.execSQL(CREATE_THREAD_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
