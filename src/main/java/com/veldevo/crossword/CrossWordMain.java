/*
 * Hosts a crossword game that runs as a web page inside a WebView, framed by native title buttons,
 * dialogs, sound control and polling timers. onCreate builds the layout and title buttons, then
 * appStartSetting creates the JavaScript bridge, the WebAuth task, the options and a Handler,
 * shows an opaque cover and starts the authentication timer. The loadWebView Runnable configures
 * the WebView and loads the game page, and the page then drives the activity through the bridge
 * while the activity calls page functions through evaluateJavascript or javascript: URLs. Auth,
 * GP, takeover and prize work each polls on its own java.util.Timer every 75 ms, off the UI
 * thread, and posts view changes back through m_Handler; ClearTimer cancels them all. On resume,
 * an authentication older than twelve hours closes every timer and dialog and asks for
 * reauthentication.
 */
package com.veldevo.crossword;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.veldevo.BsSDK.BsDialog;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsMain;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.crossword.ads.AdsManager;
import com.veldevo.googleplay.PBLManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BsMain, which supplies doCreate and doExit and expects getDeviceID, getSubscriberID and
 * getPlatform to be overridden; most public methods here are entry points that the page reaches
 * through JavaScriptInterface.
 */
public class CrossWordMain extends BsMain {
    /**
     * Keeps a reference to the activity for the anonymous listeners and Runnables below, where
     * `this` would refer to the inner object instead.
     */
    final Activity activity = this;

    private static final String TAG = "CrosswordMain";

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms; CheckReAuthTime compares the time elapsed since
     * WebAuth.m_lAuthSuccessTime against it.
     */
    private static final long REAUTH_TIME = (1000 * 60 * 60 * 12);   //12時間

    private WebView crosswordView;				// Webview
	private AlertDialog m_alertDialog = null;	// アラートselect
	/**
	 * Created in appStartSetting; the null checks in the lifecycle callbacks cover calls that
	 * arrive before it exists.
	 */
	private WebAuth m_taskAuth = null;
	/**
	 * The four Timer fields each hold at most one live timer: every starter cancels the old one
	 * before replacing it, and ClearTimer cancels and nulls all four.
	 */
	private Timer authTimer = null;
	private Timer gpTimer = null;
    private Timer takeoverTimer = null;
	private Timer prizeTimer = null;
	private OptionSetting option;				// options info

	private BsDialog m_Dialog;
	private AlertDialog m_MissImageDialog;

	public  boolean		m_bReAuthSelect = false;	   // 再認証用ダイアログ

    /**
     * Request code passed to requestPermissions in showPermissionDescription and matched again in
     * onRequestPermissionsResult.
     */
    private static final int    PERMISSOIN_READ_PHONE_STATE = 1;

    //getDeviceInfoの情報
    private static TelephonyManager	m_TelephonyMgr;
    /**
     * These static values are shared by every instance of the activity and are filled by
     * getDeviceInfo.
     */
    private static String	m_strDeviceID;		// device id
    private static String	m_strSubscriberID;	// subscriber id
    private static String   m_strNetworkOperatorName;   // キャリア名(SIMなしonlyで返されることがある)

    /**
     * True from onPause until the next onResume; read from outside through getIsBackGround.
     */
    private boolean isBackGround = false;

	// javascript
	private JavaScriptInterface javaScriptInterface;			// JavaScriptInterface
	/**
	 * The five login bonus values come from the JSON in getLoginBonusInfo and are sent to the page
	 * in onPageFinished only while isLoginBonus is true.
	 */
	private int 		        m_LoginBonusDayCnt;				// login connect start day count
	private int 		        m_LoginBonusTodayPoint;			// login today bonus point
	private int 		        m_LoginBonusIsSpecial;			// is special day
	private int 		        m_LoginBonusNextPoint;			// login next bonus point
	private int 		        m_LoginBonusNextDay;			// day of next bonus

    private Handler m_Handler;

    /**
     * Milliseconds a title button stays disabled after a click, which blocks double taps.
     */
    private final static long BUTTON_DISABLE_TIME = 1000;

    /**
     * Static button and view references are assigned in initTitleButton and appStartSetting; being
     * static, they point at the views of the most recently created instance.
     */
    private static ImageButton tositeButton;
    private static ImageButton optionButton;
    private static ImageButton registButton;
    private static ImageButton loginButton;
    private static ImageButton catalogButton;
    private static ImageButton howtoButton;
    private static ImageButton takeoverButton;
    private static ImageButton prizeButton;
    private static ImageButton profileButton;

    private static ImageView logoImage;
    private static View coverView;

    //
    private boolean isLoginBonus = false;

