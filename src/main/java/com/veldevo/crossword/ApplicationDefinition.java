/*
 * Holds fixed app settings, an application number and two prize page addresses, each returned by a
 * static getter; none of these values change at runtime.
 */
package com.veldevo.crossword;

/**
 * アプリ固有の定義
 */
class ApplicationDefinition
{
	private static final int APP_ID = 12;	// アプリID (認証と同じ)
	private static final String URL_PRIZE_INFO = "https://games.example/smartpass/android/crossword/prize_info.php";	// 賞金情報取得
	private static final String URL_PRIZE_SHOW = "https://games.example/smartpass/android/crossword/prize_show.php";	// 賞金プレゼントページ

	static public int getAppId()				{return APP_ID;}
	static public String getPrinzeInfoUrl()		{return URL_PRIZE_INFO;}
	static public String getPrinzeShowUrl()		{return URL_PRIZE_SHOW;}
}
