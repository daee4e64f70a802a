/*
 * A singleton state machine fetches prize or tournament information for the current user and, when
 * an entry is open, shows it in a full-screen WebView dialog, with an optional name and mail
 * registration step. The caller must call initialize and setUserParam first, then poll connect(),
 * which advances one step per call based on mState. Network replies arrive through
 * ConnectionManager callbacks that set the next state, and dialog creation and display are posted
 * to the given Handler. All requests carry the stored imsi, imei and user id as URL-encoded JSON
 * in a "json=" form body.
 */
package com.veldevo.crossword;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

class PrizeManager
{
	/**
	 * Created eagerly, so every caller of get() shares the same fields and the same flow state.
	 */
	private static final PrizeManager self = new PrizeManager();
	static public PrizeManager get(){return self;}

	private Context mContext = null;				// コンテキスト
	private Handler mHandler = null;				// ハンドラ
	private State mState = State.Unknown;			// 状態
	/**
	 * Written only by setState, which keeps the state that was current before the latest change.
	 */
	private State mOldState = State.Unknown;			// 前回の状態

	/**
	 * connect() does nothing and returns true until both mIsInit and mIsSetUser are true.
	 */
	private boolean mIsInit = false;
	private boolean mIsSetUser = false;
	/**
	 * Set true only by onPrizeGetInfoFinish when the server reports a prize-type tournament whose
	 * flag is not NoOpen.
	 */
	private boolean mIsExistPrize = false;			// 既に賞金情報がある
	private Platform mPlatForm = Platform.Unknown;	// プラットフォーム
	private int mAppId = 0;
	private String mImsi = "";
	private String mImei = "";
	private String mUid = "";					// スマパスのUID or AppPassのopen_id or GooglePlayID
	private String mURLPrizeInfo = "";			// 賞金情報取得のURL
	private String mURLPrizeShow = "";			// 賞金参加用プレゼントページ
	//--------------------------------
	// 賞金状態関連
	//--------------------------------
	private String mMail = "";						// 登録されたメールアドレス
	private String mName = "";						// 入力された名前
	/**
	 * Set to false when the info response has a nonzero force_name_change, which makes the entry
	 * flow ask for and send a name.
	 */
	private boolean mNameRegistered = true;			//名前登録済みフラグ true:登録済み false:未登録
	/**
	 * Set when a prize display was requested. It makes onPrizeGetInfoFinish go on to PrizeShow,
	 * and makes the info callbacks call the connection listener's onDismiss.
	 */
	private boolean mShowPrizeAfterEntry = false;
	/**
	 * True only while a user who already has a registered mail is re-entering data with
	 * display_count 1. It is cleared on cancel or on a successful entry.
	 */
	private boolean mNotShowCompleteIfAlreadyEntry = false;
	//--------------------------------
	// レスポンス用
	//--------------------------------
	private int mPrizeFlag = 0;			// 賞金情報用
	private String mPrizeEntryURL = "";	// 賞金情報用
	private String mPrizeTitle = "";	// 賞金情報用
	private String mPrizeMsg = "";		// 賞金情報用
	/**
	 * Holds the server "tournament_type", compared against PrizeType ids. The cleared value 0
	 * matches neither, so onPrizeGetInfoFinish treats it as no prize.
	 */
	private int mPrizeType = 0;
	private String mPrizeStartAt = "";	// 賞金情報用
	private String mPrizeEndAt = "";	// 賞金情報用
	/**
	 * Built on the handler's thread by createPrizeDialog; stays null if building fails.
	 */
	private Dialog mDialogShowPrize = null;

	NameUpdateListener mNameUpdateListener = null;
	ConnectionDialogListener mConnectionDialogListener = null;

	//--------------------------------
	//プラットフォーム
	//--------------------------------
	public enum Platform
	{
		Unknown(0),
		SmartPass(1),
		AppPass(2),
		GooglePlay(3);

		final int id;
		Platform(int id){this.id = id;}
		int getId(){return id;}
	}

