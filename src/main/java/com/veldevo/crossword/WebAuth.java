/*
 * Runs the app's startup authentication as a polled state machine. RunnableAuth calls taskAuth2 on
 * a timer, and each call moves m_nBackConnectState forward through several steps: UUID lookup, a
 * stored-receipt check, server auth, then news, update or payment-hold prompts, the ranking
 * upload, the new-problem check and the prize check, until AUTH_STATE_ALLSUCCESS raises
 * m_bBTDAuthFlag. Most of the state is held in static fields, which the constructor resets through
 * initVariable. BackReAuthInit rewinds to AUTH_STATE_INIT and halts the machine until a callback
 * or recoverParam clears the stop flags. Work that touches the UI, such as the shared
 * ProgressDialog and app exit, is posted to m_Handler. A second TimerTask polls GPFunction and
 * reports its result to the app.
 */
package com.veldevo.crossword;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.veldevo.BsSDK.BsDialog;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.crossword.ads.AdsManager;
import com.veldevo.googleplay.PBLManager;
import com.veldevo.googleplay.data.PBLReceiptData;
import com.veldevo.googleplay.listener.PBLResponseListener;
import com.veldevo.googleplay.listener.PBLResultListener;

import java.util.TimerTask;

/**
 * 認証処理の状態遷移、ランキング・新着問題の取得、購読契約状況のチェック、アプリ更新、メッセージ受信などを行うクラスです。<br>
 * ダイアログの表示・非表示などAPPスレッドで遷移する処理もここにあります
 *
 */
public class WebAuth {
	/**
	 * State codes for m_nBackConnectState. Most *_INIT states set up work such as a dialog or a
	 * request, then fall through to their paired state, which polls for the outcome. The values
	 * are only compared, never computed. taskAuth2 also uses the bare numbers 1000/1001, 1020/1021
	 * and 2000/2001 as states.
	 */
	public static final int AUTH_STATE_ALLSUCCESS = 400;
	public static final int AUTH_STATE_CHECK_RECEIPT = 1;
	public static final int AUTH_STATE_CONNECT = 11;
	public static final int AUTH_STATE_CONNECT_ERROR = 20001;
	public static final int AUTH_STATE_CONNECT_ERR_INIT = 20000;
	public static final int AUTH_STATE_CONNECT_FINISH = 12;
	public static final int AUTH_STATE_CONNECT_INIT = 10;
	public static final int AUTH_STATE_FREEMEMBER = 211;
	public static final int AUTH_STATE_FREEMEMBER_INIT = 210;
	public static final int AUTH_STATE_GETOFFLINERANKING = 61;
	public static final int AUTH_STATE_GETOFFLINERANKING_INIT = 60;
	public static final int AUTH_STATE_INIT = 0;
	public static final int AUTH_STATE_MESSAGE = 511;
	public static final int AUTH_STATE_MESSAGE_INIT = 510;
	public static final int AUTH_STATE_NETWORKERROR = 1011;
	public static final int AUTH_STATE_NETWORKERROR_INIT = 1010;
	public static final int AUTH_STATE_NEW_PROBLEM_CONNECT = 71;
	public static final int AUTH_STATE_NEW_PROBLEM_INIT = 70;
	public static final int AUTH_STATE_PACKAGE_CONNECT = 10001;
	public static final int AUTH_STATE_PACKAGE_INIT = 10000;
	public static final int AUTH_STATE_PRIZECHECK = 350;
	public static final int AUTH_STATE_PRIZECHECK_INIT = 300;
	public static final int AUTH_STATE_REAUTH_WAIT = 502;
	public static final int AUTH_STATE_RESULT = 201;
	public static final int AUTH_STATE_RESULT_INIT = 200;
	public static final int AUTH_STATE_SUBSCRIPTION_HOLD = 501;
	public static final int AUTH_STATE_SUBSCRIPTION_HOLD_INIT = 500;
	public static final int AUTH_STATE_TAKEOVER_CONNECT = 10011;
	public static final int AUTH_STATE_TAKEOVER_INIT = 10010;
	public static final int AUTH_STATE_VERSIONUP_CANCEL = 51;
	public static final int AUTH_STATE_VERSIONUP_CANCEL_INIT = 50;
	public static final int AUTH_STATE_VERSIONUP_FORCE = 41;
	public static final int AUTH_STATE_VERSIONUP_FORCE_INIT = 40;
	public static final int AUTH_STATE_VERSIONUP_INIT = 20;
	public static final int AUTH_STATE_VERSIONUP_VOLUNTARY = 31;
	public static final int AUTH_STATE_VERSIONUP_VOLUNTARY_INIT = 30;
	public static final int AUTH_STATE_WEBAUTH_PROCESS = 503;

	/**
	 * Templates filled by String.format: %s takes the UID, and in the login template %d takes a
	 * numeric carrier ID.
	 */
	private static final String URL_ANDROID_SITEANDENTRY = "https://portal.example/android/?uid=%s&reg=true";
	private static final String URL_ANDROID_SITEANDENTRY_DEV = "ttps://dev.portal.example/android/?uid=%s&reg=true";

	/**
	 * The login, regist and site-entry templates without the DEV suffix are handed to
	 * WebCarrierAuthManager.initialize in callAuthUserManagerDoMember.
	 */
	private static final String URL_WEBTOKEN_LOGIN = "https://portal.example/android/topapp/check?uid=%s&carrier=%d&tn=%s" ;
	private static final String URL_WEBTOKEN_LOGIN_DEV = "https://dev.portal.example/android/topapp/check?uid=%s&carrier=%d&tn=%s" ;
	private static final String URL_WEBTOKEN_REGIST = "https://portal.example/android/n_ps/regist_webtoken" ;
	private static final String URL_WEBTOKEN_REGIST_DEV = "https://dev.portal.example/android/n_ps/regist_webtoken" ;

	/**
	 * ProgressDialogを使いまわすための変数
	 */
	public static ProgressDialog m_prgConnectDialog;
	/**
	 * Google Play購読会員かどうか
	 */
	private static boolean m_bGooglePaidMember = false;

	/**
	 * onStop()が呼ばれたかどうか
	 */
	public boolean m_bCallOnStop = false;

	/**
	 * 認証処理の状態
	 */
	private static int m_nBackConnectState;

	/**
	 * ヒントの数
	 */
	private static final int m_nTipsMax = 6;

	/**
	 * サーバーから更新できるヒント
	 */
	public static String m_strServerTips[] = new String[m_nTipsMax];
	/**
	 * サーバーから取得しているかどうか
	 */
	public static boolean m_bOverwriteTips;

	/**
	 * ヒント表示用
	 */
	private static String m_strTips[] = {
		"",
		"",
		"",
		"",
		"",
		""
	};

	/**
	 * ヒントの個数
	 */
	private static int m_nTipsCnt = 0;

	public static boolean m_bGCMSettingDialog = false;
	public static boolean m_bOpenedCatalogDialog = false;

	/**
	 * GooglePlay関連
	 */
	private static boolean m_bGPCheckedFlag = false;
	/**
	 * Holds the first result from GPMain that was not GP_CONNECT. It only means something once
	 * m_bGPCheckedFlag is true, and resetGPCheck lowers that flag again.
	 */
	private static int m_nGpRsult = 0;
	/**
	 * Wall-clock milliseconds taken when AUTH_STATE_ALLSUCCESS runs. It is 0 until then, and
	 * initVariable does not reset it.
	 */
	public static long m_lAuthSuccessTime = 0;

	public static String m_strGpTranID = "";
	/**
	 * These are static but are set by each constructor call, so a newer WebAuth replaces them for
	 * every user of the class, including tasks created by an older instance.
	 */
	private static CrossWordMain m_app;
	private static Context m_Context;
	private static BsDialog m_Dialog;
	private static GPFunction m_gpFunction;
	private static SaveProblemInfo m_saveProblemInfo;

	/**
	 * ランキング情報を保存します
	 *
	 */
	class RankingData
	{
		/**
		 * Filled by checkRecvRankData from fields 1 to 20 of the ranking reply. The per-level
		 * arrays use index 0, 1 and 2 for the three difficulty levels.
		 */
		public int nTotalPoint;
		public int nRank;
		public int nRankTotal;
		public int nRankNum;
		public int nTotalClearNum;
		public int nLevelPoint[];
		public int nLevelPlayNum[];
		public int nLevelClearNum[];
		public String strLevelParcent[];
		public int nLevelAvgTime[];

		/**
		 * コンストラクタ
		 */
		public RankingData()
		{
			// RankingData is an inner (non-static) class, so it needs the enclosing WebAuth
			// instance, whose ArrayDataInit init calls. Each array holds one slot per level.
			nLevelPoint = new int[3];
			nLevelPlayNum = new int[3];
			nLevelClearNum = new int[3];
			strLevelParcent = new String[3];
			nLevelAvgTime = new int[3];

			// init runs right after allocation so no slot holds null before the first reply. The
			// percentage slots start as the text "0.00".
			init();
		}

		/**
		 * 初期化処理
		 */
		public void init()
		{
			nTotalPoint = 0;
			nRank = 0;
			nRankTotal = 0;
			nRankNum = 0;
			nTotalClearNum = 0;

			ArrayDataInit( nLevelPoint , 0 );
			ArrayDataInit( nLevelPlayNum, 0 );
			ArrayDataInit( nLevelClearNum, 0 );
			// Clear rates are kept as text taken straight from the reply, not parsed.
			ArrayDataInit( strLevelParcent , "0.00" );
			ArrayDataInit( nLevelAvgTime, 0 );
		}
	}

