// Stand-in for the maker's SDK (com.veldevo.BsSDK): base activity of the app.
package com.veldevo.BsSDK;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class BsMain extends Activity
{
	private static Context s_Context;

	/** onCreate直後に呼ぶ。setContentViewはしない(呼び出し側がrequestWindowFeatureを後で呼ぶ) */
	protected void doCreate( Bundle savedInstanceState )
	{
		s_Context = getApplicationContext();
	}

	/** アプリ終了 */
	public void doExit()
	{
		finish();
	}

	public String getDeviceID() { return ""; }
	public String getSubscriberID() { return ""; }
	public String getPlatform() { return Build.DEVICE; }

	/** パッケージのversionCode。取得できなければ1 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode()
	{
		Context c = s_Context;
		if( c == null ) return 1;
		try {
			return c.getPackageManager().getPackageInfo( c.getPackageName(), 0 ).versionCode;
		} catch( Exception e ) {
			return 1;
		}
	}
}