	//--------------------------------
	//大会種別判定用
	//1:大会、2:賞金
	//--------------------------------
	enum PrizeType
	{
		Battle(1  ),
		Prize (2  );

		final int id;
		PrizeType(int id){this.id = id;}
		int getId(){return id;}
	}
	//--------------------------------
	//賞金エントリー判定用
	//0.エントリーしていない:エントリーダイアログは出さない
	//1.エントリーしていない : [エントリー]ボタンを押させる
	//2.エントリー済み		  : エントリーボタンは最初から非表示
	//--------------------------------
	enum EntryFlag
	{
		NoOpen(0  ),//エントリーしていない
		OpenNoEntry(1  ),//エントリー可
		OpenEntry (2  );//エントリー済み

		final int id;
		EntryFlag(int id){this.id = id;}
		int getId(){return id;}
	}

	//--------------------------------
	// 賞金の状態
	//
	//         Init   ->   Connect ->   ShowDialog  -> (Finish)
	//Finish-->  ||            ||           ||
	//           ||            ||           ||
	//    Init  <==Error<======    ==========
	//
	//--------------------------------
	enum State
	{
		Unknown (0),		// 未定義

		//--------------------------------
		// 正常処理
		//--------------------------------
		Init    (1),	// 初期化
		Connect (2),	// 接続中
		ShowDialog (3),	// ダイアログ表示

		//--------------------------------
		// メール登録関連
		//--------------------------------
		EntryConnectInit   (4),		// メール登録へ接続準備
		EntryConnect   (5),	//メールと名前を送信				// メール登録へ接続中
		EntryComplete	(6),		// メールと名前を送信成功
		MailAndNameCheck(7),		// メールと名前入力画面選択待ち
		MailAndNameEditing(8),		// メールと名前を入力中
		PrizeShow(9),           // 賞金プレゼント参加ページの表示

		Error(100),			// エラー
		/**
		 * Prize info is loaded and an open entry exists. connect() treats it as idle, and
		 * showPrizeInfo may display from it.
		 */
		TempFinish (900),
		Finish  (999);		// 処理終了

		final int id;
		State(int id){this.id = id;}
		int getId(){return id;}
	}

	private PrizeManager()
	{
	}
	
	public boolean isInitialized(){return mIsInit;}

	/**
	 * Returns false and leaves earlier settings in place if the context, handler or info URL is
	 * null or appId is not positive. On success it restarts the flow at Init with cleared prize
	 * data.
	 */
	public boolean initialize(final Context	context,
							  final Handler	handler,
							  final int appId,
							  final String prizeInfoUrl,
							  final String openPrizeShowUrl,
							  final NameUpdateListener nameUpdateListener,
							  final ConnectionDialogListener connectionDialogListener)
	{
		if(context == null	||
		   handler == null	||
		   prizeInfoUrl == null || appId <= 0	)
		{
			mIsInit = false;
			if( BsLog.isEnable() ){
				BsLog.warning(TAG,"initialize failed");
			}
			return mIsInit;
		}

		mContext = context;
		mHandler = handler;
		mAppId = appId;
		mURLPrizeInfo = prizeInfoUrl;	// 賞金情報取得のURL
		mURLPrizeShow = openPrizeShowUrl;
		mShowPrizeAfterEntry = false;
		mNotShowCompleteIfAlreadyEntry = false;

		//--------------------------------
		//名前入力が不要な場合はNUll
		//--------------------------------
		mNameUpdateListener = nameUpdateListener;
		mConnectionDialogListener =  connectionDialogListener;

		//--------------------------------
		//NameAndMailDialogの初期化
		//--------------------------------
		NameAndMailDialog.initialize(mHandler, mContext);
		setState(State.Init);
		prizeClear();

		mIsInit = true;
		if( BsLog.isEnable() )
			BsLog.warning(TAG,"initialize success");
		
		return mIsInit;
	}
	
