/*
 * Singleton that holds the advertising ID delivered by AdIdTask; null means the fetch started by
 * init has not finished.
 */
package com.veldevo.crossword.ads;

import android.app.Activity;

public class AdsManager {
    public static final String TAG = "AdsManager";
    public static AdsManager get() { return self; }
    private static final AdsManager self = new AdsManager();

    private String m_adId = null;

    private AdsManager() {
    }

     /**
      * Clears any earlier ID first, so isFinishedGetAdId stays false until this run's task reports
      * back.
      */
     public void init(Activity activity) {
         m_adId = null;
         new AdIdTask(activity).execute();
     }

     public void setAdId(String id) { m_adId = id; }

    public String getAdId(){ return m_adId; }

    public boolean isFinishedGetAdId(){
         return m_adId != null;
     }



}
