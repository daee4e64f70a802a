// Stand-in for the maker's SDK (com.veldevo.BsSDK): user authentication against the portal server.
package com.veldevo.BsSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

public class BsTableGamesAuth3
{
	/** キャリアのWebログイン画面を閉じた時の通知 */
	public interface CarrierWebViewEventListener
	{
		void onCancel();
	}

	private static final BsTableGamesAuth3 s_Instance = new BsTableGamesAuth3();
	public static BsTableGamesAuth3 get() { return s_Instance; }

	private SharedPreferences m_Pref;
	private volatile String m_strUID = "", m_strUUID = "", m_strCarrierKey = "", m_strIDFA = "";
	private volatile int m_nCarrierID = 0, m_nReceiptTakeover = 0;
	private int m_nConnectState = 0;				// 0:未接続 1:通信中 2/-1/-2/-3/-4:結果
	private volatile int m_nInternalError = 0;
	private volatile JSONObject m_Reply = new JSONObject();	// 最後の認証応答
	private CarrierWebViewEventListener m_Listener;

	/** 保存値を読み込む。会員として保存されていれば1 */
	public synchronized int init( Activity activity, int layoutResId, int viewResId )
	{
		m_Pref = activity.getApplicationContext().getSharedPreferences( "BsTableGamesAuth3", Context.MODE_PRIVATE );
		m_strUID = m_Pref.getString( "uid", "" );
		m_nCarrierID = m_Pref.getInt( "carrier", 0 );
		m_strCarrierKey = m_Pref.getString( "carrier_key", "" );
		m_Reply = new JSONObject();
		return m_Pref.getBoolean( "member", false ) ? 1 : 0;
	}

	private void save()
	{
		if( m_Pref != null ) m_Pref.edit().putString( "uid", m_strUID ).putInt( "carrier", m_nCarrierID ).putString( "carrier_key", m_strCarrierKey ).apply();
	}

	public void setCarrierWebViewEventListener( CarrierWebViewEventListener listener ) { m_Listener = listener; }
	public void setStrIDFA( String id ) { m_strIDFA = id == null ? "" : id; }
	public void setUUID( String uuid ) { m_strUUID = uuid == null ? "" : uuid; }
	public void setReceiptTakeover( int value ) { m_nReceiptTakeover = value; }
	public synchronized void setUID( String uid ) { m_strUID = uid == null ? "" : uid; save(); }

	public synchronized void setUseCarrier( int carrierId, String carrierKey, boolean save )
	{
		m_nCarrierID = carrierId;
		m_strCarrierKey = carrierKey == null ? "" : carrierKey;
		if( save ) save();
	}

	public String getUID() { return m_strUID; }
	public int getCarrierID() { return m_nCarrierID; }
	public String getReceipt() { return m_nCarrierID == 23 ? m_strCarrierKey : ""; }
	public boolean isExistUID() { return !m_strUID.isEmpty(); }
	public boolean isSucceededLoginOnWebView() { return false; }	// キャリアのWebログインは作らない

	/** 認証フォームを共有BsHttpでPOSTする */
	public synchronized void connect( String url, int appId, int versionCode )
	{
		m_Reply = new JSONObject();
		m_nInternalError = 0;
		String body = "uid=" + enc( m_strUID ) + "&uuid=" + enc( m_strUUID ) + "&carrier=" + m_nCarrierID
				+ "&carrier_key=" + enc( m_strCarrierKey ) + "&idfa=" + enc( m_strIDFA ) + "&app_id=" + appId
				+ "&version=" + versionCode + "&receipt_takeover=" + m_nReceiptTakeover;
		BsHttp.get().connect( url, body );
		m_nConnectState = 1;
	}

	private static String enc( String s )
	{
		try { return URLEncoder.encode( s, "UTF-8" ); } catch( Exception e ) { return ""; }
	}

	/** 1:通信中 2:完了 -1:通信失敗 -2:エラー -3:アプリ終了 -4:サーバーメッセージ */
	public synchronized int getConnectState()
	{
		if( m_nConnectState != 1 ) return m_nConnectState;
		int state = BsHttp.get().getState();
		if( state == 3 ) return 1;
		if( state != 1 ) {
			m_nInternalError = -1;
			return m_nConnectState = -1;
		}
		try {
			JSONObject r = new JSONObject( BsHttp.get().getString().trim() );
			m_nInternalError = r.optInt( "error" );
			if( !r.optString( "uid" ).isEmpty() ) m_strUID = r.optString( "uid" );
			if( r.optInt( "carrier" ) != 0 ) m_nCarrierID = r.optInt( "carrier" );
			save();
			if( m_Pref != null ) m_Pref.edit().putBoolean( "member", r.optInt( "status" ) == 1 ).apply();
			m_Reply = r;
			m_nConnectState = r.optInt( "result", -2 );
		} catch( Exception e ) {
			m_nConnectState = -2;
		}
		return m_nConnectState;
	}

	/** 通信中なら中断する(応答の内容は残す) */
	public synchronized void cancel()
	{
		if( m_nConnectState == 1 ) {
			BsHttp.get().cancel();
			m_nConnectState = 0;
		}
	}

	private JSONObject sub( String key )
	{
		JSONObject o = m_Reply.optJSONObject( key );
		return o != null ? o : new JSONObject();
	}

	public int getInternalErrorCode() { return m_nInternalError; }
	public int getUserStatus() { return m_Reply.optInt( "status" ); }
	public String getMessage() { return m_Reply.optString( "message" ); }
	public String getUserID() { return m_Reply.optString( "user_id" ); }
	public int getCourse() { return m_Reply.optInt( "course" ); }
	public boolean isPaidMember() { return m_Reply.optBoolean( "paid" ); }
	public boolean isCarrierMember()
	{
		int c = m_Reply.optInt( "carrier" );
		return getUserStatus() == 1 && ( c == 20 || c == 21 );
	}
	public int getSubscriptionPaymentState() { return m_Reply.optInt( "subscription_payment_state" ); }
	public String getMaintenanceURL() { return m_Reply.optString( "maintenance_url" ); }
	public boolean isExistMaintenanceURL() { return !getMaintenanceURL().isEmpty(); }

	public int getUpdateKind() { return sub( "update" ).optInt( "kind" ); }
	public boolean isExistUpdate() { return getUpdateKind() != 0; }
	public String getUpdateMessage() { return sub( "update" ).optString( "message" ); }
	public String getUpdateURL() { return sub( "update" ).optString( "url" ); }
	public String getUpdateCancelMessage() { return sub( "update" ).optString( "cancel_message" ); }

	public String getNewsTitle() { return sub( "news" ).optString( "title" ); }
	public String getNewsMessage() { return sub( "news" ).optString( "message" ); }
	public boolean isNews() { return !getNewsTitle().isEmpty() || !getNewsMessage().isEmpty(); }

	public String[] getTipsMessages()
	{
		JSONArray a = m_Reply.optJSONArray( "tips" );
		String[] tips = new String[a == null ? 0 : a.length()];
		for( int i = 0; i < tips.length; i++ ) tips[i] = a.optString( i );
		return tips;
	}

	public int getWebAuthCarrierID() { return sub( "web_auth" ).optInt( "carrier" ); }
	public String getWebAuthCarrierUID() { return sub( "web_auth" ).optString( "uid" ); }
	public String getWebAuthCarrierSID() { return sub( "web_auth" ).optString( "sid" ); }
	public boolean hasAcquiredCarrierUID() { return !getWebAuthCarrierUID().isEmpty(); }
}