	//プラットフォーム、ユーザ情報の設定
	public boolean setUserParam( Platform	platForm,
								 String		imsi,
								 String		imei,
								 String		user_id,
								 boolean	imsi_imei_encode	)
	{
		if( (platForm == Platform.Unknown)	||
			(imsi == null)					||
		 	(imei == null)					||
			(user_id == null)				)
		{
			if(BsLog.isEnable())
				BsLog.warning(TAG,"setUserParam failed");

			mIsSetUser = false;
			return mIsSetUser;
		}


		mPlatForm = platForm;
		if(imsi_imei_encode == false)
		{
			imsi = BsHttp.get().stringEncryption(imsi);
			imei = BsHttp.get().stringEncryption(imei);
		}
		mImsi = imsi;
		mImei = imei;
		mUid = user_id;
		mIsSetUser = true;

		if(BsLog.isEnable())
			BsLog.warning(TAG,"setUserParam success");
		return mIsSetUser;
	}

	/**
	 * Restarts the flow at Init without touching the context, listeners or user parameters.
	 */
	public void reset()
	{
		mState = State.Init;
		mOldState = State.Unknown;
		prizeClear();
	}

	/**
	 * cancel() also runs the dialog's cancel listener, which queues a fresh dialog and sets
	 * Finish.
	 */
	public void closePrizeDialog()
	{
		if(mDialogShowPrize != null)
		{
			mDialogShowPrize.cancel();
			mDialogShowPrize = null;
		}
	}

	/**
	 * Shows at once when info is loaded and the flow is idle at TempFinish. Otherwise it marks the
	 * display as wanted and either refetches from Init, announcing the wait through onShow, or
	 * reuses cached data. For example, cached type 2 with flag 1 goes to TempFinish and then
	 * PrizeShow, and the next connect() shows the dialog.
	 */
	public void showPrizeProcess()
	{
		if(mState==State.TempFinish&&isExistPrize())
		{
			showPrizeInfo();
		}
		else
		{
			mShowPrizeAfterEntry = true;
			// 賞金フラグなし? ==============================
			if(	(mPrizeType != PrizeType.Prize.getId())		||
				(mPrizeFlag == EntryFlag.NoOpen.getId())	)
			{
				if(mConnectionDialogListener != null)	mConnectionDialogListener.onShow();
				setState(State.Init);
			}else{
				onPrizeGetInfoFinish();
			}
		}
	}

	/**
	 * Meant to be polled. It returns true when the flow is at rest (Finish, TempFinish, Error, or
	 * not yet set up), and false while work is pending. States such as Connect, EntryConnect,
	 * ShowDialog and MailAndNameEditing fall to default and wait for their callbacks.
	 */
	public boolean connect()
	{
		if(mIsInit == false || mIsSetUser == false)	return true;

		switch(mState)
		{
		case    Init:	taskInit();	break;
		case EntryConnectInit:  taskEntryConnectInit(); break;
		case MailAndNameCheck:
			// メールアドレスと名前が登録済?
			if(isMailRegist()&&isNameRegistered())	setState(State.EntryConnectInit);
			else									executeInputNameAndMail(0);
			break;
		case PrizeShow:
			// A failure here means the prize is missing or the state changed, so the flow ends
			// instead of retrying.
			if(!showPrizeInfo())
			{
				BsLog.info(TAG,"PrizeShow showPrizeInfo failed.");
				setState(State.Finish);
			}
			return false;
		case Finish:
		case TempFinish:
		case Error:
			return true;
		default:
			return false;
		}

		return false;
	}

	/**
	 * Leaves the state at MailAndNameEditing until the dialog reports back. On finish, the name is
	 * taken only when the server demanded one, and the mail is taken when none is registered or
	 * when re-entering with display_count 1. The next connect() then sends the entry.
	 */
	public void executeInputNameAndMail(int display_count)
	{
		// 既にエントリー済みでかつ再度、お名前を入力させる場合はエントリー完了画面を出さない
		mNotShowCompleteIfAlreadyEntry = isMailRegist()&&(display_count==1);
		NameAndMailDialog.createAndShowRegistNameAndMailDialog(display_count,new NameAndMailEditListener()
		{
			@Override
			public void onCancel(int display_count)
			{
				setState(State.Finish);
				NameAndMailDialog.closeDialog();
				mNotShowCompleteIfAlreadyEntry = false;
			}
			@Override
			public void onFinish(int display_count)
			{
				if(!isNameRegistered()) mName = NameAndMailDialog.getInputName();
				if(!isMailRegist()||display_count==1) mMail = NameAndMailDialog.getInputMailAddress();
				setState(State.EntryConnectInit);
			}
		});
		setState(State.MailAndNameEditing);
	}