	/**
	 * Replaced with a fresh RankingData by every constructor call.
	 */
	private static RankingData m_rankData;

	/**
	 * ランキング情報を取得済みかどうか
	 */
	private static boolean m_bRankingFlag = false;

    /**
     * Returns the UID copied from the auth library in AUTH_STATE_CONNECT_FINISH. It is empty until
     * that state first runs, and initVariable does not clear it.
     */
    public String getUID(){
    	return m_strUID;
    }

    /**
     * Returns 0 until AUTH_STATE_CONNECT_FINISH copies the carrier ID. initVariable resets it to
     * 0.
     */
    public int getCarrierID() {
    	return m_nCarrierID;
    }

    /**
     * Polled by a timer. GPMain returning GP_CONNECT means still running. The first non-zero result is
     * stored, the flag is raised, the app is notified on the handler thread, and the task cancels
     * itself.
     */
    public class RunnableGPFunc extends TimerTask
    {
        @Override
		public void run() {
        	// GooglePlay各種機能の実行
        	int result = m_gpFunction.GPMain();
        	if ( result != GPFunction.GP_CONNECT )
        	{
            	m_nGpRsult = result;
        		m_bGPCheckedFlag = true;
        		// 成功/失敗が帰ってきた
        		m_Handler.post(new Runnable() {
					@Override
					public void run() {
						m_app.sendGpResult();
					}
				});

        		// Closing here removes any connect dialog shown while GPMain was running, at the
        		// same moment the result is reported.
        		closeConnectDialog();
        		cancel();
            }
        }
    }

    /**
     * Timer-driven pump for the auth state machine; taskAuth2 is private and this is its only
     * caller. Each run advances one tick. Once IsFinished is true, it posts m_app.loadWebView to
     * the handler thread and cancels itself. A restart after that makes no progress unless a new
     * task from createAuthTask is scheduled.
     */
    public class RunnableAuth extends TimerTask
	{
        @Override
		public void run() {
        	taskAuth2();
        	// Checked in the same run as taskAuth2, so the tick that reaches AUTH_STATE_ALLSUCCESS
        	// also hands off to the web view.
        	if( IsFinished() ){
        		m_Handler.post( m_app.loadWebView );
				cancel();
			}
        }
    }

	/**
	 * 無料会員かどうか
	 */
	private static boolean	m_bFreeMember = false;
	/**
	 * Set true by recoverParam after an onStop, and cleared by BackReAuthInit and
	 * AUTH_STATE_ALLSUCCESS. While it is true, callAuthUserManagerDoRegist and
	 * callAuthUserManagerDoMember skip their dialogs and restart auth directly.
	 */
	private static boolean	m_bReAuthFlag = false;

	/**
	 * The completion flag returned by IsFinished. Only AUTH_STATE_ALLSUCCESS sets it, and
	 * BackReAuthInit clears it.
	 */
	private static boolean m_bBTDAuthFlag = false;

	/**
	 * initVariable and BackReAuthInit both set these true. recoverParam takes its rewind branch
	 * only when either one is false.
	 */
	private static boolean m_bMarketBindFlag = false;
	private static boolean m_bBUAuthFlag = false;

	/**
	 * While true, the dialog-showing INIT states break before showing anything and retry on the
	 * next tick. BackReAuthInit raises it. recoverParam, the reauth callbacks and a successful
	 * web-view login in AUTH_STATE_CONNECT clear it.
	 */
	private static boolean m_bStoppedFlag   = false;

	/**
	 * BsTableGamesAuth3の接続状態
	 */
	private static int m_nAuthConnectState = 0;

	/**
	 * User status from getUserStatus, or -1 before one arrives. AUTH_STATE_RESULT maps -1 to state
	 * 1000, 0 to AUTH_STATE_FREEMEMBER_INIT and 1 to AUTH_STATE_PRIZECHECK_INIT. Any other value
	 * leaves the state at AUTH_STATE_RESULT, which re-runs on each tick.
	 */
	private static int m_nAuthResult = -1;
	/**
	 * Update kind from the server. AUTH_STATE_VERSIONUP_INIT turns 1 into the forced prompt and 2
	 * into the voluntary prompt.
	 */
	private static int m_nUpdateStatus = 0;
	/**
	 * While true, AUTH_STATE_INIT holds on each tick. BackReAuthInit raises it, and the restart
	 * paths clear it.
	 */
	private static boolean m_bRetryStopFlag = false;
	private static String m_strUID = "" ;
	private static int m_nCarrierID = 0 ;
	private static int m_nCourse = 0 ;
	private static boolean m_bFrontStateReturn = false;
	private static boolean m_bConnectingFlag   = false;		//ProgressDialog表示中の判定
	private static int m_nConnectCnt 		   = 0;
	private static boolean m_bConnectCancel	   = false;		//ProgressDialogからキャンセルを判定
	/**
	 * Set to AUTH_STATE_GETOFFLINERANKING_INIT when the ranking request starts. BackReAuthInit
	 * resets it to -1, and AUTH_STATE_INIT sets it to 0.
	 */
	private static int m_nBackRetryState	   = -1;
	/**
	 * Guard that allows one billing or carrier-login dialog at a time. Every listener outcome
	 * clears it, and so does CloseAllDialog.
	 */
	private        boolean m_bShowBillingDialog 		= false;
	/**
	 * Raised when the connect dialog is requested or built, and lowered by closeConnectDialog.
	 * Other code reads it through getCreateProgressDialog.
	 */
	private boolean isCreateProgressDialog = false;
	/**
	 * Raised by SetResumeReAuth when the user is sent to the store or a site. AUTH_STATE_INIT and
	 * AUTH_STATE_REAUTH_WAIT hold until recoverParam clears it on return.
	 */
	private boolean m_isResumeReAuthWait = false;

	/**
	 * Title, message and URL for the update prompts. AUTH_STATE_CONNECT_FINISH fills them, and
	 * AUTH_STATE_INIT blanks them at the start of each run.
	 */
	private String m_strRecvDialogMessage;
	private String m_strRecvDialogTitle;
	private String m_strRecvURL;

	// お知らせダイアログを閉じた後の処理
	private Runnable m_authMessageRunnable = null;

