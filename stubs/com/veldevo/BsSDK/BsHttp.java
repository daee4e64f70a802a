// Stand-in for the maker's SDK (com.veldevo.BsSDK): shared HTTP client whose state is polled.
package com.veldevo.BsSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class BsHttp
{
	private static final BsHttp s_Instance = new BsHttp();
	public static BsHttp get() { return s_Instance; }

	// 0:待機 3:通信中 1:完了(200) 2:失敗 4:タイムアウト
	private int m_nState = 0;
	private int m_nSerial = 0;		// cancel/connectで進め、古い通信の結果を捨てる
	private int m_nTimeOut = 30;	// 秒
	private int m_nCarrierId = 0;
	private String m_strRecv = "";

	public synchronized void setCarrierId( int id ) { m_nCarrierId = id; }
	public synchronized void setTimeOut( int sec ) { m_nTimeOut = sec; }
	public synchronized int getState() { return m_nState; }
	public synchronized String getString() { return m_strRecv; }

	/** 実行中の通信を破棄する(その結果は反映しない) */
	public synchronized void cancel()
	{
		m_nSerial++;
		if( m_nState == 3 ) m_nState = 0;
	}

	public void connect( String url ) { start( url, null ); }
	public void connect( String url, String body ) { start( url, body.getBytes( StandardCharsets.UTF_8 ) ); }
	public void connect( String url, byte[] body, int offset, int length ) { start( url, Arrays.copyOfRange( body, offset, offset + length ) ); }

	private synchronized void start( final String url, final byte[] body )
	{
		final int serial = ++m_nSerial;
		final int timeout = m_nTimeOut * 1000;
		final String carrier = "" + m_nCarrierId;
		m_nState = 3;
		m_strRecv = "";
		new Thread( new Runnable() {
			public void run() {
				int state = 2;
				String recv = "";
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection)new URL( url ).openConnection();
					con.setConnectTimeout( timeout );
					con.setReadTimeout( timeout );
					con.setRequestProperty( "X-OTHETEBU-CARRIER-ID", carrier );
					if( body != null ) {
						con.setRequestMethod( "POST" );
						con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
						con.setDoOutput( true );
						try( OutputStream out = con.getOutputStream() ) { out.write( body ); }
					}
					int code = con.getResponseCode();
					if( code == HttpURLConnection.HTTP_OK ) {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						try( InputStream in = con.getInputStream() ) {
							byte[] b = new byte[4096];
							for( int n; ( n = in.read( b ) ) > 0; ) buf.write( b, 0, n );
						}
						recv = new String( buf.toByteArray(), StandardCharsets.UTF_8 );
						state = 1;
					} else if( code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ) {
						state = 4;
					}
				} catch( SocketTimeoutException e ) {
					state = 4;
				} catch( Exception e ) {
					BsLog.error( "BsHttp", url + " : " + e );
				} finally {
					if( con != null ) con.disconnect();
				}
				finish( serial, state, recv );
			}
		}, "BsHttp" ).start();
	}

	private synchronized void finish( int serial, int state, String recv )
	{
		if( serial != m_nSerial ) return;
		m_strRecv = recv;
		m_nState = state;
	}

	/** 一方向の符号化(UTF-8のSHA-256を小文字16進で) */
	public String stringEncryption( String str )
	{
		try {
			StringBuilder sb = new StringBuilder();
			for( byte b : MessageDigest.getInstance( "SHA-256" ).digest( str.getBytes( StandardCharsets.UTF_8 ) ) ) {
				sb.append( String.format( "%02x", b & 0xff ) );
			}
			return sb.toString();
		} catch( Exception e ) {
			throw new IllegalStateException( e );
		}
	}
}