    /**
     * Reads m_taskAuth, option and javaScriptInterface, so it has to run after appStartSetting has
     * created them. File access is switched off, and the bridge is registered as
     * "ApplicationInterface" before loadUrl so that the page can call it from its first script.
     */
    public Runnable loadWebView = new Runnable() {
        public void run() {
            crosswordView = (WebView)activity.findViewById(R.id.webView_logicPuzzle);
            crosswordView.setFocusable(false);
            crosswordView.setFocusableInTouchMode(false);
            crosswordView.setVerticalScrollbarOverlay(true);
            crosswordView.getSettings().setJavaScriptEnabled(true);
            crosswordView.getSettings().setUseWideViewPort(true);
            crosswordView.getSettings().setLoadWithOverviewMode(true);
            crosswordView.getSettings().setDefaultFontSize(20);
            crosswordView.getSettings().setDomStorageEnabled(true);
            // webview web img src hacking
            crosswordView.getSettings().setAllowFileAccessFromFileURLs(false);
            crosswordView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            crosswordView.getSettings().setAllowFileAccess(false);
            // webview touch listener (does not consume events)
            crosswordView.setOnTouchListener(new View.OnTouchListener() {
               public boolean onTouch(View v, MotionEvent event) {
                   int action = event.getAction();
                   switch(action) {
                       case MotionEvent.ACTION_MOVE:
                           crosswordView.getScrollY();
                   }
                   return false;
               }
            });
            // webview scrollbar no indicator
            crosswordView.setVerticalScrollBarEnabled(false);
            crosswordView.setWebViewClient(new WebViewClient(){
                // One progress dialog per client; onPageStarted creates a new one only when none
                // is showing, so redirects within one load do not stack dialogs.
                private ProgressDialog dialog = null;

                public void onPageStarted (WebView view, String url, Bitmap favicon) {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = new ProgressDialog(activity);
                        dialog.setTitle("読み込み中");
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }

                public void onPageFinished(WebView view, String url) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // Webviewの縦サイズを測定
                    int width   = view.getWidth();
                    int height  = view.getHeight();

                    // SDKバージョン (javascriptのパラメータに使う)
                    String param    = "Android:" + Build.VERSION.SDK_INT;
                    float r_param   = ((float)height / (float)width);

                    // Produces a call such as fromApplication("Android:33", "true", <guid bar
                    // value>, 1.7777778); the SDK tag and GooglePlay flag are quoted as strings,
                    // while the guid bar value and the ratio are inserted raw.
                    crosswordView.evaluateJavascript("fromApplication(" + "\"" + param + "\", " + "\"" + WebAuth.isGooglePlay() + "\", " + option.getGuidBar() + ", " + r_param + ");", null);

                    // The bonus reaches the page only if getLoginBonusInfo parsed successfully
                    // before this page finished loading.
                    if (isLoginBonus) {
                        crosswordView.evaluateJavascript("javascript:setLoginBonusParam("
                                + m_LoginBonusDayCnt + "," + m_LoginBonusTodayPoint + ","
                                + m_LoginBonusIsSpecial + "," + m_LoginBonusNextPoint + "," + m_LoginBonusNextDay
                                + ")", null);
                    }

                    // Reveals the page by hiding the cover and logo that appStartSetting made
                    // visible; the cover had been swallowing all touches until now.
                    coverView.setVisibility(View.INVISIBLE);
                    logoImage.setVisibility(View.INVISIBLE);
                }

                // Any reported load error ends in an exit prompt whose only button calls doExit,
                // so the game has no retry path for a failed page.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    new AlertDialog.Builder(activity)
                            .setTitle("ページ読み込みエラー")
                            .setMessage("ページの読み込みに失敗しました\nアプリを終了します")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dlg, int i){
                                    doExit();
                                }
                            })
                            .show();
                    return;
                }
            });

            // clearCache(true) also removes cached files on disk, so the page assets are fetched
            // again on every load.
            crosswordView.clearCache(true);
            crosswordView.addJavascriptInterface(javaScriptInterface, "ApplicationInterface");

            // Loading start;
            crosswordView.loadUrl("https://games.example/smartpass/android/crossword/index.php?getUID=" + m_taskAuth.getUID() + "&isGooglePlay=" + WebAuth.isGooglePlay() + "&carrierID=" + m_taskAuth.getCarrierID() + "&dvID=" + m_taskAuth.getStringDeviceID());
            BsLog.info("WebLoading", "Start " + "getUID=" + m_taskAuth.getUID() + "&isGooglePlay=" + WebAuth.isGooglePlay() + "&carrierID=" + m_taskAuth.getCarrierID());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// doCreate runs before requestWindowFeature and setContentView; the window feature request
		// must stay ahead of setContentView or the framework throws.
		doCreate(savedInstanceState);

		// タイトルバーを非表示にする
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		AdsManager.get().init(this);

        LogUtil.setEnable(false);

        // initTitleButton looks its views up with findViewById, so it depends on setContentView
        // above. The buttons are hidden right away, and showTitleButton later reveals the set that
        // matches the member type.
        initTitleButton();
		hideTitleButton();

        appStartSetting();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whether or not the permission was granted, and builds the bridge, WebAuth, options,
        // handler and auth timer again.
        if (requestCode == PERMISSOIN_READ_PHONE_STATE) {
            appStartSetting();
        }
    }

    private void appStartSetting() {
		javaScriptInterface = new JavaScriptInterface(this);

		m_Dialog = new BsDialog(this);

        //////// ①アプリ起動時の処理:様々な初期化処理------------------------------------------------------------------------------------------
        getDeviceInfo();    // デバイス情報の取得
        // A fixed carrier ID is set on the shared BsHttp helper before WebAuth is created, because
        // WebAuth reads it from there.
        BsHttp.get().setCarrierId(23);

        m_taskAuth = new WebAuth(this);

		option = new OptionSetting(this);
		option.load();

		m_Handler = new Handler();

        // Clearing these lets setTakeoverProcess and setPrizeProcess treat a fresh start as having
        // no timer to cancel.
        takeoverTimer = null;
        prizeTimer = null;

        //////// ②カバーの設定------------------------------------------------------------------------------------------
        coverView = findViewById(R.id.coverView);
        coverView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so that nothing beneath the cover reacts while it is shown
                // during loading, GP checks, takeover or prize work.
                return true;  // イベントを消費することでwrapperへと伝搬させない
            }
        });
        coverView.setVisibility(View.VISIBLE);
        logoImage = (ImageView) findViewById(R.id.logoImage);
        logoImage.setVisibility(View.VISIBLE);
        
        //////// ③タイマーの設定------------------------------------------------------------------------------------------
        authTimer = new Timer();
        TimerTask authFuncTask = m_taskAuth.createAuthTask();
        // The task starts at once and repeats every 75 ms on the Timer's background thread, not on
        // the UI thread.
        authTimer.schedule(authFuncTask, 0, 75);        // 75ミリ秒ごと

        ConnectionManager.get().initialize(this);

        // The name-update callback does nothing. The connection callback opens WebAuth's connect
        // dialog only when WebAuth has not already created one, which avoids two dialogs.
        PrizeManager.get().initialize(this, m_Handler, ApplicationDefinition.getAppId(), ApplicationDefinition.getPrinzeInfoUrl(), ApplicationDefinition.getPrinzeShowUrl(),
                new NameUpdateListener() {
                    @Override
                    public void onUpdate(String prizeName) {
                        //ここでは今処理を記述しない
                    }
                },
                new ConnectionDialogListener() {
                    public void onShow() {
                        if (!m_taskAuth.getCreateProgressDialog()) {
                            m_taskAuth.showConnectDialog();
                        }
                    }
                    public void onDismiss() {
                        m_taskAuth.closeConnectDialog();
                    }
                }
        );
	}

	//////// アクティビティのライフサイクル------------------------------------------------------------------------------------------
	@Override
    protected void onResume() {
		super.onResume();

        isBackGround = false;
        BsLog.info("onResume", "onResume");

        if(m_taskAuth != null) {
            // Restores WebAuth's parameters when returning after onStop, or when authentication
            // had not finished before the pause.
            if (m_taskAuth.m_bCallOnStop || !m_taskAuth.IsFinished()) {
                m_taskAuth.recoverParam();
            }

            restartBgm();
        }

        // 12時間チェック
        CheckReAuthTime();
	}

	@Override
    protected void onPause() {
		super.onPause();

        // Set before any other pause handling, so code that checks getIsBackGround sees the
        // background state at once.
        isBackGround = true;

        BsLog.info(TAG, "onPause");

		// ② バックグランドに行ったときの処理 (一時停止)------------------------------------------------------------------------------------------
		if(m_taskAuth != null) {
            /////////////////////////////////////////////////////////////////////////////////
            // 音全停止
            stopAllSound();
            /////////////////////////////////////////////////////////////////////////////////
            // 起動とかでなくて、普通のボタンとかダイアログによる動作の場合
            if (m_taskAuth.IsFinished()) {
                // The page is told to pause only once authentication has finished, which is when
                // the page is actually running; sound is stopped in either case.
                onPauseAction();
            }
        }
	}

	@Override
    protected void onStop() {
		super.onStop();

		BsLog.info(TAG, "onStop");
		
		if(m_taskAuth != null) {
			m_taskAuth.doStop();
			// onResume reads this flag to decide whether WebAuth needs recoverParam.
			m_taskAuth.m_bCallOnStop = true;
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();

        // Timers are cancelled before doDestroy, so no polling task runs against a destroyed
        // WebAuth.
        ClearTimer();
		
		if(m_taskAuth != null) {
			m_taskAuth.doDestroy();
		}
	}

	//////// メニュー関係------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(m_taskAuth != null) {
			// WebView state is saved, and restored below, only after authentication finished and
			// the view exists, which keeps an unloaded view from being restored.
			if(m_taskAuth.IsFinished() && crosswordView != null) {
				// background changeのとき
				crosswordView.saveState(outState);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(m_taskAuth != null) {
			if(m_taskAuth.IsFinished() && crosswordView != null) {
				// backgroundから戻ってきたとき
				crosswordView.restoreState(savedInstanceState);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	//////// アラートダイアログ------------------------------------------------------------------------------------------
	//close alert dialog
	private void CloseAlertDialog() {
		// Keeps at most one m_alertDialog open: each builder that assigns the field calls this
		// first and dismisses the previous dialog.
		if(m_alertDialog != null) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}

	private void showPermissionDescription() {
        CloseAlertDialog();
        m_alertDialog = new AlertDialog.Builder(this)
                .setTitle(activity.getString(R.string.permission_title))
                .setMessage(activity.getString(R.string.permission_text))
                .setPositiveButton(activity.getString(R.string.cmn_str_ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button starts the runtime request; its result returns through
                        // onRequestPermissionsResult with PERMISSOIN_READ_PHONE_STATE.
                        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.READ_PHONE_STATE }, PERMISSOIN_READ_PHONE_STATE);
                    }
                }).show();
	}

	//////// 各種独自拡張------------------------------------------------------------------------------------------
	// taskExit
	public void taskExit() {
		CloseAlertDialog();

		m_alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.exit_message))
				.setPositiveButton(getString(R.string.cmn_str_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int i) {
						// Yes exits through BsMain.doExit; No only closes the dialog.
						doExit();
					}
				}).setNegativeButton(getString(R.string.cmn_str_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int i) {
					}
				}).show();
	}

	// backキーの処理
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on key-down only. Once authentication has finished, BACK is consumed and passed to
		// the page's appBackKeyEvent. Every other key, and BACK before then, returns false here
		// without reaching super.dispatchKeyEvent.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if(m_taskAuth != null) {
					if(m_taskAuth.IsFinished()) {
                        if (crosswordView != null) {
                            crosswordView.loadUrl("javascript:appBackKeyEvent();");
                        }
                        return true;
                    }
				}
				break;
			}
		}
		return false;
	}

	//////// ユーザ独自の追加メソッド------------------------------------------------------------------------------------------
	public void stopAllSound() {
        // Does nothing before appStartSetting has created the bridge; both the BGM and SE players
        // are stopped.
        if (javaScriptInterface != null) {
            javaScriptInterface.stopBgmPlayer();
            javaScriptInterface.stopSePlayer(-1);
        }
    }

	public void restartBgm() {
        if (javaScriptInterface != null) {
            javaScriptInterface.restartBgmPlayer();
		}
	}

	// 再認証 処理
	public void reauthEvent() {
		// The cover and hidden buttons keep the user out of the page while WebAuth authenticates
		// again.
		coverView.setVisibility(View.VISIBLE);
		hideTitleButton();

		m_taskAuth.reauthEvent();

		// 実行中の認証タイマーを止めてから再実行
		if(authTimer != null) {
			authTimer.cancel();
			authTimer = null;
		}
		authTimer = new Timer();
		TimerTask authFuncTask = m_taskAuth.createAuthTask();
		// 再認証時は遅延させる
		authTimer.schedule(authFuncTask, 70, 75);        // 75ミリ秒ごと
	}

	/**
	 * gp
	 */
	public void setGpTimer() {
		// When a GP result is already cached, the page gets it at once and no timer starts. A
		// result of GP_EXIST maps to true, any other value to false.
		if(m_taskAuth.isGPChecked()) {
			// 認証結果が存在する場合
	    	crosswordView.loadUrl("javascript:recieveAppGpData(" + (m_taskAuth.getGPResult() == GPFunction.GP_EXIST ? true : false) + ");");
	    	return;
		}
		// Shows the cover and replaces any earlier GP timer with a new task that polls every 75 ms
		// until WebAuth has a result.
		coverView.setVisibility(View.VISIBLE);
		
		if(gpTimer != null) {
			gpTimer.cancel();
		}
		
		gpTimer = new Timer();
		TimerTask gpFuncTask = m_taskAuth.createGPFuncTask();
		gpTimer.schedule(gpFuncTask, 0, 75);        // 75ミリ秒ごと
	}
	
	// gp判定処理結果送信
	public void sendGpResult() {
		// GONE here, while the prize and takeover paths use INVISIBLE; both hide the cover and
		// stop it from taking touches. The result is true only for GPFunction.GP_EXIST.
		coverView.setVisibility(View.GONE);
        crosswordView.loadUrl("javascript:recieveAppGpData(" + (m_taskAuth.getGPResult() == GPFunction.GP_EXIST ? true : false) + ");");
	}
	
	// gp判定result checked
	public void checkedGpResult() {
		// Clears the cached GP result, so the next setGpTimer polls again instead of answering at
		// once.
		m_taskAuth.resetGPCheck();
	}
	
	// オプション設定送信
	public void setOptionData() {
        // Sends the guid bar setting to the page after an option change; it needs crosswordView to
        // exist.
        crosswordView.loadUrl("javascript:appOptionApply(" + option.getGuidBar() + ");");
	}
	
	/**
	 * ヘルプ表示
	 */
	public void showHowtoDialog() {
		// The captions go into BsDialog's numbered slots before doShowDialog, which shows the
		// dialog built from them.
		m_Dialog.setItemCaption(1,  	activity.getString(R.string.menu_tutorial));
		m_Dialog.setItemCaption(2, 	activity.getString(R.string.howto_text));
        m_Dialog.setItemCaption(8,  activity.getString(R.string.cmn_str_ok));
        m_Dialog.doShowDialog(1);
	}

	/**
	 * ポーズアクション
	 */
	public void onPauseAction() {
        if (crosswordView != null) {
            crosswordView.loadUrl("javascript:appOnPauseAction()");
        }
	}
	
	/**
	 * オプションメニュー表示
	 */
	public void setOptionVisible() {
        if (crosswordView != null) {
            crosswordView.loadUrl("javascript:appOptionVisible();");
        }
	}

	// site jump
	public void siteJump(Context ctx, String url) {
		// Any exception, such as no app being able to handle the URL, is swallowed and the user
		// sees nothing.
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
		}
	}

    // ストアのサブスクリプション画面にジャンプ
    public void jumpStoreSubscription() {
        PBLManager.Companion.getInstance().jumpSubscriptionPage();
    }

    //////// 各種ボタン関連------------------------------------------------------------------------------------------

    private static ArrayList<View> buttonList;

    private void initTitleButton() {
        // Every button is added to buttonList even when findViewById returned null;
        // hideTitleButton and setImageButtonType skip null entries.
        buttonList = new ArrayList<>();

        /* ヘルプボタン */
        howtoButton = (ImageButton) findViewById(R.id.imageButton_howto);
        howtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowtoDialog();
                setButtonDisableTime(howtoButton);
            }
        });

        buttonList.add(howtoButton);

        /* 引き継ぎボタン*/
        takeoverButton = (ImageButton) findViewById(R.id.imageButton_takeover);

        // The takeover and prize buttons are null-checked because the layout may lack them; the
        // other buttons are used directly.
        if(takeoverButton != null) {
            takeoverButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    setTakeoverProcess();

                    setButtonDisableTime(takeoverButton);
                }
            });
        }

        buttonList.add(takeoverButton);

        /* 応募ボタン */
        prizeButton = (ImageButton) findViewById(R.id.imageButton_prize);

        if(prizeButton != null) {
            prizeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // Opens the prize flow in PrizeManager and then starts the 75 ms polling timer
                    // that clears the cover when connect() succeeds.
                    PrizeManager.get().showPrizeProcess();
                    setPrizeProcess();

                    setButtonDisableTime(prizeButton);
                }
            });
        }

        buttonList.add(prizeButton);

        /* アプリ一覧ボタン */
        catalogButton = (ImageButton) findViewById(R.id.imageButton_appli);
        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_taskAuth.showCatalog();

                setButtonDisableTime(catalogButton);
            }
        });

        buttonList.add(catalogButton);

        /* サイトへのボタン */
        tositeButton = (ImageButton) findViewById(R.id.imageButton_tosite);
        tositeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the site URL with the UID from BsTableGamesAuth3 and opens it through
                // siteJump.
                String    url     = String.format("https://games.example/android/?uid=%s", BsTableGamesAuth3.get().getUID());

                siteJump(activity, url);

                setButtonDisableTime(tositeButton);
            }
        });

        buttonList.add(tositeButton);

        // 新しくオプション処理のコールバックをもたせる
        optionButton = (ImageButton) findViewById(R.id.imageButton_option);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option.showOptionDialog(OptionSetting.DIALOG_TITLE);

                setButtonDisableTime(optionButton);
            }
        });

        buttonList.add(optionButton);

        /* 登録ボタン */
        registButton = (ImageButton) findViewById(R.id.imageButton_regist);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_taskAuth.callAuthUserManagerDoRegist();

                setButtonDisableTime(registButton);
            }
        });

        buttonList.add(registButton);

        /* ログインボタン */
        loginButton = (ImageButton) findViewById(R.id.imageButton_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_taskAuth.callAuthUserManagerDoMember();

                setButtonDisableTime(loginButton);
            }
        });

        buttonList.add(loginButton);

        activity.getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();

        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    }

    private void setButtonDisableTime(final ImageButton button) {
        // With no Handler yet, that is before appStartSetting, the button is left enabled and no
        // cool-down applies.
        if (m_Handler != null) {
            button.setEnabled(false);
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                }
            }, BUTTON_DISABLE_TIME);
        }
    }

    private void setImageButtonType(boolean isFree) {
        // Everything is hidden first and only the chosen set is shown, so a button left out of a
        // table stays gone. The help and takeover buttons appear in none of the tables.
        for (View view : buttonList) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        ImageButton[] visibleButtonTable;

        // Carrier membership is checked before isFree. Example: a free user who is not a carrier
        // member sees login, register, prize, catalog and option.
        if (BsTableGamesAuth3.get().isCarrierMember()) {
            visibleButtonTable = new ImageButton[]{
                    prizeButton, catalogButton, tositeButton, optionButton
            };
        } else if (isFree) {
            visibleButtonTable = new ImageButton[]{
                    loginButton, registButton, prizeButton, catalogButton, optionButton
            };
        } else {
            visibleButtonTable = new ImageButton[]{
                    registButton, prizeButton, catalogButton, tositeButton, optionButton
            };
        }

        // Entries are used without a null check, so every button named in these tables must exist
        // in the layout.
        for (ImageButton visibleButton : visibleButtonTable) {
            visibleButton.setVisibility(View.VISIBLE);
        }
    }

    // ボタン表示/非表示
	public void hideTitleButton() {
        for (View view : buttonList) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
	}

    public void showTitleButton() {
        BsLog.debug(TAG, "Show TitleButton");

        // The page background is set to black before the buttons are arranged over it.
        crosswordView.setBackgroundColor(Color.BLACK);

        // ボタン再配置
        setImageButtonType(WebAuth.isFreeMember());
    }

	/**
	 * オプション画面表示
	 */
	public void showOptionDialog(int optionType) {
		// Any value other than DIALOG_TITLE opens the in-game variant of the options dialog.
		if(optionType == OptionSetting.DIALOG_TITLE) {
			option.showOptionDialog(OptionSetting.DIALOG_TITLE);
		}
		else {
			option.showOptionDialog(OptionSetting.DIALOG_GAME);
		}
	}

	/**
	 * 画像読み込み失敗ダイアログ
	 */
	public void showMissImageDialog() {
		// Built once and reused. hideMissImageDialog drops it only when it was showing, and the
		// next call rebuilds it; the retry button tells the page to call restartLoadImage.
		if(m_MissImageDialog == null) {
	        m_MissImageDialog = new AlertDialog.Builder(this)
	        .setTitle("画像読み込み失敗")
	        .setMessage("画像の読み込みに失敗しました。再読み込みを行ってください。")
	        .setPositiveButton("リトライ",new DialogInterface.OnClickListener(){
	        	@Override
				public void onClick(DialogInterface dialog, int which){
	        		// 再読み込みコール
	        		crosswordView.loadUrl("javascript:restartLoadImage()");
	        	}
	        }).create();
		}
		// The isShowing check keeps repeated failure reports from showing the same dialog twice.
		if(!m_MissImageDialog.isShowing()) {
        	m_MissImageDialog.show();
		}
	}
	
	public void hideMissImageDialog() {
		if(m_MissImageDialog != null) {
			if(m_MissImageDialog.isShowing()) {
				m_MissImageDialog.dismiss();
				m_MissImageDialog = null;
			}
		}
	}
	
	public void startVibrate() {
		OptionSetting.vibrateStart(50);
	}

	@Override
	public String getDeviceID() {
		// Returns "" instead of null when the ID is read before getDeviceInfo has run.
		String id = m_strDeviceID;
		if(m_strDeviceID == null) {
			// 素早く読み込んだ時のエラー対応
			id = "";
		}
		return id;
	}

	@Override
	public String getSubscriberID() {
		String id = m_strSubscriberID;
		if(m_strSubscriberID == null) {
			// 素早く読み込んだ時のエラー対応
			id = "";
		}
		return id;
	}

	@Override
	public String getPlatform() {
		// Build.DEVICE is the device's industrial design name, not an OS name.
		return Build.DEVICE;
	}

	@SuppressWarnings("deprecation")
	public boolean getIsBackGround() {
		return isBackGround;
	}


	// デバイス情報取得
	@SuppressWarnings("deprecation")
	public void getDeviceInfo() {
		try {
            //暫定対応
            m_strDeviceID = "";
            m_strSubscriberID = "";
            // Example: " abc " becomes "ABC" through upper-casing and trimming; a null name is
            // left null.
            m_strNetworkOperatorName = m_TelephonyMgr.getNetworkOperatorName();
            if (m_strNetworkOperatorName != null) {
                m_strNetworkOperatorName = m_strNetworkOperatorName.toUpperCase();
                m_strNetworkOperatorName = m_strNetworkOperatorName.trim();
            }
		} catch(Exception e) {
		    // m_TelephonyMgrがnullになるケースがある
			Log.e("error", "device info none");
		}
	}

	// LoginBonusInfo setting
	public void getLoginBonusInfo(String jsonString) {
        try {
            // A null jsonString throws NullPointerException at trim, which the JSONException
            // handler does not catch.
            String str = jsonString.trim();
            JSONObject loginBonus = new JSONObject(str);

            // All five keys must be present and hold integers. A missing key throws part way
            // through, so the fields already read keep their new values while isLoginBonus becomes
            // false.
            m_LoginBonusDayCnt = loginBonus.getInt("login_bonus_daycnt");
            m_LoginBonusTodayPoint = loginBonus.getInt("login_bonus_point");
            m_LoginBonusIsSpecial = loginBonus.getInt("login_bonus_is_bonus");
            m_LoginBonusNextPoint = loginBonus.getInt("login_bonus_n_point");
            m_LoginBonusNextDay = loginBonus.getInt("login_bonus_n_daycnt");
            isLoginBonus = true;

            BsLog.debug(TAG, "getLoginBonusInfo let's show Login Bonus!");
        } catch (JSONException e) {
            isLoginBonus = false;

            BsLog.error(TAG, "getLoginBonusInfo faild get Login Bonus Info:" + e.getLocalizedMessage());
        }
    }

    // 応募処理
    public void setPrizeProcess() {
        // Covers the page, replaces any earlier prize timer, and polls RunnablePrize every 75 ms.
        coverView.setVisibility(View.VISIBLE);

        if(prizeTimer != null) {
            prizeTimer.cancel();
            prizeTimer = null;
        }

        prizeTimer = new Timer();
        RunnablePrize runnablePrize = new RunnablePrize();
        prizeTimer.schedule(runnablePrize, 0, 75);
    }

	public void setTakeoverProcess() {
        // The takeover selection dialog opens only in state NONE, but the cover and polling timer
        // start in every state.
        if (UserDataManager.get().getTakeoverState() == UserDataManager.TakeoverState.NONE) {
            UserDataManager.get().showTakeoverSelectDialotg();
        }

		coverView.setVisibility(View.VISIBLE);

		if(takeoverTimer != null) {
			takeoverTimer.cancel();
			takeoverTimer =null;
		}

		takeoverTimer = new Timer();
        RunnableTakeover runnableTakeover = new RunnableTakeover();
		takeoverTimer.schedule(runnableTakeover, 0, 75);
	}

    /**
     * Runs every 75 ms on the timer thread. REAUTH clears the takeover, stops the task and posts
     * reauthentication to the UI thread. The three connect states show the connect dialog while
     * connected. FINISH clears the takeover and posts the cover removal. Any other state only
     * advances updateTakeover.
     */
    private class RunnableTakeover extends TimerTask {
        public void run() {
            // 引き継ぎ処理
            UserDataManager.get().updateTakeover();

            switch (UserDataManager.get().getTakeoverState()) {
                case REAUTH:
                    UserDataManager.get().clearTakeover();

                    // cancel() stops further runs of this task only; the current run still goes on
                    // to the dialog check below.
                    cancel();

                    m_Handler.post(runnableReAuth);
                    break;
                case ISSUE_CONNECT:
                case CHECK_CONNECT:
                case CONVERT_CONNECT:
                    BsLog.debug(TAG, "RunnableTakeover connState = " + UserDataManager.get().getConnState());

                    if (UserDataManager.get().getConnState() == UserDataManager.ConnectState.CONNECT) {
                        if(!m_taskAuth.getCreateProgressDialog()) {
                            m_taskAuth.showConnectDialog();
                        }
                    }
                    break;
                case FINISH:
                    // coverview
                    UserDataManager.get().clearTakeover();
                    m_Handler.post(runnableCoverViewDisable);
                    cancel();
                    break;
            }

            // After each tick, WebAuth's connect dialog is closed whenever UserDataManager is no
            // longer connected, so the dialog follows the connection state.
            if (m_taskAuth.getCreateProgressDialog()) {
                if (UserDataManager.get().getConnState() != UserDataManager.ConnectState.CONNECT) {
                    m_taskAuth.closeConnectDialog();
                }
            }
        }
    }

    /**
     * Each tick drives ConnectionManager.update first, so that PrizeManager.connect sees fresh
     * connection state. Once connect() returns true, the cover removal is posted and the task
     * cancels itself.
     */
    private class RunnablePrize extends TimerTask {
        public void run() {
            // connection update;
            ConnectionManager.get().update();

            // 応募処理
            if(PrizeManager.get().connect()) {
                // coverview
                m_Handler.post(runnableCoverViewDisable);
                cancel();
                return;
            }
        }
    }

    /**
     * Posted through m_Handler from timer tasks, because views may only be changed on the UI
     * thread.
     */
    public Runnable runnableCoverViewDisable = new Runnable() {
		@Override
		public void run() {
			coverView.setVisibility(View.INVISIBLE);
		}
	};

    /**
     * Shared by the takeover REAUTH case and the elapsed-auth dialog, so both run WebAuth's
     * reauthentication check on the UI thread.
     */
    public Runnable runnableReAuth = new Runnable() {
		@Override
		public void run() {
			m_taskAuth.checkReAuthConnect();
		}
	};

	//////// Timerを全消し------------------------------------------------------------------------------------------
	private void ClearTimer() {
		// Cancelling each Timer stops its thread and its scheduled task; nulling the fields lets
		// the starters treat the next call as a fresh start.
		if(authTimer != null) {
			authTimer.cancel();
			authTimer = null;
		}

		if(gpTimer != null) {
			gpTimer.cancel();
			gpTimer = null;
		}

        if(takeoverTimer != null) {
            takeoverTimer.cancel();
            takeoverTimer = null;
        }

		if(prizeTimer != null) {
			prizeTimer.cancel();
			prizeTimer = null;
		}
	}

	//////// Dialogを全て閉じる------------------------------------------------------------------------------------------
	private void CloseAllDialog() {
		// Closes every dialog this activity knows of, including those owned by PrizeManager,
		// UserDataManager, NameAndMailDialog, WebAuth and the options, so that the reauth prompt
		// is the only one left.
		if(m_Dialog != null) {
			m_Dialog.dismiss();
		}
		CloseAlertDialog();
		hideMissImageDialog();
        PrizeManager.get().closePrizeDialog();
        UserDataManager.get().closeAllDialog();
        NameAndMailDialog.closeDialog();
		if(m_taskAuth != null) {
			m_taskAuth.CloseAllDialog();
		}
		if(option != null) {
			AlertDialog optionDialog = option.getOptionDialog();
			if (optionDialog != null) {
				optionDialog.dismiss();
			}
		}
	}

	//////// 12時間チェック------------------------------------------------------------------------------------------
	private void CheckReAuthTime() {
		if(m_taskAuth == null) {
			return;
		}

		final long expireDate = REAUTH_TIME;
		final long currentTime = System.currentTimeMillis();

		LogUtil.info("WebAuth", "CheckReAuth: current = " + currentTime);
		LogUtil.info("WebAuth", "CheckReAuth: success = " + WebAuth.m_lAuthSuccessTime);

		// The comparison is strict. Example: with success at time T, a resume at T + 43,200,001 ms
		// triggers reauthentication, while one at exactly T + 43,200,000 ms does not. It also
		// applies only after authentication has finished.
		if(m_taskAuth.IsFinished() && (currentTime - WebAuth.m_lAuthSuccessTime) > expireDate){
			// 12時間おきの再認証
			ClearTimer();
			CloseAllDialog();
			ShowElapsedAuthDialog();
		}
	}

	private void ShowElapsedAuthDialog() {
	     // CheckReAuthTime has already closed all dialogs, so this assignment leaves nothing open
	     // behind it. setCancelable(false) means the dialog ends only through OK, which posts
	     // runnableReAuth.
	     m_alertDialog = new AlertDialog.Builder(this)
	 	.setMessage("前回認証から一定期間が経過している為、再認証を行います。")
		.setPositiveButton(activity.getString(R.string.cmn_str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int i) {
				// 再認証
				m_Handler.post(runnableReAuth);
				}
			}).setCancelable(false).show();
	}
}