	/**
	 * Only proceeds from TempFinish or PrizeShow with a prize present. The show runnable goes
	 * through the same handler queue as the creation runnable posted earlier, so creation runs
	 * first. If creation failed, the null check makes the show a no-op.
	 */
	public boolean showPrizeInfo()
	{
	    if( BsLog.isEnable() )
	    	BsLog.warning(TAG,"showPrizeInfo : state = " + mState + " : existPrize = " + mIsExistPrize);
		if(mState == State.TempFinish ||
			mState == State.PrizeShow){}
		else{
			return false;
		}

		if(mIsExistPrize == false)
		{
			return false;
		}

		mShowPrizeAfterEntry = false;

		setState(State.ShowDialog);
		mHandler.post(mRunnableShowPrize);

		return true;
	}

	public boolean isExistPrize()					{return mIsExistPrize;}
	/**
	 * A null or empty mail counts as unregistered.
	 */
	public boolean isMailRegist()					{return ((mMail != null) && !TextUtils.isEmpty(mMail));}
	public boolean isNameRegistered()				{return mNameRegistered;}
	public void    setNameRegistered()				{mNameRegistered = true;}
	public void    setMail(final String mailAddress){mMail = mailAddress;}
	public String  getMailAddress()					{return mMail;}

	/**
	 * Clears the parsed response fields except the dates and mail. It only drops the dialog
	 * reference; cancelling is done by closePrizeDialog.
	 */
	private void prizeClear()
	{
		mPrizeFlag = 0;
		mPrizeEntryURL = "";
		mPrizeTitle = "";
		mPrizeMsg = "";
		mPrizeType = 0;
		mIsExistPrize = false;
		mDialogShowPrize = null;
	}

	private static final String TAG = "PrizeManager";
	
	//-------------------------------
	// 初期化
	//-------------------------------
	private void taskInit()
	{
		// SmartPass and AppPass send the id as openid. GooglePlay sends uid, entry_from_app and
		// the carrier id. An Unknown platform throws into the catch below and ends in Error.
		if(BsLog.isEnable()) BsLog.warning(TAG,"do taskInit");

		try
		{
			//------------------------------
			// リクエスト作成
			//------------------------------
			JSONObject jsonObjParam = new JSONObject();
			jsonObjParam.put("imsi", mImsi);
			jsonObjParam.put("imei", mImei);
			jsonObjParam.put("app_id", mAppId);

			switch(mPlatForm)
			{
			case AppPass : jsonObjParam.put("openid",mUid);		break;
			case SmartPass : jsonObjParam.put("openid",mUid);	break;
			case GooglePlay:
				jsonObjParam.put("entry_from_app",1);
				jsonObjParam.put("uid",mUid);
				jsonObjParam.put("carrier_id",BsTableGamesAuth3.get().getCarrierID());
				break;
			case Unknown:	throw new Exception("PlatForm Set Unknown");
			}

			String sendStr = "json="+ URLEncoder.encode(jsonObjParam.toString(),"UTF-8");

			// 送信開始
			ConnectionManager.get().sendData(mURLPrizeInfo,sendStr,new ConnectionResponseListener(){
				@Override
				public void onComplete(byte[] responseData) {
					try
					{
						// Decodes the reply with the platform default charset.
						String retStr = new String(responseData);
						if(BsLog.isEnable()){
							BsLog.warning(TAG,"taskInit retStr = " + retStr);
						}
						// 賞金情報クリア
						prizeClear();
						// 成功
						JSONObject jsonResult = new JSONObject(retStr);
						onApplyPrizeGetInfo(jsonResult,"");
					}catch(Exception e) {
						// 失敗
						if(BsLog.isEnable()){
							BsLog.warning(TAG,"taskInit() receive JsonObject create error e="+e);
						}
						prizeClear();
						// ダイアログ出さない
						setState(State.Error);
						// onDismiss is called only when a display was requested, matching the
						// onShow call in showPrizeProcess.
						if(mShowPrizeAfterEntry && mConnectionDialogListener != null)	mConnectionDialogListener.onDismiss();
					}
				}
				@Override
				public void onFailed(int handle, String responseMessage) {
					BsLog.error(TAG, "taskInit onFailed responseCode=" + handle + ", responseMessage=" + responseMessage);
					setState(State.Error);
					if(mShowPrizeAfterEntry && mConnectionDialogListener != null)	mConnectionDialogListener.onDismiss();
				}
			});
			// Waits in Connect, which connect() ignores, until a callback picks the next state.
			setState(State.Connect);
		}catch(Exception e) {
			//----------------------------
			// JSONオブジェクトの作成に失敗
			//----------------------------
			if(BsLog.isEnable()){
				BsLog.warning(TAG,"send JsonObject create error e="+e);
			}
			setState(State.Error);
		}
	}

