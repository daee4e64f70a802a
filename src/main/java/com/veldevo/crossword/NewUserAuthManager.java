/*
 * Singleton that ties carrier-based membership to Google Play subscription billing. initialize
 * must run first, because it stores the Activity and Handler that every dialog method uses. It
 * also seeds BsHttp and BsTableGamesAuth3 with a carrier ID and starts PBLManager, whose finish
 * callback records that the receipt check is done and passes any subscription receipt to the auth
 * layer. Each do* method picks a carrier ID (20 docomo, 21 au, 23 otherwise), applies it through
 * setCarrier and notifies the stored listener. googlebillingflag is set to 2 while a listener
 * callback runs and to 1 afterwards. Dialogs are built inside Runnables posted to mHandler.
 */
package com.veldevo.crossword;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.veldevo.BsSDK.BsDeviceInfo;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.BsSDK.BsTelecomsCarrier;
import com.veldevo.googleplay.PBLManager;
import com.veldevo.googleplay.data.PBLReceiptData;
import com.veldevo.googleplay.listener.PBLResponseListener;

public class NewUserAuthManager {

   /**
    * シングルトンインスタンス
    */
    private final static NewUserAuthManager self = new NewUserAuthManager();
    /**
     * TAG
     */
    public static final String TAG = "AuthSelectDialog";

    /**
     * UI Activity
     */
    private Activity mActivity = null;
    /**
     * Set only by initialize. showCarrierLoginDialog, showMessageDialog and showSubscriptionPause
     * dereference it, so they throw if initialize has not run.
     */
    private android.os.Handler mHandler = null;

    /**
     * googlebilling認証フラッグ
     */
    private int googlebillingflag = 0;

    /**
     * 課金セットアップ／レシートチェック完了フラグ
     */
    private boolean billingSetupFinished = false;
    /**
     * Set to true in the PBL finish callback whether or not billing is ready. billingSetupFinished
     * is set only when PBLManager also reports isReady.
     */
    private boolean startReceiptCheckFinished = false;

    //認証関連ダイアログでのボタン選択時の保持変数
    /**
     * 認証選択リスナ.
     */
    private OnAuthSelectDialogListener onAuthListener = null;
    /**
     * 認証ダイアログリスナ.
     */
    private OnAuthSelectDialogListener mDialogListener = null;
    /**
     * アプリカタログ画面に遷移する際のコールバックリスナ
     */
    private OnActionListener mAppCatalogListener = null;
    /**
     * キャリア登録選択ダイアログ
     */
    private android.app.AlertDialog mRegistDialog = null;
    /**
     * キャリア更新選択ダイアログ
     */
    private android.app.AlertDialog mCarrierSelectDialog = null;
    /**
     * キャリア登録選択リスナ
     */

    private OnAuthSelectDialogListener mCarrierSelectListener = null;

    /**
     * コンストラクタ
     */
    public NewUserAuthManager(){
    }

    public static NewUserAuthManager get () {
        return self;
    }