	////////////////////////////////////////////////////////////////////////////
	/** コンストラクタ */
	////////////////////////////////////////////////////////////////////////////
	public WebAuth( CrossWordMain app )
	{
		m_app = app ;
		m_Context = app;
		m_gpFunction = new GPFunction( app, this );
		m_Dialog = new BsDialog(m_Context);
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread that has one. Every later post (connect dialog, exit,
		// loadWebView, GP result) runs on that thread, while taskAuth2 runs on the timer thread.
		m_Handler = new Handler();
		// A return of 1 marks a non-free member, and any other value marks a free member.
		// AUTH_STATE_CONNECT_FINISH later recomputes the flag from the user status.
		if ( BsTableGamesAuth3.get().init( app, R.layout.news, R.id.news_view) == 1 )
		{
			m_bFreeMember = false;
		}
		else
		{
			m_bFreeMember = true;
		}

		UserDataManager.get().initialize(m_app, m_Handler, 12);

		// Problem info is loaded from storage here because both the ranking and the new-problem
		// requests build their pack-ID lists from it.
		m_saveProblemInfo = new SaveProblemInfo();
		m_saveProblemInfo.Init();
		m_saveProblemInfo.FileLoad(m_Context);
		m_rankData = new RankingData();

		// NewUserAuthManager gets its own Handler, also bound to the constructing thread.
		NewUserAuthManager.get().initialize(m_app, new Handler(), m_app.getString(R.string.url_billing_notes));
		NewUserAuthManager.get().setAppCatalogListener(new OnActionListener() {
			@Override
			public void action() {
				showCatalog();
			}
		});
		// onMEMBER and onFREEPLAY call BackReAuthInit first and then clear the two stop flags it
		// just raised, so AUTH_STATE_INIT proceeds on the next tick. Reversing the order would
		// leave the machine halted. The docomo and au choices instead arm
		// m_bSiteJumpOnMemberLogin, which makes AUTH_STATE_RESULT start the web-token flow.
		NewUserAuthManager.get().setAuthListener(new OnAuthSelectDialogListener() {
			@Override
			public void onMEMBER() {
				BackReAuthInit();
				m_app.reauthEvent();
				m_bStoppedFlag = false;
				m_bRetryStopFlag = false;
				m_bShowBillingDialog = false;
				if (m_prgConnectDialog == null) {
					m_Handler.post(m_RunnableConnect);
				}
			}

			@Override
			public void onDOCOMO_REG() {
				NewUserAuthManager.get().doMemberDocomo();
				SetSiteJumpOnCarrierLogin();
				m_bShowBillingDialog = false;
			}

			@Override
			public void onAU_REG() {
				NewUserAuthManager.get().doMemberAu();
				SetSiteJumpOnCarrierLogin();
				m_bShowBillingDialog = false;
			}

			@Override
			public void onGOOGLEPLAY_REG() {
			}

			@Override
			public void onSUBSCRIPTION_PAUSE() {
			}

			@Override
			public void onSMARTPASS_REG() {
			}

			@Override
			public void onFREEPLAY() {
				BackReAuthInit();
				m_app.reauthEvent();
				m_bStoppedFlag = false;
				m_bRetryStopFlag = false;
				m_bShowBillingDialog = false;
				if (m_prgConnectDialog == null) {
					m_Handler.post(m_RunnableConnect);
				}
			}

			@Override
			public void onCANCEL() {
			}
		});

		// Runs last, so static state left by an earlier instance is cleared. It leaves
		// m_bFreeMember as computed above, and it does not touch m_strUID or m_lAuthSuccessTime.
		initVariable();
	}
	
	/**
	 * 各種変数の初期化処理
	 */
	private void initVariable() {

		/**
		 * ProgressDialogを使いまわすための変数
		 */
		m_prgConnectDialog = null;
		m_bGooglePaidMember = false;
		m_bCallOnStop = false;

		/**
		 * サーバーから更新できるヒント
		 */
		m_strServerTips = new String[m_nTipsMax];

		/**
		 * サーバーから取得しているかどうか
		 */
		m_bOverwriteTips = false;
		m_bConnectingFlag = false;
		m_nConnectCnt = 0;
		m_bCreateTips = false;

		/**
		 * ヒント表示用
		 */
		for (int idx = 0; idx < m_strTips.length; idx++ ){
			// Blanks the six default tips. These defaults are copied into m_strServerTips when the
			// server sends none.
			m_strTips[idx] = "";
		}
		m_nTipsCnt = 0;

		m_bGCMSettingDialog = false;
		m_bOpenedCatalogDialog = false;
		m_strGpTranID = "";

		m_nAuthConnectState = 0;
		m_nAuthResult = -1;
		m_nUpdateStatus = 0;
		m_nCarrierID = 0;
		m_nCourse = 0;
		m_nBackConnectState = 0;
		m_bStoppedFlag = false;
		m_bReAuthFlag = false;
		m_bRankingFlag = false;
		m_bBTDAuthFlag = false;
		// Both flags start true, matching BackReAuthInit, so recoverParam does not rewind right
		// after construction.
		m_bMarketBindFlag = true;
		m_bBUAuthFlag = true;
		m_bRetryStopFlag = false;     //リトライ処理用停止フラグ
		m_bFrontStateReturn = false;  //フロントの状態復帰用
		m_bConnectCancel = false;	  //ProgressDialogからキャンセルを判定
		// -1 means no retry state has been recorded yet.
		m_nBackRetryState = -1;

		isCreateProgressDialog = false;
		m_isResumeReAuthWait = false;
		// Both receipt-check counters start idle, so AUTH_STATE_INIT does not wait on a PBL
		// receipt check.
		m_nSubscriptionCheckReceipt = 0;
		m_nSubscriptionReceiptWait = 0;

	}
	public boolean isGPChecked(){
		return m_bGPCheckedFlag;
	}
	public void resetGPCheck(){
		m_bGPCheckedFlag = false;
	}
	public int getGPResult(){
		return m_nGpRsult;
	}

	/**
	 * Returns a new task on every call. The caller schedules it, and only a scheduled task drives
	 * taskAuth2.
	 */
	public TimerTask createAuthTask(){
		return new RunnableAuth();
	}
	public TimerTask createGPFuncTask(){
		// StartGP runs before the task is returned, so the first GPMain poll sees an operation
		// that has already started.
		m_gpFunction.StartGP( 0, 0 );
		return new RunnableGPFunc();
	}

	//onDestroy
	public void doDestroy(){
		NewUserAuthManager.get().onDestroy();
	}

    /**
     * Clears only the retry stop flag. m_bStoppedFlag and the current state are left as they are.
     */
    public void reauthEvent()
    {
		// 通信AUTH開始
		m_bRetryStopFlag = false;
    }

    /**
     * 通信中ダイアログを作成します
     * @param context
     * @param nTipsCnt
     */
    private boolean createConnectDialog( Context context, int nTipsCnt )
    {
		// Builds the dialog only once. It is shown later by m_RunnableConnect, not here.
		if( m_prgConnectDialog == null ){
	    	m_prgConnectDialog = new ProgressDialog( context );
    		// A new dialog starts with no recorded cancel.
    		m_bConnectCancel = false;

	    	m_prgConnectDialog.setIndeterminate( false );

	    	// ProgressDialogを表示
			m_prgConnectDialog.setCancelable(false);					//キー操作禁止

			m_prgConnectDialog.setMessage( "通信中・・・" );

			m_prgConnectDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );

			isCreateProgressDialog = true;
		}

		// Returns true in every path, so the check in m_RunnableConnect always passes.
		return true;
    }
    public ProgressDialog getConnectDialog(){
    	return m_prgConnectDialog;
    }
    public boolean getCreateProgressDialog() {
    	return isCreateProgressDialog;
    }

    /**
     * 通信ダイアログの作成を行うだけの処理 ProgressDialogが生成済みならば処理時間の重いCreateは行わない
     */
    public void showConnectDialog()
    {
    	if( m_prgConnectDialog == null ){
	    	// The flag is raised before posting so the runnable shows the dialog. If
	    	// closeConnectDialog runs in between, the flag is lowered and the runnable tears the
	    	// dialog down instead.
	    	m_bConnectingFlag = true;
			m_Handler.post( m_RunnableConnect );
		}
    	// Raised even when a dialog already exists.
    	isCreateProgressDialog = true;
    }

    /**
     * 通信が終わった時に呼び出すdismiss()を安全担保するための処理
     */
    public void closeConnectDialog()
    {
    	// Safe to call repeatedly. It also lowers m_bConnectingFlag, so a pending
    	// m_RunnableConnect will not show the dialog. It holds m_RunnableConnect's lock, so it
    	// never runs between that runnable's check and its show.
    	synchronized( m_RunnableConnect ){
	    	if( m_prgConnectDialog != null ){
		    	m_prgConnectDialog.dismiss();
				m_prgConnectDialog = null;
	    	}
	    	m_bConnectingFlag = false;
	    	m_bCreateTips = false;	//Tips毎回表示
	    	
	    	isCreateProgressDialog = false;
    	}
	}

    /**
     * アプリが開いているすべてのDialogを閉じる処理です
     */
    public void CloseAllDialog()
    {
		// Besides closing every dialog, this clears the billing guard so a later billing or
		// carrier dialog can open.
		m_Dialog.dismiss();
		closeConnectDialog();
    	NewUserAuthManager.get().closeRegistDialog(true);
    	NewUserAuthManager.get().closeSelectCarrierDialog(true);
    	m_bShowBillingDialog = false;
	}

    /**
     * BackConnectStateの変数が変化する処理です
     */
    private void taskAuth2()
    {

		// Runs on every tick, whatever the state.
		ConnectionManager.get().update();

		// Many *_INIT cases have no break and fall through into their polling case, so the first
		// poll happens in the same tick the work is started.
		switch( m_nBackConnectState )
		{
			case AUTH_STATE_INIT:
			{
				// Each break here leaves the state at AUTH_STATE_INIT, so the whole chain of
				// checks is retried on the next tick.
				if( !NewUserAuthManager.get().isStartReceiptCheckFinished() )
				{
					break;
				}
				// A billing status of 2 holds AUTH_STATE_INIT. A status of 1 is reset to 0 and
				// passes.
				if( NewUserAuthManager.get().getGoogleBillingFinished() == 2 )
				{
					break;
				}
				if( NewUserAuthManager.get().getGoogleBillingFinished() == 1 )
				{
					NewUserAuthManager.get().setGoogleBillingFinished(0);
				}

				// 広告識別IDを設定
				if( !AdsManager.get().isFinishedGetAdId() )
				{
					break;
				}
				BsTableGamesAuth3.get().setStrIDFA( AdsManager.get().getAdId() );

				// With no UUID, the package lookup runs first. Once a UUID is found,
				// AUTH_STATE_PACKAGE_CONNECT sets it and returns here.
				if (UserDataManager.get().getAndroidUUID() == null) {
					m_nBackConnectState = AUTH_STATE_PACKAGE_INIT;
					break;
				}
				// Halted either by BackReAuthInit or while waiting for the user to return from the
				// store.
				if (m_bRetryStopFlag || m_isResumeReAuthWait) {
					break;
				}
				// The pause dialog's action sets the check flag to 1. Here it becomes a wait of 1,
				// and after a 1-second delay a PBL receipt check is started; its finish callback
				// stores the receipt and clears the wait. In the tick that starts the check,
				// execution continues into the auth setup below. On later entries to this state, a
				// non-zero wait holds.
				if (m_nSubscriptionCheckReceipt == 1) {
					m_nSubscriptionCheckReceipt = 0;
					m_nSubscriptionReceiptWait = 1;
					showConnectDialog();
					m_Handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							PBLManager.Companion.getInstance().checkSubscriptionReceipt(new PBLResponseListener() {
								@Override
								public void finish() {
									NewUserAuthManager.get().setSubscriptionReceipt();
									m_nSubscriptionReceiptWait = 0;
								}
							});
						}
					}, 1000);
				} else if (m_nSubscriptionReceiptWait != 0) {
					break;
				}
				LogUtil.info("WebAuth", "AdsManager.ad_id = " + AdsManager.get().getAdId());

				// Clears the captions and per-run flags so a restarted run does not reuse the
				// previous run's values.
				m_strRecvDialogTitle = "";
				m_strRecvDialogMessage = "";
				m_strRecvURL = "";
				m_bConnectCancel = false;
				m_nBackRetryState = 0;
				m_bWebAuthProcess = false;