	/**
	 * Every listed key is required: a missing one makes org.json throw, leaving the fields read so
	 * far set. The taskInit caller then clears them. String fields arrive URL-encoded and are
	 * decoded as UTF-8. If force_name_change is absent, the previous name flag is kept.
	 */
	public void onApplyPrizeGetInfo(JSONObject jsonResult, String str) throws Exception
	{
		mPrizeFlag = jsonResult.getInt("flag");
		mPrizeTitle = URLDecoder.decode(jsonResult.getString("title"),"UTF-8");
		mPrizeMsg = URLDecoder.decode(jsonResult.getString("body"),"UTF-8");
		mPrizeEntryURL = URLDecoder.decode(jsonResult.getString("entry_url"),"UTF-8");
		mPrizeType = jsonResult.getInt("tournament_type");
		mPrizeStartAt = URLDecoder.decode(jsonResult.getString("start_at"),"UTF-8");
		mPrizeEndAt = URLDecoder.decode(jsonResult.getString("end_at"),"UTF-8");
		mMail = URLDecoder.decode(jsonResult.getString("mail"),"UTF-8");

		if(jsonResult.has("force_name_change")) mNameRegistered = jsonResult.getInt("force_name_change")==0;
		onPrizeGetInfoFinish();

		if(mShowPrizeAfterEntry)
		{
			if(mConnectionDialogListener != null)	mConnectionDialogListener.onDismiss();
		}
	}

	/**
	 * A non-prize type, or a prize with flag NoOpen, ends at Finish with no prize. Any other flag,
	 * for example type 2 with flag 2, sets TempFinish and queues dialog creation if none exists.
	 * It moves on to PrizeShow only if a display was requested.
	 */
	private void onPrizeGetInfoFinish()
	{
		if(mPrizeType == PrizeType.Prize.getId())
		{
			if(mPrizeFlag == EntryFlag.NoOpen.getId())	// 賞金ページにエントリーが出来ないので、何もしない
			{
				mIsExistPrize = false;
				setState(State.Finish);
			}else{	// 賞金ページのダイアログを作成
				mIsExistPrize = true;
				setState(State.TempFinish);
				if(mDialogShowPrize==null) mHandler.post(mRunnableCreatePrize);
				if(mShowPrizeAfterEntry)
				{
					BsLog.info(TAG,"onPrizeGetInfoFinish mShowPrizeAfterEntry==true set PrizeShow.");
					setState(State.PrizeShow);
				}
			}
		}
		else
		{
			setState(State.Finish);
		}
	}