    /**
     * 初期化.
     * @param activity
     * @param handler
     * @param url
     */
    public void initialize( final Activity activity, final Handler handler,
                            final String url) {
        mActivity = activity;
        mHandler = handler;

        // Resetting the flags means a repeated initialize reports "not finished" until the new PBL
        // finish callback arrives.
        billingSetupFinished = false;
        startReceiptCheckFinished = false;


        NewUserAuthConfig.initialize(mActivity);


        /**
         *  BsHttp初期化
         *  通信用のCarrierIDを仮にセットする。
         *  BsTableGamesAuth3から本来のCarrierIDが取得できれば上書きされる。
         */
        BsHttp.get().setCarrierId(23);

        /**
         * 認証部分初期化
         */
        BsTableGamesAuth3.get().init(mActivity,
                R.layout.news, R.id.news_view);

        //UUIDセット
        BsTableGamesAuth3.get().setUUID(UserDataManager.get().getAndroidUUID());
        // A carrier ID of 0 from the auth layer keeps the provisional 23. Any other value, such as
        // 20, replaces it for HTTP traffic.
        if (BsTableGamesAuth3.get().getCarrierID() != 0) {
            BsHttp.get().setCarrierId(BsTableGamesAuth3.get().getCarrierID());
        }
        // Cancelling the carrier web view resets the carrier to 0 with an empty key. setCarrier
        // also clears the UID.
        BsTableGamesAuth3.get().setCarrierWebViewEventListener(new BsTableGamesAuth3.CarrierWebViewEventListener() {
            @Override
            public void onCancel() {
                setCarrier(0,"");
            }
        });




        // The subscription product ID from NewUserAuthConfig picks the item that PBLManager
        // tracks, and the listener's finish() marks the end of its setup.
        PBLManager.Companion.getInstance().initialize(mActivity,
                NewUserAuthConfig.SubscriptionItemName,
                new PBLResponseListener() {
                    @Override
                    public void finish() {
                        startReceiptCheckFinished = true;
                        if(PBLManager.Companion.getInstance().isReady()){
                            billingSetupFinished = true;
                        }
                        // Runs after both flags are set, so a listener of setUseCarrier sees the
                        // receipt check already marked finished.
                        setSubscriptionReceipt();
                    }
                });
    }

    /**
     * Tears down the shared PBLManager instance. Call it as the counterpart of initialize.
     */
    public void onDestroy(){
        PBLManager.Companion.getInstance().destroy();
    }

    /**
     * レシートチェックが完了かどうかを判定します
     * @return trueなら完了
     */
    public boolean isStartReceiptCheckFinished() {
        return startReceiptCheckFinished;
    }


    /**
     * 定期商品にレシート情報をセットします
     */
    public void setSubscriptionReceipt(){
        // If getSubscriptionItem returns null (no subscription receipt), the auth layer is left
        // untouched.
        PBLReceiptData data = PBLManager.Companion.getInstance().getSubscriptionItem();
        if(data != null) {
            int carrierID = BsTableGamesAuth3.get().getCarrierID();
            //除外carrierID以外だけ更新
            if (carrierID != 20 && carrierID != 21) {
                BsTableGamesAuth3.get().setUseCarrier(23, data.toJsonString(), true);
            }
        }
    }

