/*
 * Static switch that gates Android log output at four levels, with the one-argument overloads
 * logging under an empty tag. mLogEnable starts false, so nothing is written until setEnable(true)
 * is called.
 */
package com.veldevo.crossword;

import android.util.Log;

class LogUtil {
    /**
     * 出力を行うか否かを保持
     * true : する
     * false : しない
     */
    private static boolean mLogEnable;
    private static boolean mLoggingSpecificUser;

    public LogUtil() {}

    public static void setEnable(boolean enabled) {
        mLogEnable = enabled;
    }

    public static boolean isEnable(){ return mLogEnable; }


    public static void startLoggingForSpecificUser() {
        mLoggingSpecificUser = true;
    }

    public static void stopLoggingForSpecificUser() {
        mLoggingSpecificUser = false;
    }

    static public void info (String msg ) {
        info( "", msg );
    }

    /**
     * Each level checks the flag at call time, so toggling setEnable takes effect on the very next
     * call; the message string is still built by the caller either way.
     */
    static public void info (String tag, String msg) {
        if (mLogEnable){
            Log.i( tag, msg );
        }
    }

    static public void debug (String msg ) {
        debug( "", msg );
    }

    static public void debug (String tag, String msg) {
        if (mLogEnable){
            Log.d( tag, msg );
        }
    }

    static public void warning (String msg ) {
        warning( "", msg );
    }

    static public void warning (String tag, String msg) {
        if (mLogEnable){
            Log.w( tag, msg );
        }
    }

    static public void error (String msg ) {
        error( "", msg );
    }

    static public void error (String tag, String msg) {
        if (mLogEnable){
            Log.e( tag, msg );
        }
    }
}
