/*
 * Exposes ShareDbHelper's user_data table as a content provider, so that UserData in this app and
 * in other packages can read and write the stored UUID through content URIs. Each operation picks
 * the table without looking at the URI and passes the selection and arguments straight to SQLite.
 * onCreate must run before anything else, because it builds the helper the other methods use.
 */
package com.veldevo.crossword;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class ShareProvider extends ContentProvider {

	public static final String AUTHORITY = "com.veldevo.crossword.shareprovider";
	ShareDbHelper helper;
	
	public static class USERDATA {
		public static class Columns {
			public static final String ID = "_id";
			public static final String UUID = "uuid";
		}
		public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/user_data" );
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete(ShareDbHelper.TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri res = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		// SQLite gives -1 when the insert fails, which leaves the result null; otherwise the row
		// id is appended, for example .../user_data/3.
		long rowId = db.insert(ShareDbHelper.TABLE_NAME, null, values);
		if(rowId >= 0) {
			res = Uri.withAppendedPath(uri, String.valueOf(rowId));
		}
		return res;
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database; that happens on the first get...Database
		// call.
		helper = new ShareDbHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ShareDbHelper.TABLE_NAME);
		// Maps each requested column to itself, and setStrict(true) makes the builder check
		// requests against this map; a null projection sets no map and returns every column.
		if (projection != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String col : projection) {
				map.put(col, col);
			}
			qb.setProjectionMap(map);
		}
		qb.setStrict(true);
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(ShareDbHelper.TABLE_NAME, values, selection, selectionArgs);
	}
}
