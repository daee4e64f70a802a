package com.veldevo.crossword;

import android.content.Context;

/**
 * Thin wrapper over HttpConnection. sendData queues a POST; the listener is called from update(),
 * on whichever timer thread pumps it.
 */
class ConnectionManager
{
	private static final ConnectionManager self = new ConnectionManager();
	static public ConnectionManager get(){return self;}

	private volatile HttpConnection mConnection = null;	// 通信本体
	private int mHandle = 0;							// 接続ハンドル(リクエスト毎に採番)

	private ConnectionManager()
	{
	}

	public synchronized void initialize(Context context)
	{
		if(mConnection == null) mConnection = new HttpConnection();
	}

	// 送信開始 (結果はupdate()内でリスナへ; initialize() first, as CrossWordMain.onCreate does)
	public synchronized void sendData(String url, String body, final ConnectionResponseListener listener)
	{
		mConnection.execute(url, body, ++mHandle, HttpConnection.ConnectionProtocol.POST, new OnConnectionFinishedListener()
		{
			@Override
			public void onSucceeded(int handle, byte[] responseBody)	{listener.onComplete(responseBody);}
			@Override
			public void onFailed(int handle)							{listener.onFailed(handle, "failed");}
			@Override
			public void onTimeOut(int handle)							{listener.onFailed(handle, "timeout");}
		});
	}

	// 更新 (完了した通信のコールバックを発生させる)
	public void update()
	{
		HttpConnection connection = mConnection;
		if(connection != null) connection.update();
	}
}