	/**
	 * Posts to the entry URL taken from the info response. The mail is sent only when present, and
	 * the name only when the server required one and it is non-empty. The stored id goes out as
	 * both openid and uid.
	 */
	private void taskEntryConnectInit()
	{
		if(mPlatForm == Platform.Unknown)
		{
			setState(State.Error);
			return;
		}

	 	mShowPrizeAfterEntry = true;
		try
		{
			JSONObject jsonObjParam = new JSONObject();
			jsonObjParam.put("imsi", mImsi);
			jsonObjParam.put("imei", mImei);
			jsonObjParam.put("openid", mUid);
			jsonObjParam.put("app_id", mAppId);
			jsonObjParam.put("from_app", 1);
			if(isMailRegist())
			{
				jsonObjParam.put("gmail",mMail);
				jsonObjParam.put("regist_mail",1);
			}
			if(!isNameRegistered())
			{
				if(mName != null && !mName.isEmpty())
				{
					jsonObjParam.put("regist_name",1);
					jsonObjParam.put("name",mName);
				}
			}

			jsonObjParam.put("uid", mUid);
			jsonObjParam.put("carrier", BsTableGamesAuth3.get().getCarrierID());

			String sendStr = "json=" + URLEncoder.encode(jsonObjParam.toString(), "UTF-8");
			ConnectionManager.get().sendData(mPrizeEntryURL,sendStr,new ConnectionResponseListener(){
				@Override
				public void onComplete(byte[] responseData) {
					// Stays 0 if the reply cannot be parsed, so it is judged like any other
					// failing code.
					int retCode = 0;
					try
					{
						//-----------------------------------
						// レスポンスチェック
						//-----------------------------------
						String retStr = new String(responseData);
						if(BsLog.isEnable()){
							BsLog.warning(TAG,"taskEntryConnectInit retStr = " + retStr);
						}
						JSONObject jsonResult = new JSONObject(retStr);
						retCode = jsonResult.getInt("ret");
						//-----------------------------------
						BsLog.info(TAG, "taskEntryConnect retCode=" + retCode + ", strBuf="+retStr);
					}catch(Exception e) {
						retCode = 0;
					}

					// On success the input dialog closes and the flow ends. On failure with no
					// input dialog open, it returns to TempFinish; with one open, it returns to
					// editing so the user can correct the input.
					if(NameAndMailDialog.checkNameRegistResult(retCode))
					{
						NameAndMailDialog.closeDialog();
						// The name listener is told only when a name was required and therefore
						// sent.
						if(!isNameRegistered()&&mNameUpdateListener != null) mNameUpdateListener.onUpdate(mName);
						setState(State.Finish);
						mNotShowCompleteIfAlreadyEntry = false;
					}
					else if(NameAndMailDialog.getDialog() == null)	setState(State.TempFinish);
					else	setState(State.MailAndNameEditing);
				}
				@Override
				public void onFailed(int handle, String responseMessage) {
					BsLog.error(TAG, "taskEntryConnectInit onFailed responseCode=" + handle + ", responseMessage=" + responseMessage);
					// A transport failure shows an error message and ends in Error, which
					// connect() reports as idle.
					NameAndMailDialog.showMessageErrorDialog();
					setState(State.Error);
				}
				});
			setState(State.EntryConnect);
		}catch(Exception e) {
			setState(State.Error);
		}
	}

	/**
	 * Every transition goes through here, so mOldState always trails mState by one change.
	 */
	private void setState(State state)
	{
		mOldState = mState;
		mState = state;
		if( BsLog.isEnable() )
			BsLog.warning(TAG,"setState state = " + state.toString());
	}

	/**
	 * Any known platform leads to the mail and name check; Unknown ends the flow.
	 */
	private void entryPrize()
	{
		switch(mPlatForm)
		{
		case SmartPass:
			setState(State.MailAndNameCheck);
			break;
		case AppPass:
			setState(State.MailAndNameCheck);
			break;
		case GooglePlay:
			setState(State.MailAndNameCheck);
			break;
		case Unknown:
			setState(State.Finish);
			break;
		}
	}

	/**
	 * Runs on the handler's thread, and rebuilds the dialog from scratch each time it is posted.
	 */
	private Runnable mRunnableCreatePrize = new Runnable() {
		@Override
		public void run()
		{
			mDialogShowPrize = null;
			createPrizeDialog();
		}
	};

