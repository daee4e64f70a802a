/*
 * Keeps one UUID for the app and shares it through the user_data content providers of a list of
 * packages. initialize reads it from this app's own provider. searchUUIDFile looks for it in the
 * other listed packages' providers, and createNewUUID makes a fresh random one. Whenever a value
 * is set, found or created, createUUIDFile writes it to every listed provider.
 */
package com.veldevo.crossword;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.veldevo.BsSDK.BsLog;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UserData {
	
	public static final String TAG = "UserData";
	private static final String UUID_FILE_NAME = "xU9tuStA";
	
	private String androidUUID = null;
	
	public void initialize( Context context ) {
		// 取得
		androidUUID = loadUUID( context, ShareProvider.USERDATA.CONTENT_URI );
	}
	
	public void setUUID( Activity activity, String inUUID, List<String> shareCheckPkgName ) {
		this.androidUUID = inUUID;
		createUUIDFile( activity, shareCheckPkgName );
	}

	public String getUUID() {
		return this.androidUUID;
	}
	
	/**
	 * Returns the uuid of the first row, or null when the provider gives no cursor or no rows or
	 * throws; errors are logged and the cursor is always closed.
	 */
	public String loadUUID( Context context, Uri contentUri ) {
		String value = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query( contentUri, null, null, null, null );
			if( cursor != null && cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				value = cursor.getString( cursor.getColumnIndexOrThrow(ShareProvider.USERDATA.Columns.UUID) );
			}
		} catch (Exception e) {
			BsLog.error(TAG, "loadUUID error : " + e);
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * Looks only at the first row: it updates that row by _id when its uuid differs, inserts when
	 * the table is empty and does nothing for a null cursor. androidUUID must be set, or equals
	 * throws and the error is only logged.
	 */
	private void saveUUID( Context context, Uri contentUri ) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query( contentUri, null, null, null, null );
			if( cursor != null ) {
				ContentValues values = new ContentValues();
				values.put("uuid", this.androidUUID);
				if( cursor.getCount() > 0 ) {
					// 既存データと異なれば更新
					cursor.moveToFirst();
					int colid = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					String storedUUID = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
					if( this.androidUUID.equals(storedUUID) == false ) {
						// 更新
						context.getContentResolver().update(contentUri, values, "_id=?", new String[]{""+colid});
					}
				} else {
					// インサート
					context.getContentResolver().insert(contentUri, values);
				}
			}
		} catch (Exception e) {
			BsLog.error(TAG, "saveUUID error : " + e);
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Skips this app's own package and stops at the first non-empty UUID, adopting it and writing
	 * it to all listed providers. When nothing qualifies, the last value read is returned, which
	 * may be null or empty.
	 */
	public String searchUUIDFile( Activity activity, List<String> shareCheckPkgName ) {
		String foundUUID = null;
		Iterator<String> it = shareCheckPkgName.iterator();
		while( it.hasNext() ) {
			String checkPkgName = it.next();
			if( checkPkgName.equals( activity.getPackageName() ) ) continue;
			
			try {
				// Builds the authority as package name plus ".shareprovider", the same pattern
				// ShareProvider.AUTHORITY follows for this app.
				String authority = checkPkgName+".shareprovider";
				Uri contentUri = Uri.parse("content://"+authority+"/user_data");
				foundUUID = loadUUID( activity, contentUri );
				if( foundUUID != null && foundUUID.length() > 0 ) {
					// 発見したので自身に保存して終了
					androidUUID = foundUUID;
					createUUIDFile( activity, shareCheckPkgName );
					break;
				}
			} catch (Exception e) {
				BsLog.error(TAG, "searchUUIDFile : " + checkPkgName + " : error : " + e);
			}
		}
		return foundUUID;
	}
	
	public void createNewUUID( Activity activity, List<String> shareCheckPkgName ) {
		// 作成
		String newUUID = createRandomUUID();
		BsLog.error(TAG, "createNewUUID" );
		androidUUID = newUUID;
		// 作成したものをファイルに書き込み
		createUUIDFile( activity, shareCheckPkgName );
	}
	
	public String createRandomUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Writes to every listed package, this app's own included; each failure is logged and the loop
	 * moves on, so one missing provider does not block the rest.
	 */
	private void createUUIDFile( Activity activity, List<String> shareCheckPkgName ) {
		// ShareProviderのパッケージを参照して書き込んでおく！
		Iterator<String> it = shareCheckPkgName.iterator();
		while( it.hasNext() ) {
			String checkPkgName = it.next();
			try {
				String authority = checkPkgName+".shareprovider";
				Uri contentUri = Uri.parse("content://"+authority+"/user_data");
				saveUUID( activity, contentUri );
			} catch (Exception e) {
				BsLog.error(TAG, "createUUIDFile : " + checkPkgName + " : error : " + e);
			}
		}		
	}
}
