// Stand-in for the maker's SDK (com.veldevo.BsSDK): log output through android.util.Log.
package com.veldevo.BsSDK;

import android.util.Log;

public class BsLog
{
	public static boolean isEnable() { return true; }
	public static void info( String tag, String msg ) { Log.i( tag, String.valueOf( msg ) ); }
	public static void debug( String tag, String msg ) { Log.d( tag, String.valueOf( msg ) ); }
	public static void warning( String tag, String msg ) { Log.w( tag, String.valueOf( msg ) ); }
	public static void error( String tag, String msg ) { Log.e( tag, String.valueOf( msg ) ); }
}
