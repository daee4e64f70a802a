/*
 * Creates and opens the SQLite database behind ShareProvider, which holds one table, user_data,
 * with an autoincrement _id and a uuid text column.
 */
package com.veldevo.crossword;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShareDbHelper extends SQLiteOpenHelper {
	 
	private static final String DB_NAME = "btd_share_db";
	private static final int DB_VERSION = 1;
	/**
	 * Table and column names here must stay in step with TABLE_NAME, COLUMN_ID and COLUMN_NAME1
	 * below.
	 */
	private static final String CREATE_STRING = "CREATE TABLE user_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT);";

	public static final String TABLE_NAME = "user_data";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME1 = "uuid";

	// コンストラクタ
	public ShareDbHelper( Context context ) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	// 初回起動時に呼ばれ、DBバージョンから実際のテーブルを定義する
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_STRING);
	}
	
	// バージョンアップ時に呼ばれるメソッド
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
