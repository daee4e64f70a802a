/*
 * Looks up the device advertising ID on a background thread and hands the result to the AdsManager
 * singleton on the main thread. The looked-up ID is kept only when limit-ad-tracking is off;
 * otherwise, or on any exception, the fixed initial value is delivered instead.
 */
package com.veldevo.crossword.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.veldevo.BsSDK.BsLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AdIdTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = "AdIdTask";

    /**
     * Held weakly so the task does not keep the context alive; if the context has been collected,
     * get() yields null and that is what the lookup receives.
     */
    private final WeakReference<Context> mContext;

    AdIdTask(Context context) {
        mContext = new WeakReference<Context>(context);
    }
    @Override
    protected String doInBackground(final Void... params) {

        String adid = "00000000-0000-0000-0000-000000000000";
        try {
            //Advertising ID の取得
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.get());
            if (adInfo != null) {
                //LAT（広告のトラッキング制限） の判定
                boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                if(BsLog.isEnable()) BsLog.info(TAG, "enable="+limitAdTracking);
                //LATが有効な場合はIDを取得せず初期値のまま
                if(!limitAdTracking)
                    adid = adInfo.getId();
            }
        } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // Both catch blocks only log, so every failure still returns the initial value and
            // onPostExecute still runs.
            if(BsLog.isEnable()) BsLog.error(TAG, "e="+e);
        } catch(Exception e) {
            if(BsLog.isEnable()) BsLog.error(TAG, "e="+e);
        }

        if(BsLog.isEnable()) BsLog.info(TAG, "adId=" + adid);
        return adid;
    }

    @Override
    protected void onPostExecute(String adId) {
        AdsManager.get().setAdId(adId);
    }

}
