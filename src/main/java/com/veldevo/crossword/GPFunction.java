package com.veldevo.crossword;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * ゲームポイント(GP)確認
 * StartGP sends the request through the shared BsHttp; GPMain is polled from the GP timer.
 */
class GPFunction
{
	private static final String TAG = "GPFunction";

	public static final int GP_CONNECT = 0;		// 通信中
	public static final int GP_EXIST = 1;		// ポイントあり
	public static final int GP_NONE = 2;		// ポイントなし・通信失敗

	private final CrossWordMain m_app;
	private volatile boolean m_bStarted = false;		// 送信できた (otherwise BsHttp holds another request's state)

	// auth is not needed: uid and carrier come from BsTableGamesAuth3.
	public GPFunction(CrossWordMain app, WebAuth auth)
	{
		m_app = app;
	}

	// GP確認の送信開始
	public void StartGP(int type, int value)
	{
		m_bStarted = false;
		try
		{
			String body = "uid=" + URLEncoder.encode(BsTableGamesAuth3.get().getUID(), "UTF-8")
					+ "&carrier=" + BsTableGamesAuth3.get().getCarrierID()
					+ "&type=" + type + "&value=" + value;
			BsHttp.get().connect(m_app.getString(R.string.url_gp_check), body);
			m_bStarted = true;
		}
		catch(Exception e)
		{
			BsLog.error(TAG, "StartGP error e=" + e);
		}
	}

	/**
	 * 0: 通信中, 1: ポイントあり, 2: ポイントなし or 失敗
	 */
	public int GPMain()
	{
		if(!m_bStarted) return GP_NONE;
		switch(BsHttp.get().getState())
		{
		case 3:		return GP_CONNECT;
		case 1:
			try
			{
				JSONObject json = new JSONObject(BsHttp.get().getString());
				if(json.getInt("result") == 1 && json.getInt("point") > 0) return GP_EXIST;
			}
			catch(Exception e)
			{
				BsLog.error(TAG, "GPMain json error e=" + e);
			}
			return GP_NONE;
		default:	return GP_NONE;
		}
	}
}