    /**
     * キャリアログインダイアログ表示
     * @param listener
     */
    public void showCarrierLoginDialog(final OnAuthSelectDialogListener listener)
    {
        mHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                showSelectCarrierDialog(listener);
            }
        });
    }

    /**
     * Returns 0, 1 or 2 as described on googlebillingflag.
     */
    public int getGoogleBillingFinished() {
        return googlebillingflag;
    }

    public void setGoogleBillingFinished(int flag) {
        googlebillingflag = flag;
    }

    /**
     * サブスクリプション商品が購入されているかチェックします。
     *
     * @return trueなら購入済
     */
    public boolean isSubscriptionItemPurchased() {
        // Delegates to PBLManager's view of the subscription, so the result depends on its setup
        // having completed.
        return PBLManager.Companion.getInstance().isSubscriptionPurchased();
    }

    public void setAuthListener(final OnAuthSelectDialogListener listener) {
        onAuthListener = listener;
    }

    public void setAppCatalogListener(final OnActionListener appCatalogListener) {
        mAppCatalogListener = appCatalogListener;
    }


    /**
     * 会員登録済み状態を処理
     */
    public void doMember() {
        // Uses the listener stored by setAuthListener. If that is null, only the carrier is set.
        doMember(onAuthListener);
    }

    /**
     * 会員登録済み状態を処理
     */
    public void doMember(OnAuthSelectDialogListener onAuth) {
        BsTelecomsCarrier carrier = BsDeviceInfo.Companion.getTelecomsCarrier(mActivity);
        // With an UNKNOWN carrier the method returns before the flag, the carrier or the listener
        // are touched.
        if(carrier == BsTelecomsCarrier.UNKNOWN){
            //未認証
            return;
        }

        BsLog.info(TAG, "call doMember()");

        googlebillingflag = 2;

        // Maps DOCOMO to 20, KDDI to 21 and SOFTBANK to 23. Any other known carrier keeps 0, which
        // leads to setCarrier(0, "").
        int carrierId = 0;
        if(carrier == BsTelecomsCarrier.DOCOMO){
            carrierId = 20;

        } else if(carrier == BsTelecomsCarrier.KDDI){
            carrierId = 21;
        } else if(carrier == BsTelecomsCarrier.SOFTBANK){
            carrierId = 23;
        }

        setCarrier(carrierId, "");

        if (onAuth != null) {
            onAuth.onMEMBER();
        }

        googlebillingflag = 1;
    }

    /**
     * docomo会員登録済み状態を処理
     */
    public void doMemberDocomo() {
        BsLog.info(TAG, "call doMemberDocomo()");
        googlebillingflag = 2;

        // Fixed ID matching the DOCOMO mapping in doMember, applied without checking the device
        // carrier.
        setCarrier(20, "");

        if (onAuthListener != null) {
            onAuthListener.onMEMBER();
        }

        googlebillingflag = 1;
    }

    /**
     * au会員登録済み状態を処理
     */
    public void doMemberAu() {
        BsLog.info(TAG, "call doMemberAu()");
        googlebillingflag = 2;

        // Fixed ID matching the KDDI mapping in doMember, applied without checking the device
        // carrier.
        setCarrier(21, "");

        if (onAuthListener != null) {
            onAuthListener.onMEMBER();
        }

        googlebillingflag = 1;
    }

    /**
     * 未会員状態を処理
     */
    public void doRegist(OnGoogleBillingCompletedListener listener) {
        BsTelecomsCarrier carrier = BsDeviceInfo.Companion.getTelecomsCarrier(mActivity);

        BsLog.info(TAG, "call doRegit()");

        //キャリア判定
        if (carrier == BsTelecomsCarrier.DOCOMO  ||
                carrier == BsTelecomsCarrier.KDDI) {

            googlebillingflag = 2;
            if (onAuthListener != null) {
                if (carrier == BsTelecomsCarrier.DOCOMO) {
                    //[D]
                    onAuthListener.onDOCOMO_REG();
                } else if (carrier == BsTelecomsCarrier.KDDI) {
                    //[au]
                    onAuthListener.onAU_REG();
                }
            }

            googlebillingflag = 1;
        }
    }


    /**
     * お試しプレイを処理
     */
    public void doFreePlay() {
        // Free play uses the same ID 23 as the subscription path. The flag goes straight to 1
        // without the 2 phase.
        setCarrier(23, "");

        if (onAuthListener != null) {
            onAuthListener.onFREEPLAY();
        }

        googlebillingflag = 1;
    }

    /**
     * エラーメッセージを表示
     *
     * @param message
     */
    private void showMessageDialog(final String message) {
        mHandler.post(new Runnable() {
            public void run() {
                // The dialog has no buttons, so the user can dismiss it only by cancelling, which
                // setCancelable(true) allows.
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
                alertDlg.setTitle(mActivity.getString(R.string.dialog_title));
                alertDlg.setMessage(message);
                alertDlg.setCancelable(true);
                alertDlg.show();
            }
        });
    }


    /**
     * Order matters here. The HTTP carrier ID is set first, then the UID is cleared, then the
     * carrier and key are applied, so later requests use the new carrier and no stale UID.
     */
    void setCarrier(int carrierId, String carrierKey) {
        BsHttp.get().setCarrierId(carrierId);
        BsTableGamesAuth3.get().setUID("");
        BsTableGamesAuth3.get().setUseCarrier(carrierId, carrierKey, true);
    }


    /**
     * 会員更新・申し込みの選択ダイアログを表示します。
     */
    private void showSelectCarrierDialog(final OnAuthSelectDialogListener listener) {
        // If a dialog is already open, the call is ignored, including its listener, and the first
        // caller's listener stays in place.
        if (mCarrierSelectDialog == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            FrameLayout root = (FrameLayout) inflater.inflate(R.layout.login_select, null, false);

            mCarrierSelectDialog = new android.app.AlertDialog.Builder(mActivity)
                    .setView(root).create();

            mCarrierSelectListener = listener;

            ImageButton loginDocomo = root.findViewById(R.id.carrier_login_docomo);
            loginDocomo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BsLog.info(TAG, "call docomoListener");
                    // The listener is notified before the dialog closes, because closing nulls
                    // mCarrierSelectListener. Passing false prevents a second notification through
                    // onCANCEL.
                    carrierRegistEvent(BsTelecomsCarrier.DOCOMO.ordinal(), mCarrierSelectListener);
                    closeSelectCarrierDialog(false);
                }
            });
            ImageButton loginAu = root.findViewById(R.id.carrier_login_au);
            loginAu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BsLog.info(TAG, "call auListener");
                    carrierRegistEvent(BsTelecomsCarrier.KDDI.ordinal(), mCarrierSelectListener);
                    closeSelectCarrierDialog(false);
                }
            });
            ImageButton closeButton = root.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSelectCarrierDialog(true);
                }
            });
            mCarrierSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BsLog.info(TAG, "call cancelListener");
                    // Back press or an outside touch reports a cancel. closeSelectCarrierDialog
                    // then notifies onCANCEL and dismisses.
                    closeSelectCarrierDialog(true);
                }
            });

            mCarrierSelectDialog.show();
        }
    }

    /**
     * 会員更新・申し込みの選択ダイアログを閉じます。
     *
     * @param callListener trueなら、キャンセルイベントを通知します。
     */
    public void closeSelectCarrierDialog(boolean callListener) {
        // Both fields are cleared even when no dialog exists, so repeated calls are harmless and
        // the cancel notification is sent at most once.
        if (mCarrierSelectDialog != null) {
            if (callListener && mCarrierSelectListener != null) {
                mCarrierSelectListener.onCANCEL();
            }
            mCarrierSelectDialog.dismiss();
        }
        mCarrierSelectDialog = null;
        mCarrierSelectListener = null;
    }

    /**
     * 認証選択ダイアログを閉じます。
     *
     * @param callListener trueなら、キャンセルイベントを通知します。
     */
    public void closeRegistDialog(boolean callListener) {
        if (mRegistDialog != null) {
            if (callListener && mDialogListener != null) {
                mDialogListener.onCANCEL();
                mDialogListener = null;
            }
            mRegistDialog.dismiss();
            mRegistDialog = null;
        }
    }


    /**
     *　定期購読が一時中断中に表示する。
     */
    public void showSubscriptionPause(final OnActionListener listener){
        // The listener runs only for the positive (store) button, so it must be non-null. The
        // negative button has a null handler and simply dismisses.
        mHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(mActivity)
                        .setMessage(mActivity.getString(R.string.subscription_pause_message))
                        .setPositiveButton(mActivity.getString(R.string.subscription_hold_store),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.action();
                            }
                        })
                        .setNegativeButton(mActivity.getString(R.string.cmn_str_cancel_kana),null).show();
            }
        });
    }

    /**
     * キャリア登録（定期課金／更新）を実行します。
     *
     * @param id       BsTelecomsCarrier
     * @param listener 登録後のリスナ
     */
    private void carrierRegistEvent(final int id, OnAuthSelectDialogListener listener) {
        // id is compared with BsTelecomsCarrier ordinals. Any other ordinal calls nothing, but the
        // flag still goes 2 then 1. Unlike the do* methods, this method does not change the
        // carrier.
        googlebillingflag = 2;
        if (listener != null) {
            if (id == BsTelecomsCarrier.DOCOMO.ordinal()) {
                listener.onDOCOMO_REG();
            } else if (id == BsTelecomsCarrier.KDDI.ordinal()) {
                listener.onAU_REG();
            }
        }
        googlebillingflag = 1;
    }
}