				// A stored, non-empty receipt is first checked with the server through
				// UserDataManager. A null or empty receipt goes straight to auth.
				if ((BsTableGamesAuth3.get().getReceipt() != null && !BsTableGamesAuth3.get().getReceipt().isEmpty()))
				{
					showConnectDialog();
					BsTableGamesAuth3.get().setReceiptTakeover(0);
					UserDataManager.get().initCheckReceiptUserConnect();
					m_nBackConnectState = AUTH_STATE_CHECK_RECEIPT;
				} else {
					m_nBackConnectState = AUTH_STATE_CONNECT_INIT;
				}
				break;
			}
			case AUTH_STATE_CHECK_RECEIPT:
				// updateReceiptUser returns true once the check has finished. An error leads to
				// the network-error dialog, and any other outcome leads to auth.
				if (UserDataManager.get().updateReceiptUser()) {
					if (UserDataManager.get().getConnState() == UserDataManager.ConnectState.ERROR) {
						m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
					} else {
						m_nBackConnectState = AUTH_STATE_CONNECT_INIT;
					}
				}
				break;


			case AUTH_STATE_PACKAGE_INIT:
			{
				// Starts the package-list request and falls through so the first poll happens in
				// this same tick.
				String url = m_app.getString(R.string.url_android_package_list);

				UserDataManager.get().initPackageConnect(url);
				m_nBackConnectState = AUTH_STATE_PACKAGE_CONNECT;
			}
			case AUTH_STATE_PACKAGE_CONNECT:
			{
				UserDataManager.get().updateConnect();
				UserDataManager.ConnectState state = UserDataManager.get().getConnState();
				if (state == UserDataManager.ConnectState.FINISH) {
					// Tries to resolve the UUID from the package list. If there is still none, the
					// device-takeover request is tried next.
					UserDataManager.get().checkSearchUUID();

					if (UserDataManager.get().getAndroidUUID() == null) {
						m_nBackConnectState = AUTH_STATE_TAKEOVER_INIT;
					} else {
						// UUIDの設定
						BsTableGamesAuth3.get().setUUID(UserDataManager.get().getAndroidUUID());
						// 認証
						m_nBackConnectState = AUTH_STATE_INIT;
					}
				} else if (state == UserDataManager.ConnectState.ERROR) {
					m_nBackConnectState = AUTH_STATE_CONNECT_ERR_INIT;
				}
			}
			break;
			case AUTH_STATE_TAKEOVER_INIT:
			{
				String url = m_app.getString(R.string.url_android_takeover);

				// The takeover request is polled the same way. Finishing sets the UUID and returns
				// to AUTH_STATE_INIT, and an error shows the connect-error dialog.
				UserDataManager.get().initTakeOverDeviceConnect(url);
				m_nBackConnectState = AUTH_STATE_TAKEOVER_CONNECT;
			}
			case AUTH_STATE_TAKEOVER_CONNECT:
			{
				UserDataManager.get().updateConnect();
				UserDataManager.ConnectState state = UserDataManager.get().getConnState();
				if (state == UserDataManager.ConnectState.FINISH) {
					// UUIDの設定
					BsTableGamesAuth3.get().setUUID(UserDataManager.get().getAndroidUUID());
					// 認証
					m_nBackConnectState = AUTH_STATE_INIT;
				} else if (state == UserDataManager.ConnectState.ERROR) {
					m_nBackConnectState = AUTH_STATE_CONNECT_ERR_INIT;
				}
			}
			break;

			case AUTH_STATE_CONNECT_INIT:
			{
				showConnectDialog();
				// Clears the previous run's results and cancels any earlier auth request before
				// starting a new one.
				m_nAuthConnectState = 0;
				m_nAuthResult = -1;
				m_nUpdateStatus = 0;
 
				BsTableGamesAuth3.get().cancel();
				BsTableGamesAuth3.get().connect(m_Context.getString(R.string.url_android_auth), 12, CrossWordMain.getVersionCode());
				m_nBackConnectState = AUTH_STATE_CONNECT;
			}
			case AUTH_STATE_CONNECT:
			{
				m_nAuthConnectState = BsTableGamesAuth3.get().getConnectState();
				// Connect state 2 means the exchange is done. State 1 shows the dialog once the
				// web-view login has succeeded. States -1 to -4 take the error branches. Any other
				// value changes nothing, so the next tick polls again.
				switch( m_nAuthConnectState )
				{
					case 2:
						// 認証通信完了
						BsTableGamesAuth3.get().cancel();
						m_nBackConnectState = AUTH_STATE_CONNECT_FINISH;
						break;
					case 1:
				        if( BsTableGamesAuth3.get().isSucceededLoginOnWebView() )
						{
							//Dialog表示
							if( m_prgConnectDialog == null ){
								m_Handler.post( m_RunnableConnect );
							}
							m_bStoppedFlag = false;
						}
						break;
					case -1:
					{
						// The state ends as AUTH_STATE_NETWORKERROR_INIT on both paths. For
						// internal codes -5 and -4 it also asks NewUserAuthManager for free play.
						m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
						int sub = BsTableGamesAuth3.get().getInternalErrorCode();
						if( sub == -5 ||
							sub == -4   )
						{
							callAuthUserManagerDoFreePlay();
						}
						else
						{
							m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
						}
						break;
					}
					case -2:
						m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
						break;
					// -3 tears down the run and exits the app through m_RunnableFinish.
					case -3:
					{
						closeConnectDialog();
						BackReAuthInit();
						m_Handler.post(m_RunnableFinish);
						break;
					}
					// -4 goes to state 2000, which shows the server's message and, when one
					// exists, a maintenance link.
					case -4:
						closeConnectDialog();
						m_nBackConnectState = 2000;
						break;
				}
				// An onStop during the connect aborts the run. BackReAuthInit leaves the machine
				// halted at AUTH_STATE_INIT until recoverParam.
				if( IsSuspend() )
				{
					BackReAuthInit();
				}
				break;
			}
			case AUTH_STATE_CONNECT_FINISH:
			{
				m_nAuthResult = BsTableGamesAuth3.get().getUserStatus();
				String strRecv = BsHttp.get().getString();
				// Status 0 makes this a free member. Carrier 23 is set on both BsHttp and the auth
				// library, and the Android UUID is used as the UID. Any other status parses the
				// login bonus from the raw HTTP reply.
				if( m_nAuthResult == 0 )
				{
					m_bFreeMember = true;
					BsHttp.get().setCarrierId(23);
					BsTableGamesAuth3.get().setUseCarrier(23, "", true);
					BsTableGamesAuth3.get().setUID(UserDataManager.get().getAndroidUUID());
				}
				else
				{
					m_app.getLoginBonusInfo(strRecv);
					m_bFreeMember = false;
				}
				m_nUpdateStatus = BsTableGamesAuth3.get().getUpdateKind();
				// These copies feed the getters and the later prompts, so they must be taken
				// before the dialogs that use them.
				m_strUID = BsTableGamesAuth3.get().getUID();
				m_nCarrierID = BsTableGamesAuth3.get().getCarrierID();
				m_nCourse = BsTableGamesAuth3.get().getCourse();
				m_strRecvDialogTitle = "確認";
				m_strRecvDialogMessage = BsTableGamesAuth3.get().getUpdateMessage();
				m_strRecvURL = BsTableGamesAuth3.get().getUpdateURL();
				boolean bNews = BsTableGamesAuth3.get().isNews();

				// サーバーからヒントを取得、無ければ既定のヒントを使う
				try
				{
					// A non-empty server list replaces the tips. A null or empty list falls back
					// to a new array copied from the six defaults. On an exception the defaults
					// are copied into whatever m_strServerTips holds at that point.
					String[] tips = BsTableGamesAuth3.get().getTipsMessages();
					m_strServerTips = tips;
					if( tips != null && tips.length > 0 )
					{
						for( int idx = 0; idx < m_strServerTips.length; idx++ )
						{
						}
						m_bOverwriteTips = true;
					}
					else
					{
						m_strServerTips = new String[m_nTipsMax];
						for( int idx = 0; idx < m_nTipsMax; idx++ )
						{
							m_strServerTips[idx] = m_strTips[idx];
						}
						m_bOverwriteTips = false;
					}
				}
				catch( Exception e )
				{
					for( int idx = 0; idx < m_nTipsMax; idx++ )
					{
						m_strServerTips[idx] = m_strTips[idx];
					}
					m_bOverwriteTips = false;
				}
				OptionSetting.save();

				// Order of priority: news, then update, then payment state 2 (hold), otherwise the
				// ranking upload. After the news dialog closes, onAuthMessage re-checks update and
				// hold.
				if( bNews )
				{
					m_nBackConnectState = AUTH_STATE_MESSAGE_INIT;
				}
				else if( BsTableGamesAuth3.get().isExistUpdate() )
				{
					m_nBackConnectState = AUTH_STATE_VERSIONUP_INIT;
				}
				else if( BsTableGamesAuth3.get().getSubscriptionPaymentState() == 2 )
				{
					m_nBackConnectState = AUTH_STATE_SUBSCRIPTION_HOLD_INIT;
				}
				else
				{
					m_nBackConnectState = AUTH_STATE_GETOFFLINERANKING_INIT;
				}
				break;
			}
			case AUTH_STATE_VERSIONUP_INIT:
				// The spinner is closed so the prompt is visible. Kinds other than 1 and 2 leave
				// the state here, and the next tick evaluates it again.
				closeConnectDialog();
				switch( m_nUpdateStatus )
				{
					case 1:
						m_nBackConnectState = AUTH_STATE_VERSIONUP_FORCE_INIT;
						break;
					case 2:
						m_nBackConnectState = AUTH_STATE_VERSIONUP_VOLUNTARY_INIT;
						break;
					default:
						break;
				}
				break;
			case AUTH_STATE_VERSIONUP_VOLUNTARY_INIT:
				// While stopped, the prompt is not shown yet. It appears on the first tick after
				// the stop flag is cleared.
				if( m_bStoppedFlag )
				{
					break;
				}
				m_Dialog.setItemCaption( 1 , m_strRecvDialogTitle );
				m_Dialog.setItemCaption( 2, m_strRecvDialogMessage );
				m_Dialog.setItemCaption( 8 , m_app.getString( R.string.cmn_str_yes ) );
				m_Dialog.setItemCaption( 0x20 , m_app.getString( R.string.cmn_str_no ) );
				m_Dialog.doShowDialog( 1 );

				m_nBackConnectState = AUTH_STATE_VERSIONUP_VOLUNTARY;
			case AUTH_STATE_VERSIONUP_VOLUNTARY:
			{
				// Button index -1 opens the update URL, resets the run and exits the app. Index -2
				// or a cancel skips the update and continues to the ranking upload.
				if( m_Dialog.getStdButtonIndex() == -1 )
				{
					m_app.siteJump( m_Context , m_strRecvURL );
					BackReAuthInit();
					m_Handler.post(m_RunnableFinish);
				}
				if ( m_Dialog.getStdButtonIndex() == -2 ||
					 m_Dialog.IsCanceled() )
				{
					m_nBackConnectState = AUTH_STATE_GETOFFLINERANKING_INIT;
				}
				if( IsSuspend() )
				{
					BackReAuthInit();
				}
				break;			
			}
			// Unlike the voluntary prompt, declining here leads to the cancel message and an app
			// exit, never to the ranking upload.
			case AUTH_STATE_VERSIONUP_FORCE_INIT:
				if( m_bStoppedFlag )
				{
					break;
				}
				m_Dialog.setItemCaption( 1 , m_strRecvDialogTitle );
				m_Dialog.setItemCaption( 2, m_strRecvDialogMessage );
				m_Dialog.setItemCaption( 8 , m_app.getString( R.string.cmn_str_yes ) );
				m_Dialog.setItemCaption( 0x20 , m_app.getString( R.string.cmn_str_no ) );
				m_Dialog.doShowDialog( 1 );

				m_nBackConnectState = AUTH_STATE_VERSIONUP_FORCE;
			case AUTH_STATE_VERSIONUP_FORCE:
			{
				if( m_Dialog.getStdButtonIndex() == -1 )
				{
					m_app.siteJump( m_Context , m_strRecvURL );
					BackReAuthInit();
					m_Handler.post(m_RunnableFinish);
				}
				if( m_Dialog.getStdButtonIndex() == -2 ||
					m_Dialog.IsCanceled() )
				{
					m_nBackConnectState = AUTH_STATE_VERSIONUP_CANCEL_INIT;
				}
				if( IsSuspend() )
				{
					BackReAuthInit();
				}
				break;
			}
			case AUTH_STATE_VERSIONUP_CANCEL_INIT:
			{
				m_Dialog.setItemCaption( 1, "エラー" );
				m_Dialog.setItemCaption(2, BsTableGamesAuth3.get().getUpdateCancelMessage() );
				m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
				// The error is shown as non-cancelable. Once the state below is reached on the
				// next tick, cancel is allowed again, and any answer exits the app.
				m_Dialog.setCancelable(false);
				m_Dialog.doShowDialog( 1 );

				m_nBackConnectState = AUTH_STATE_VERSIONUP_CANCEL;
			}
			case AUTH_STATE_VERSIONUP_CANCEL:
			{
				m_Dialog.setCancelable(true);

				if( m_Dialog.getStdButtonIndex() == -1 )
				{
					m_Handler.post(m_RunnableFinish);
				}

				if( m_Dialog.getStdButtonIndex() == -2 ||
					m_Dialog.IsCanceled() )
				{
					m_Handler.post(m_RunnableFinish);
				}

				if( IsSuspend() )
				{
					BackReAuthInit();
				}
				break;
			}
			case AUTH_STATE_GETOFFLINERANKING_INIT:
			{
				// ランキング情報の送信
				byte[] senddata = createSendRankData().getBytes();
				BsHttp.get().connect( m_Context.getString( R.string.url_logic_rank ), senddata, 0, senddata.length );
				m_nBackRetryState = AUTH_STATE_GETOFFLINERANKING_INIT;
				m_nBackConnectState = AUTH_STATE_GETOFFLINERANKING;
			}
			case AUTH_STATE_GETOFFLINERANKING:
			{
				// BsHttp state 1 carries the reply to parse. States 2 and 4 end the wait: they
				// exit if the connect dialog was canceled, and otherwise show the network error.
				// Other states keep polling.
				int state = BsHttp.get().getState();
				switch( state )
				{
					case 1: {

						String strTemp = BsHttp.get().getString();

						// ランキング情報を解析
						if( checkRecvRankData( ( strTemp != null ) ? strTemp.trim() : strTemp ) )
						{
							m_bRankingFlag = true;

							m_nBackConnectState = AUTH_STATE_NEW_PROBLEM_INIT;
						}
						else
						{
							m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
						}
					}
						break;

					case 2:
					case 4:
						if( m_bConnectCancel )
						{
							m_Handler.post(m_RunnableFinish);
							BackReAuthInit();
						}
						else
						{
							closeConnectDialog();
							m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
						}
						break;
				}
				break;
			}
			case AUTH_STATE_NEW_PROBLEM_INIT:
			{
				// Sends the IDs of packs already held. A reply of "1,\n3" splits into "1" and "3";
				// 3 is greater than 0, so option slot 45 becomes 1. A reply of "1,\n0" or any
				// first field other than "1" sets it to 0.
				String msg = "&imsi=" 	+ m_app.getSubscriberID() +
							"&imei=" 	+ m_app.getDeviceID() +
							"&uid=" 	+ BsTableGamesAuth3.get().getUID() +
							"&get_data=" + m_saveProblemInfo.CreateHavePackIDList();

				BsHttp.get().setTimeOut( 3600 );
				byte[] senddata = msg.getBytes();
				BsHttp.get().connect( m_app.getString( R.string.url_check_new_problem ), senddata, 0, senddata.length );
				m_nBackConnectState = AUTH_STATE_NEW_PROBLEM_CONNECT;
			}	
			case AUTH_STATE_NEW_PROBLEM_CONNECT:
			{
				int state = BsHttp.get().getState();
				switch( state )
				{
					case 1: {

						String strTemp = BsHttp.get().getString();
						strTemp = strTemp.trim();

						// Splits on comma plus newline into at most 10 pieces.
						String[] result_data = strTemp.split( ",\n", 10 );

						if( result_data[ 0 ].equals( "1" ) )
						{
							int ret_val = ATOI( result_data[ 1 ] );

							if( ret_val > 0 )
							{
								OptionSetting._v[ 45 ] = 1;
							}
							else
							{
								OptionSetting._v[ 45 ] = 0;
							}
						}
						else
						{
							OptionSetting._v[ 45 ] = 0;
						}

						m_nBackConnectState = AUTH_STATE_RESULT_INIT;
					}
					break;

					case 2:
					case 4:
						// A failed request skips the flag update and still continues to the result
						// step.
						m_nBackConnectState = AUTH_STATE_RESULT_INIT;
						break;
				}
				break;
			}
			case AUTH_STATE_RESULT_INIT:
				m_nBackConnectState = AUTH_STATE_RESULT;
			case AUTH_STATE_RESULT:
			{
				closeConnectDialog();
				switch( m_nAuthResult )
				{
				case -1:
					m_strRecvDialogMessage = BsTableGamesAuth3.get().getMessage();
					m_nBackConnectState = 1000;
					break;
				case 0:
					m_strRecvDialogMessage = BsTableGamesAuth3.get().getMessage();
					m_nBackConnectState = AUTH_STATE_FREEMEMBER_INIT;
					break;
				case 1:
					// The paid flag comes from NewUserAuthManager's record of the subscription
					// item, not from the server status.
					if( NewUserAuthManager.get().isSubscriptionItemPurchased() )
					{
						m_bGooglePaidMember = true;
					}
					else
					{
						m_bGooglePaidMember = false;
					}
					m_nBackConnectState = AUTH_STATE_PRIZECHECK_INIT;
					break;
				default:
					break;
				}
				// This is a one-shot flag armed by the docomo or au choice. For a user who is not
				// status 1 but has a carrier UID, a token connection is set up; if setup succeeds,
				// the next state is AUTH_STATE_WEBAUTH_PROCESS.
				if (m_bSiteJumpOnMemberLogin)
				{
					if ( m_nAuthResult != 1 &&
							BsTableGamesAuth3.get().hasAcquiredCarrierUID()) {
						Runnable cb = new Runnable() {
							@Override
							public void run() {
							}
						};
						if (WebCarrierAuthManager.get().setupTokenCreateConnection(cb)) {
							m_bWebAuthProcess = true;
						}
					}
					m_bSiteJumpOnMemberLogin = false;
				}
				if (m_bWebAuthProcess) {
					m_nBackConnectState = AUTH_STATE_WEBAUTH_PROCESS;
				}

				break;
			}
			case AUTH_STATE_FREEMEMBER_INIT:
			{
				closeConnectDialog();
				if( m_bStoppedFlag )
				{
					break;
				}
				// キャリアIDを設定
				if ( BsTableGamesAuth3.get().getCarrierID() != 23 ){
					// The carrier ID reported by the auth library is applied to both BsHttp and
					// the auth library.
					int carrierId = BsTableGamesAuth3.get().getCarrierID();
					BsHttp.get().setCarrierId(carrierId);
					BsTableGamesAuth3.get().setUseCarrier(carrierId, "", true);
				} else {
					BsHttp.get().setCarrierId(23);
					BsTableGamesAuth3.get().setUseCarrier(23, "", true);
				}

				// Without a UID, auth is run again. With one, the flow moves on to the prize
				// check.
				if( BsTableGamesAuth3.get().isExistUID() == false)
				{
					m_nBackConnectState = AUTH_STATE_CONNECT_INIT;
				} else {
					m_nBackConnectState = AUTH_STATE_PRIZECHECK_INIT;
				}

			}
				break;
			case AUTH_STATE_FREEMEMBER:
			{
				// Reacts to the custom view's buttons. Pay registration opens the portal with the
				// UID and resets the run, and free play moves on to the prize check. A cancel or
				// an onStop exits the app.
				switch( m_Dialog.getCustomViewID() )
				{
					case R.id.BtnPayRegist:
					{
						String msg = String.format( "https://portal.example/android/?uid=%s", BsTableGamesAuth3.get().getUID() );
						m_app.siteJump( m_Context, msg );
						BackReAuthInit();
						break;
					}
					case R.id.BtnPlayFreeMember:
						m_nBackConnectState = AUTH_STATE_PRIZECHECK_INIT;
						break;
					default:
						break;
				}
				if( m_Dialog.IsCanceled() || IsSuspend() )
				{
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
				break;
			}

			case AUTH_STATE_PRIZECHECK_INIT:
			{
				// The state is set before setUserParam, and the break means connect is first
				// polled on the next tick.
				m_nBackConnectState = AUTH_STATE_PRIZECHECK;
				PrizeManager.get().setUserParam(PrizeManager.Platform.GooglePlay, m_app.getSubscriberID(), m_app.getDeviceID(), BsTableGamesAuth3.get().getUID(), true);
				break;
			}
			case AUTH_STATE_PRIZECHECK:
			{
				// Polled on each tick until it returns true.
				if (PrizeManager.get().connect())
				{
					m_nBackConnectState = AUTH_STATE_ALLSUCCESS;
				}
				break;
			}
			case AUTH_STATE_ALLSUCCESS:
			{
				// Setting this makes IsFinished() true. RunnableAuth then posts loadWebView and
				// cancels itself, so this case runs once.
				m_bBTDAuthFlag = true;
				m_bRetryStopFlag = false;
				m_bReAuthFlag = false;
				closeConnectDialog();
				m_bWebAuthProcess = false;
				m_lAuthSuccessTime = System.currentTimeMillis();
			}
			break;

			case AUTH_STATE_SUBSCRIPTION_HOLD_INIT:
				// 支払い保留状態
				m_Dialog.setItemCaption( 1, "" );
				m_Dialog.setItemCaption( 2, m_app.getString( R.string.subscription_hold_message ) );
				m_Dialog.setItemCaption( 8, m_app.getString( R.string.subscription_hold_store ) );
				m_Dialog.setItemCaption( 0x20, m_app.getString( R.string.subscription_hold_skip));
				m_Dialog.doShowDialog( 1 );
				m_nBackConnectState = AUTH_STATE_SUBSCRIPTION_HOLD;
				break;
			case AUTH_STATE_SUBSCRIPTION_HOLD:
				// The store button opens the subscription page and parks in
				// AUTH_STATE_REAUTH_WAIT. Skipping, or canceling the dialog, continues to the
				// ranking upload.
				if( m_Dialog.getStdButtonIndex() == -1 )
				{
					m_app.jumpStoreSubscription();
					SetResumeReAuth();
				}
				else if( m_Dialog.getStdButtonIndex() == -2 ||
						 m_Dialog.IsCanceled() )
				{
					m_nBackConnectState = AUTH_STATE_GETOFFLINERANKING_INIT;
				}
				break;

			case AUTH_STATE_REAUTH_WAIT:

				BsLog.info("TaskAuth", "AUTH_STATE_REAUTH_WAIT");

				// Once recoverParam clears the resume-wait flag on return to the app, this state
				// resets the run and restarts from AUTH_STATE_INIT.
				if (!m_isResumeReAuthWait) {
					BackReAuthInit();
					m_app.reauthEvent();
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
				}
				break;

			case AUTH_STATE_WEBAUTH_PROCESS:
				// Polls the carrier web-auth flow until it finishes. AUTH_STATE_REAUTH_WAIT then
				// restarts auth, or holds if the flow's site jump raised the resume-wait flag.
				if (WebCarrierAuthManager.get().updateProcess())
				{
					m_nBackConnectState = AUTH_STATE_REAUTH_WAIT;
				}
				break;

			case AUTH_STATE_MESSAGE_INIT:
				m_Dialog.setItemCaption( 1, BsTableGamesAuth3.get().getNewsTitle() );
				m_Dialog.setItemCaption( 2, BsTableGamesAuth3.get().getNewsMessage() );
				m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
				m_Dialog.setCancelable(false);
				m_Dialog.doShowDialog( 1 );
				// The news dialog is non-cancelable only while it is being shown. The runnable
				// stored below chooses the next state after it closes when no update exists: a
				// payment hold if the payment state is 2, otherwise the ranking upload.
				m_Dialog.setCancelable(true);
				m_authMessageRunnable = new Runnable() {
					@Override
					public void run() {
						if( BsTableGamesAuth3.get().getSubscriptionPaymentState() == 2 )
						{
							m_nBackConnectState = AUTH_STATE_SUBSCRIPTION_HOLD_INIT;
						}
						else
						{
							m_nBackConnectState = AUTH_STATE_GETOFFLINERANKING_INIT;
						}
					}
				};
				m_nBackConnectState = AUTH_STATE_MESSAGE;
				break;
			case AUTH_STATE_MESSAGE:
				onAuthMessage();
				break;

			case 1000:
				// Reached when the user status stays -1. A dialog is shown only when the message
				// equals the unknowncarrier string; otherwise the state waits for a button, a
				// cancel or an onStop before exiting.
				closeConnectDialog();

				if( m_bStoppedFlag )
				{
					break;
				}
				if( m_app.getString( R.string.unknowncarrier ).equals( m_strRecvDialogMessage ) )
				{
					m_Dialog.setItemCaption(2, m_strRecvDialogMessage );
					m_Dialog.setItemCaption(8, m_app.getString( R.string.cmn_str_ok ) );
					m_Dialog.doShowDialog( 1 );
				}
				m_nBackConnectState = 1001;
			case 1001:

				if( m_Dialog.getStdButtonIndex() == -1 || 
					m_Dialog.IsCanceled() 		  || IsSuspend() )
				{
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
				break;

			case AUTH_STATE_NETWORKERROR_INIT:
				// Shows the common network error. Any answer, a cancel or an onStop resets the run
				// and exits.
				closeConnectDialog();
				if( m_bStoppedFlag )
				{
					break;
				}
				m_Dialog.setItemCaption( 2, m_app.getString( R.string.net_common_error ) );
				m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
				m_Dialog.doShowDialog( 1 );
				m_nBackConnectState = AUTH_STATE_NETWORKERROR;
			case AUTH_STATE_NETWORKERROR:
				if( m_Dialog.getStdButtonIndex() == -1 || 
					m_Dialog.IsCanceled() 		  || IsSuspend() )
				{
					BackReAuthInit();
					m_Handler.post(m_RunnableFinish);
				}
				break;

			case 1020:
				closeConnectDialog();
				if( m_bStoppedFlag )
				{
					break;
				}
				// Shows an interrupted-communication message and forces the auth result back to -1
				// before waiting for an answer that exits the app.
				m_Dialog.setItemCaption( 2, "通信を中断しました。" );
				m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
				m_Dialog.doShowDialog( 1 );
				m_nAuthResult = -1;
				m_nBackConnectState = 1021;
			case 1021:
				if( m_Dialog.getStdButtonIndex() == -1 || 
					m_Dialog.IsCanceled() 		  || IsSuspend() )
				{
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
				break;

			case 2000:
				closeConnectDialog();
				if( m_bStoppedFlag )
				{
					break;
				}
				m_Dialog.setItemCaption( 2, BsTableGamesAuth3.get().getMessage() );
				// With a maintenance URL there are two buttons: OK opens the URL and exits, and
				// cancel exits. That branch does not check onStop. Without a URL, any close or an
				// onStop exits.
				if( BsTableGamesAuth3.get().isExistMaintenanceURL() )
				{
					m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
					m_Dialog.setItemCaption( 0x20, m_app.getString( R.string.cmn_str_cancel ) );
				}
				else
				{
					m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
				}
				m_Dialog.doShowDialog( 1 );
				m_nBackConnectState = 2001;
			case 2001:
				if( BsTableGamesAuth3.get().isExistMaintenanceURL() )
				{
					if( m_Dialog.getStdButtonIndex() == -1 )
					{
						m_app.siteJump( m_Context, BsTableGamesAuth3.get().getMaintenanceURL() );
						m_Handler.post(m_RunnableFinish);
						BackReAuthInit();
					}
					if( m_Dialog.getStdButtonIndex() == -2 ||
						m_Dialog.IsCanceled() )
					{
						m_Handler.post(m_RunnableFinish);
						BackReAuthInit();
					}
				}
				else if( m_Dialog.getStdButtonIndex() == -1 || 
						 m_Dialog.IsCanceled() 		  || IsSuspend() )
				{
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
				break;

			// Reached from the package and takeover lookups. It breaks instead of falling through,
			// so the dialog is polled from the next tick.
			case AUTH_STATE_CONNECT_ERR_INIT:
				closeConnectDialog();
				if( m_bStoppedFlag )
				{
					break;
				}
				m_Dialog.setItemCaption( 2, m_app.getString( R.string.net_common_error ) );
				m_Dialog.setItemCaption( 8, m_app.getString( R.string.cmn_str_ok ) );
				m_Dialog.doShowDialog( 1 );
				m_nBackConnectState = AUTH_STATE_CONNECT_ERROR;
				break;
			case AUTH_STATE_CONNECT_ERROR:
				if( m_Dialog.getStdButtonIndex() == -1 || 
					m_Dialog.IsCanceled() 		  || IsSuspend() )
				{
					BackReAuthInit();
					m_Handler.post(m_RunnableFinish);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Assigned in the constructor. The inner tasks and callbacks post to it from other threads.
	 */
	private Handler m_Handler;
	
    /**
     * タスク処理中のRunnableから開放処理をしたいときに呼ぶ
     */
    public void BackReAuthInit() 
    {
		// Rewinds to AUTH_STATE_INIT but raises both stop flags, so nothing proceeds until a
		// caller clears them, as checkReAuthConnect and the reauth callbacks do. It also clears
		// the completion flag, so IsFinished turns false.
		BsTableGamesAuth3.get().cancel();
    	m_nBackConnectState     = 0;
    	m_nBackRetryState    	= -1;
    	m_bStoppedFlag   		= true;
    	m_bRetryStopFlag 		= true;
    	m_bFrontStateReturn 	= true;
    	m_bMarketBindFlag 		= true;
    	m_bBUAuthFlag 			= true;
    	m_bBTDAuthFlag 			= false;
    	m_bRankingFlag 			= false;
    	m_bReAuthFlag 			= false;
    }
       
    /**
     * Posted to the handler thread so the app exits there rather than on the timer thread.
     */
    private Runnable m_RunnableFinish = new Runnable()
    {
    	public synchronized void run()
    	{
	        m_app.doExit();
    	}
    };
    
    public Runnable m_RunnableConnect = new Runnable()
    {
    	public synchronized void run()
	    {
	    	//通信ダイアログ表示
	    	if( createConnectDialog( m_Context, 0 ) )
			{
	    		// If closeConnectDialog lowered m_bConnectingFlag after the post, the dialog just
	    		// built is torn down instead of shown.
	    		if( m_prgConnectDialog != null && m_bConnectingFlag)
	    		{
	    				m_prgConnectDialog.show();
	    		}
	    		else
	    		{
	    			closeConnectDialog();
	    		}
			}
		}
	};

    public boolean onAuthMessage()
    {
		// Returns true only when it moves to the update prompt. In every other case, including
		// after running the stored runnable, it returns false; taskAuth2 ignores the value.
		if( m_Dialog.getStdButtonIndex() == -1 ||
			m_Dialog.IsCanceled() || IsSuspend() )
		{
			if( BsTableGamesAuth3.get().isExistUpdate() ) {
				m_nBackConnectState = AUTH_STATE_VERSIONUP_INIT;
				return true;
			} else {
				m_authMessageRunnable.run();
			}
		}
		return false;
	}

    /**
     * サスペンド時の復帰するための処理
     */
    public void recoverParam()
    {
    	// Always clears the resume wait, which releases AUTH_STATE_REAUTH_WAIT and
    	// AUTH_STATE_INIT.
    	m_isResumeReAuthWait = false;
    	if( m_bCallOnStop )
		{
    		m_bCallOnStop = false;
    		// 認証処理関連の変数を初期化
    		if( !m_bMarketBindFlag || !m_bBUAuthFlag )
			{
				// A run is rewound only when it is stopped at the prize-check start. In all cases
				// with a recorded onStop, the registration dialog is closed and m_bReAuthFlag
				// makes the next member or registration action restart auth directly.
				if( m_nBackConnectState == AUTH_STATE_PRIZECHECK_INIT )
				{
					BackReAuthInit();
				}
				CheckDialogDraw();
			}
    		NewUserAuthManager.get().closeRegistDialog(true);
	        m_bReAuthFlag = true;
		}

    	// An unfinished run is unblocked at AUTH_STATE_INIT. The stop flag is always cleared so
    	// that deferred dialogs appear.
    	if( !IsFinished() )
		{
    		m_bRetryStopFlag = false;
		}
    	m_bStoppedFlag = false;
    }
        
    /**
     * 停止フラグを解除します
     */
    private void CheckDialogDraw()
	{
	    m_bStoppedFlag = false;
	}

    /**
     * onStop状態の取得
     *
     */
    private boolean IsSuspend()
	{
		// The dialog-waiting states treat an onStop like a dismissal.
		return m_bCallOnStop;
	}
       
    /**
     * 
     * 認証処理が完了したかどうかを判定する
     *
     */
    public boolean IsFinished() 
    {
        return m_bBTDAuthFlag;
    }

    public void siteJumpRegist()
    {
    	String msg = String.format( URL_ANDROID_SITEANDENTRY , BsTableGamesAuth3.get().getUID());
        m_app.siteJump(m_Context, msg);
    }
    
	public void SetResumeReAuth()
	{
		// Parks the machine until recoverParam clears the flag, which happens after the user
		// returns from the store or a site.
		m_isResumeReAuthWait = true;
		m_nBackConnectState = AUTH_STATE_REAUTH_WAIT;
	}
	public void connectCancelFunc()
	{}

	public void doStop(){
	}

	private boolean m_bSiteJumpOnMemberLogin = false;

	public void SetSiteJumpOnCarrierLogin()
	{
		m_bSiteJumpOnMemberLogin = true;
	}

	public void showBillingAuthDialog(final OnAuthDialogListener listener, boolean isRegistFlag)
	{
		// Ignored while another billing dialog is open. Every listener outcome below clears the
		// guard again.
		if( m_bShowBillingDialog )	{ return; }
		m_bShowBillingDialog = true ;
        PBLManager.Companion.getInstance().openSubscription(
        		BsTableGamesAuth3.get().isPaidMember(),
				BsTableGamesAuth3.get().getUID(),
				new PBLResultListener() {
			@Override
			public void complete(PBLReceiptData data) {
				BsLog.debug("WebAuth", "openSubscrition.complete");
				// A non-null receipt is stored as JSON under carrier 23 before the listener is
				// told about the registration.
				if( data != null )
				{
					BsLog.debug("WebAuth", "openSubscrition.complete:recept="+data.toString());
					NewUserAuthManager.get().setCarrier(23,data.toJsonString());
				}
				if( listener != null )
				{
					listener.onDialogRegist();
				}
				m_bShowBillingDialog = false ;
			}

			@Override
			public void failed() {
				BsLog.error("WebAuth", "openSubscrition.failed");
				m_bShowBillingDialog = false ;
			}

			@Override
			public void cancel() {
				BsLog.info("WebAuth", "openSubscrition.cancel");
				m_bShowBillingDialog = false ;
			}

			@Override
			public void needRestore() {
				BsLog.warning("WebAuth", "openSubscrition.needRestore");
				m_bShowBillingDialog = false ;
			}

			@Override
			public boolean checkSubscriptionPause() {
				// Payment states 2 and 3 show the pause dialog instead and return true. Its action
				// opens the store, notifies the listener, parks in AUTH_STATE_REAUTH_WAIT and arms
				// the receipt check that AUTH_STATE_INIT runs after the user returns.
				int paymentState = BsTableGamesAuth3.get().getSubscriptionPaymentState();
				if (paymentState == 2 || paymentState == 3) {
					NewUserAuthManager.get().showSubscriptionPause(new OnActionListener() {
						@Override
						public void action() {
							m_app.jumpStoreSubscription();
							if (listener != null) {
								listener.onDialogRegist();
							}
							SetResumeReAuth();
							m_nSubscriptionCheckReceipt = 1;
						}
					});
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
					m_bShowBillingDialog = false;
					return true;
				} else {
					return false;
				}
			}
		}
		);
	}


	public static boolean isGooglePlay(){
		return true;
	}
	public static boolean isFreeMember() {
		return m_bFreeMember;
	}
	public static void setFreeMember(boolean m_bFreeMember) {
		WebAuth.m_bFreeMember = m_bFreeMember;
	}
	
	/**
	 * 文字列として保管されているものを数値に変換して返す
	 * @param arg
	 * @return Integer
	 */
	private int ATOI( String arg )
	{
		// Null, empty or unparsable text gives 0. For example, "12" gives 12, while " 7" and "abc"
		// give 0 because parseInt does not trim.
		int ret = 0;

		if( arg != null )
		{
			if( !arg.equals( "" ) )
			{
				try
				{
					ret = Integer.parseInt( arg );
				}
				catch(Exception e)
				{
					ret = 0;
				}
			}
		}

		return ret;
	}

    public String getStringDeviceID() {
    	return String.valueOf( m_app.getDeviceID() );
    }

    // 送信するデータ
    // 端末ID(IMSI) + 端末(IMEI) + 会員認証コード(UID) + 各種リスト
    public String createSendRankData()
	{
    	// Builds a form body such as
    	// "&imsi=…&imei=…&uid=…&get_data=…&get_clear=…&get_time=…&get_answer=…". The "" + prefix
    	// turns a null list into the text null.
    	String msg = "&imsi=" + m_app.getSubscriberID() + 
    				 "&imei=" + m_app.getDeviceID() + 
    				 "&uid=" + BsTableGamesAuth3.get().getUID();

		// 持っているIDリストを作成
    	String strHavePackIDList = "" + m_saveProblemInfo.CreateHavePackIDList();

		// クリアしたIDリストを作成
    	String strClearPackIDList = "" + m_saveProblemInfo.CreateClearPackIDList();

		// クリアしたタイムリストを作成
    	String strClearTimeList = "" + m_saveProblemInfo.CreateClearTimeList();

		// ポイント情報リストを作成
    	String strPointFlgList = "" + m_saveProblemInfo.CreatePointFlgList();

    	return msg + "&get_data=" + strHavePackIDList + "&get_clear=" + strClearPackIDList + "&get_time=" + strClearTimeList + "&get_answer=" + strPointFlgList;
	}
	
    /**
     * 
     * サーバーから受信したランキング情報データを解析して保存する
     *
     */
	public boolean checkRecvRankData( String strTemp )
	{
		// The split yields at most 32 fields. Field 0 must be "1" and at least 21 fields must
		// exist, because indexes 1 to 20 are read. The do/while(false) lets each break fall to
		// return false.
		String result_data[] = strTemp.split( ",\n" , 32 );

		for( int i = 0 ; i < result_data.length; i++ )
		{
			if( result_data[ i ] != null )
			{
				if( !result_data[ i ].equals( "" ) )
				{
				}
			}
		}

		do
		{
			// 結果
			if( !result_data[ 0 ].equals( "1" ) )
			{
				break;
			}

			// 添字20まで読むため21項目必要
			if( result_data.length < 21 )
			{
				break;
			}

			//-----------------------------------------------------------------
			//総合得点の取得
			m_rankData.nTotalPoint = ATOI( result_data[ 1 ] );
			//-----------------------------------------------------------------
			//順位の取得
			m_rankData.nRankTotal = ATOI( result_data[ 2 ] );
			//-----------------------------------------------------------------
			//順位／会員数の取得
			m_rankData.nRank = ATOI( result_data[ 3 ] );
			//-----------------------------------------------------------------
			//クリア問題数の取得
			m_rankData.nTotalClearNum = ATOI( result_data[ 4 ] );
			//-----------------------------------------------------------------
			//クリア会員数の取得
			m_rankData.nRankNum = ATOI( result_data[ 5 ] );
			//-----------------------------------------------------------------
			//初級レベルの得点の取得
			m_rankData.nLevelPoint[ 0 ] = ATOI( result_data[ 6 ] );
			//-----------------------------------------------------------------
			//初級レベルのプレイ回数取得
			m_rankData.nLevelPlayNum[ 0 ] = ATOI( result_data[ 7 ] );
			//-----------------------------------------------------------------
			//初級のクリア回数取得
			m_rankData.nLevelClearNum[ 0 ] = ATOI( result_data[ 8 ] );
			//-----------------------------------------------------------------
			//初級のクリア率取得
			m_rankData.strLevelParcent[ 0 ] = result_data[ 9 ];
			//-----------------------------------------------------------------
			//初級の平均所要時間取得
			m_rankData.nLevelAvgTime[ 0 ] = ATOI( result_data[ 10 ] );
			//-----------------------------------------------------------------
			//--------------------中級-----------------------------------------
			//-----------------------------------------------------------------
			//中級レベルの得点の取得
			m_rankData.nLevelPoint[ 1 ] = ATOI( result_data[ 11 ] );
			//-----------------------------------------------------------------
			//中級レベルのプレイ回数取得
			m_rankData.nLevelPlayNum[ 1 ] = ATOI( result_data[ 12 ] );
			//-----------------------------------------------------------------
			//中級のクリア取得
			m_rankData.nLevelClearNum[ 1 ] = ATOI( result_data[ 13 ] );
			//-----------------------------------------------------------------
			//中級のクリア率取得
			m_rankData.strLevelParcent[ 1 ] = result_data[ 14 ];
			//-----------------------------------------------------------------
			//中級の平均所要時間取得
			m_rankData.nLevelAvgTime[ 1 ] = ATOI( result_data[ 15 ] );
			//-----------------------------------------------------------------
			//--------------------上級-----------------------------------------
			//-----------------------------------------------------------------
			//上級レベルの得点の取得
			m_rankData.nLevelPoint[ 2 ] = ATOI( result_data[ 16 ] );
			//-----------------------------------------------------------------
			//上級レベルのプレイ回数取得
			m_rankData.nLevelPlayNum[ 2 ] = ATOI( result_data[ 17 ] );
			//-----------------------------------------------------------------
			//上級のクリア取得
			m_rankData.nLevelClearNum[ 2 ] = ATOI( result_data[ 18 ] );
			//-----------------------------------------------------------------
			//上級のクリア率取得
			m_rankData.strLevelParcent[ 2 ] = result_data[ 19 ];
			//-----------------------------------------------------------------
			//上級の平均所要時間取得
			m_rankData.nLevelAvgTime[ 2 ] = ATOI( result_data[ 20 ] );

			return true;

		}while( false );

		return false;
	}

	/**
	 * 配列を指定した値で初期化します
	 * @param array
	 * @param data
	 */
	public void ArrayDataInit( int[] array , int data)
	{
		int i = 0;
		for ( i = 0 ; i < array.length ; i++ )
		{
			array[i] = data;
		}
	}

	/**
	 * 配列を指定した値で初期化します
	 * @param array
	 * @param data
	 */
	public void ArrayDataInit( Object[] array , Object data)
	{
		int i = 0;
		for ( i = 0 ; i < array.length ; i++ )
		{
			array[i] = data;
		}
	}
	/**
	 * Registered in the constructor as NewUserAuthManager's app-catalog action.
	 */
	public void showCatalog(){
		// カタログ画面表示
		m_app.siteJump( m_Context, "https://portal.example/googleplay/index.html" );
	}


	public void siteJumpSmartpassLP()
	{
		String msg = m_Context.getString( R.string.url_smartpsss_lp );
        m_app.siteJump(m_Context, msg);
	}


	public void callAuthUserManagerDoRegist()
	{
		// After an onStop, auth restarts directly. Otherwise the billing dialog opens; after a
		// registration it waits 500 ms before restarting auth, and a cancel only unblocks the
		// retry.
		if( m_bReAuthFlag )
		{
			checkReAuthConnect();
		} else {
			showBillingAuthDialog(new OnAuthDialogListener() {
									  @Override
									  public void onDialogCancel() {
										  m_bRetryStopFlag = false;
									  }

									  @Override
									  public void onDialogRegist() {
										  m_Handler.postDelayed(new Runnable() {
											  @Override
											  public void run() {
												  checkReAuthConnect();
											  }
										  }, 500);
									  }
								  },
					false);
		}
	}
	
	public void callAuthUserManagerDoMember()
	{
		if ( m_bReAuthFlag)
		{
			checkReAuthConnect();
		} else {
			// Shares m_bShowBillingDialog with showBillingAuthDialog, so the carrier-login and
			// billing dialogs never open together. onMEMBER resets and restarts auth, and docomo
			// or au arm the web-token flow.
			if (m_bShowBillingDialog) {
				return;
			}
			m_bShowBillingDialog = true;

			NewUserAuthManager.get().showCarrierLoginDialog(new OnAuthSelectDialogListener() {
				@Override
				public void onMEMBER() {
					m_bShowBillingDialog = false;
					BackReAuthInit();
					m_app.reauthEvent();
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
				}

				@Override
				public void onDOCOMO_REG() {
					m_bShowBillingDialog = false;
					NewUserAuthManager.get().doMemberDocomo();
					SetSiteJumpOnCarrierLogin();
				}

				@Override
				public void onAU_REG() {
					m_bShowBillingDialog = false;
					NewUserAuthManager.get().doMemberAu();
					SetSiteJumpOnCarrierLogin();
				}

				@Override
				public void onGOOGLEPLAY_REG() {
					m_bShowBillingDialog = false;
				}

				@Override
				public void onSUBSCRIPTION_PAUSE() {
					m_bShowBillingDialog = false;
				}

				@Override
				public void onFREEPLAY() {
					m_bShowBillingDialog = false;
				}

				@Override
				public void onCANCEL() {
					m_bShowBillingDialog = false;
				}

				@Override
				public void onSMARTPASS_REG() {
					m_bShowBillingDialog = false;
				}
			});

			// The site-jump callback parks the machine in AUTH_STATE_REAUTH_WAIT, so auth resumes
			// only after recoverParam on return.
			WebCarrierAuthManager.get().initialize(URL_WEBTOKEN_REGIST ,
					URL_WEBTOKEN_LOGIN,
					URL_ANDROID_SITEANDENTRY,
					new SiteJumpListener() {
						@Override
						public void doSiteJump(String url) {
							m_app.siteJump(m_Context, url);
							SetResumeReAuth();
						}
					});
		}
	}


    public void callAuthUserManagerDoFreePlay()
    {
    	NewUserAuthManager.get().doFreePlay();
    }
	
	/**
	 * 再認証処理
	 */
    public void checkReAuthConnect()
    {
		// 再認証フラグをオフ
		BackReAuthInit();
		m_app.reauthEvent();
		m_bStoppedFlag = false;
		m_bRetryStopFlag = false;
		m_bShowBillingDialog = false;
		if( m_prgConnectDialog == null ){
			m_Handler.post( m_RunnableConnect );
		}
    }
    
    /* ヒント表示用フラグ */
    private static boolean m_bCreateTips = false;

	/**
	 * Set when a carrier web-token flow is started from AUTH_STATE_RESULT. It is cleared at
	 * AUTH_STATE_INIT and AUTH_STATE_ALLSUCCESS.
	 */
	private boolean m_bWebAuthProcess = false;

	/**
	 * Receipt-check handshake. The pause action sets the first counter to 1. AUTH_STATE_INIT turns
	 * that into a wait of 1, and the PBL finish callback clears the wait.
	 */
	private static int m_nSubscriptionCheckReceipt = 0;
	private static int m_nSubscriptionReceiptWait = 0;

}