	private Runnable mRunnableShowPrize = new Runnable() {
		@Override
		public void run()
		{
			if(mDialogShowPrize != null)
				mDialogShowPrize.show();
		}
	};

	/**
	 * Builds the WebView dialog and loads the prize page with a POST of the identity fields. If
	 * building the parameters fails, it returns before creating the dialog, so mDialogShowPrize
	 * stays null.
	 */
	private void createPrizeDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.news_webview, null);
		// ============================================
		// WebViewの設定
		// ============================================
		WebView webView = (WebView) layout.findViewById(R.id.web_view);
		WebSettings settings = webView.getSettings();
		if(settings != null)
		{
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
			// Disable File Access
			settings.setAllowFileAccess(false);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
		}

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning false keeps link navigation inside this WebView.
				return false;
			}
		});
		ImageButton closeButton = (ImageButton) layout.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancelling rather than dismissing makes the close button run the same cancel
				// listener as the back key.
				if(mDialogShowPrize != null) mDialogShowPrize.cancel();
			}
		});

		JSONObject jsonObjParam = new JSONObject();
		String sendStr;
		try
		{
			jsonObjParam.put("imsi",mImsi);
			jsonObjParam.put("imei", mImei);

			switch(mPlatForm)
			{
			case SmartPass:
				jsonObjParam.put("openid",mUid);
				break;
			case AppPass:
				jsonObjParam.put("openid",mUid);
				jsonObjParam.put("carrier_id",24);
				break;
			case GooglePlay:
				jsonObjParam.put("carrier_id",BsTableGamesAuth3.get().getCarrierID());
				jsonObjParam.put("uid",mUid);
				break;
			case Unknown:
				throw new Exception("PlatForm Set Unknown");
			}
			sendStr = "json="+ URLEncoder.encode(jsonObjParam.toString(),"UTF-8");
		}
		catch(Exception e)
		{
			if(BsLog.isEnable())
				BsLog.warning(TAG,"createPrizeDialog() send jsonObject failed. e="+e);
			return;
		}

		// After URL encoding, the body is plain ASCII, so the default-charset bytes are the same
		// on any platform.
		webView.postUrl(mURLPrizeShow,sendStr.getBytes());

		try
		{
			mDialogShowPrize = new Dialog(mContext);
			mDialogShowPrize.setCanceledOnTouchOutside(false);
			//---------------------------------
			// 画面タイトルなし
			//---------------------------------
			mDialogShowPrize.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialogShowPrize.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mDialogShowPrize.setContentView(layout);

			//---------------------------------
			// 画面全体のサイズに変更
			//---------------------------------
			Window window = mDialogShowPrize.getWindow();
			if(window != null)
			{
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			// ============================================
			// キャンセル処理
			// ============================================
			mDialogShowPrize.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Queues a fresh dialog so a later showPrizeInfo has one ready, and ends the
					// flow.
					mHandler.post(mRunnableCreatePrize);
					setState(State.Finish);
				}
			});
		}
		catch(Exception e)
		{
			if(BsLog.isEnable())
				BsLog.warning(TAG,"createPrizeDialog() setWebView failed. e="+e);
			return;
		}
	}

	private boolean checkMailAddress(String mailAddress)
	{
		// メールアドレス条件
		// "@"は必須
		if(!mailAddress.contains("@")) return false;
		String[] tmp = mailAddress.split("@");
		// @より前の文字は1文字以上64文字以下
		if (!(tmp[0].length() > 0) || !(tmp[0].length() <= 64)) return false;
		// .. を含まない
		if (tmp[0].contains("..")) return false;
		// .で始まらない
		if (!(tmp[0].indexOf(".") != 0) || !(tmp[0].lastIndexOf(".") != 0)) return false;
		// @より前の文字に利用可能文字のみ
		if (!tmp[0].matches("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+")) return false;
		// @より後の文字に利用可能文字のみ
		if (!tmp[1].matches("[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+")) return false;

		return true;
	}
}
