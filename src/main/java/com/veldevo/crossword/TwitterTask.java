/*
 * Adds a Twitter feature to the CrossWordMain activity. The constructor builds a TwitterManager, a
 * tweet-entry AlertDialog and a timeline panel that is laid over the activity's content and starts
 * hidden. Tweeting runs on a background thread that posts Runnables to a Handler to show and
 * dismiss a progress dialog and to toast the result held in m_strTweetResult. Visibility and list
 * changes are also staged in fields and applied by posted Runnables. Nearly all state is static,
 * so each new instance resets what earlier ones set.
 */
package com.veldevo.crossword;

import BsTwitterSDK.TwitterManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

public class TwitterTask
{
	/**
	 * The host activity that owns the panel, dialogs and manager; m_Context is the same object
	 * typed as Context.
	 */
	private static CrossWordMain		m_app;
	private static Context				m_Context;
	/**
	 * Bound to the looper of the thread that runs the constructor; every view change requested
	 * from the background threads is posted through it.
	 */
	private Handler						m_Handler; 
	
	/**
	 * Rebuilt on every tweet by m_RunnableTweetConnect, so it refers only to the latest progress
	 * dialog.
	 */
	private static ProgressDialog		m_prgTweetConnectDialog = null;
	
	/**
	 * Busy flag for TwitterGetTimelineStart: while it is set, further calls start a thread that
	 * fetches nothing.
	 */
	private static boolean				m_bTimelineFlg 				= false;
	/**
	 * Set after a fetch finishes without an exception; only TwitterGetTimelineStart clears it,
	 * when it catches one.
	 */
	private static boolean				m_bTimelineSuccessFlg 		= false;
	
	/**
	 * Hands text from the tweet thread to m_RunnableToast: it starts as the tweet text and is
	 * overwritten with the success or failure message before the toast is posted.
	 */
	private static String				m_strTweetResult 			= "";
	private static TwitterManager		m_TwitterMgr 				= null;
	/**
	 * Cleaned timeline lines built by m_RunnableListView; null when the adapter was empty or after
	 * resetTimelineList.
	 */
	private static String[]				m_strTimelines 				= null;
	
	
	private static LinearLayout 		m_layoutTwitterTimeline 	= null;
	private static ListView				m_listView 		            = null;
	private static ImageButton			m_btnTweet 		            = null;
	private static ImageButton			m_btnBack 		            = null;
	private static EditText				m_editText 		            = null;
	private static AlertDialog			m_dialogTweet               = null;

	/**
	 * Staged visibilities written by setTwitterLayoutVisibillity and applied by m_RunnableVisible;
	 * the two button values also gate TweetButtonPush and TweetBackButtonPush.
	 */
	private static int					m_nTwitterLayoutVisibility		= View.GONE;
	private static int					m_nTwitterTweetButtonVisibility = View.VISIBLE;
	private static int					m_nTwitterBackButtonVisibility 	= View.VISIBLE;
	private static int					m_nTwitterListViewVisibility 	= View.VISIBLE;
	
	
	public TwitterTask(CrossWordMain cwMain)
	{
		m_app = cwMain;
		m_Context = cwMain;
		m_Handler = new Handler();
		
		// initVariable must run first because it nulls the manager, the dialog and the timeline
		// views; running it after the calls below would throw away what they build.
		initVariable();
		initTwitterManager();
		createTweetDialog();
		createTimiLineLayout();
	}
	
	private void initVariable()
	{
		m_prgTweetConnectDialog 	= null;
		
		m_bTimelineFlg 				= false;
		m_bTimelineSuccessFlg 		= false;

		m_strTweetResult 			= "";
		m_TwitterMgr 				= null;
		m_strTimelines 				= null;
		
		m_layoutTwitterTimeline 	= null;
		m_listView 		            = null;
		m_btnTweet 		            = null;
		m_btnBack 		            = null;
		m_editText 		            = null;
		m_dialogTweet               = null;

		m_nTwitterLayoutVisibility		= View.GONE;
		m_nTwitterTweetButtonVisibility = View.VISIBLE;
		m_nTwitterBackButtonVisibility 	= View.VISIBLE;
		m_nTwitterListViewVisibility 	= View.VISIBLE;
	}

    /**
     * True only when a manager exists and reports an enabled access token.
     */
    public boolean IS_LOGIN_TWITTER() {
    	if (m_TwitterMgr != null && m_TwitterMgr.IsEnableAccessToken() == true) {
    		return true;
    	} else {
    		return false;
    	}
    }
	
	// ツイートダイアログの表示
	public void showTweetDialog()
	{
		// Does nothing until createTweetDialog has run. The title shows the room left, 140 minus
		// the length the manager adds; an added length of 20 gives 120.
		if(m_dialogTweet != null)
		{
			int nTweetAddMsgLength = 0;
			if(m_TwitterMgr != null)
			{
				nTweetAddMsgLength = m_TwitterMgr.GetTweetAddMsgLength();
			}

			if(m_dialogTweet != null)
			{
				m_dialogTweet.setTitle("Twitter(" + (140 - nTweetAddMsgLength) + "文字まで)");
			}
			
			m_editText.setText("");
			m_dialogTweet.show();
		}
	}
	
	// 接続中ダイアログを作る
	private boolean createTweetConnectDialog(Context context, final String text)
	{
		// Result is true only once the new dialog has been configured; the caller shows it only
		// then.
		boolean bResult = false;
		
		m_prgTweetConnectDialog = new ProgressDialog(context)
		{
			// onKeyDownをオーバーライドする
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// Back dismisses the dialog, and every key returns true, so other keys are
				// swallowed; together with setCancelable(false), Back is the only way the user can
				// close it.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (m_prgTweetConnectDialog != null)
					{
						m_prgTweetConnectDialog.dismiss();
					}
				}

				return true;
			}
		};
		
		if(m_prgTweetConnectDialog != null)
		{
			m_prgTweetConnectDialog.setIndeterminate(false);
			m_prgTweetConnectDialog.setCancelable(false);
			m_prgTweetConnectDialog.setMessage(text);
			m_prgTweetConnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			bResult = true;
		}
		
		return bResult;
	}
	
	// ツイートしてタイムラインを更新する
	public void TwitterTweetStart(String message)
	{
		// Kept so the success toast can repeat what was tweeted.
		m_strTweetResult = new String(message);
		final String tweetMessage = new String(message);
		// Posted before the thread starts, and the Handler runs posts in order, so the show always
		// runs before any dismiss the thread posts.
		m_Handler.post(m_RunnableTweetConnect); // ツイート中ダイアログ表示
		
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// False when there is no manager, the length check fails, there is no access
					// token or the request fails; each case gives the same failure toast.
					if(!tweetStart(tweetMessage))
					{
						m_Handler.post(m_RunnableTweetDismiss);		// tweet接続中ダイアログ消す
						
						m_strTweetResult = "ツイートに失敗しました。";
						m_Handler.post(m_RunnableToast);			// 発信結果Toastを表示
                       	
                       	return;
					}
	                     	
                    // 成功
                    updateTimeline();			// タイムラインを取得
                    // updateTimeline only sends the search request; the list view changes only
                    // when updateListView is called.
                    m_bTimelineSuccessFlg = true;	// タイムライン取得に成功フラグをセット

                    m_Handler.post(m_RunnableTweetDismiss);			// 接続中ダイアログ消す

                    // For "hello" the toast reads the success prefix, a newline, then "hello".
                    m_strTweetResult = "ツイート成功：\n" + m_strTweetResult;
                    m_Handler.post(m_RunnableToast);		// 発信結果Toastを表示
				}
				catch(Exception e)
				{
					// Any exception from the request or the search also closes the progress dialog
					// and reports failure.
					m_Handler.post(m_RunnableTweetDismiss);	// 接続中ダイアログ消す
					
					m_strTweetResult = "ツイートに失敗しました";
					m_Handler.post(m_RunnableToast);		// 発信結果Toastを表示
				}
			}
		};

		thread.start();
	}
	
	// タイムライン取得(別スレッドで処理)
	public void TwitterGetTimelineStart() 
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// Only the call that set the busy flag clears it, so a skipped call leaves it set.
				boolean bStarted = false;
				try
				{
					// While an earlier fetch is still running, this call skips the fetch entirely.
					if(m_bTimelineFlg == false)
					{
						m_bTimelineFlg = true;
						bStarted = true;
		                	
						updateTimeline();		// タイムラインを取得
						
						m_bTimelineSuccessFlg = true;
					}
				}
				catch(Exception e)
				{
					m_bTimelineSuccessFlg = false;
				}
				finally
				{
					if(bStarted) m_bTimelineFlg = false;
				}
			}
		};

		thread.start();
	}
	
	public void TweetButtonPush()
	{
		// Acts only when the last setTwitterLayoutVisibillity call left the tweet button VISIBLE;
		// unlike showTweetDialog, the title is not refreshed.
		if(m_nTwitterTweetButtonVisibility == View.VISIBLE)
		{
			m_editText.setText("");
			if(m_dialogTweet != null)
			{
				m_dialogTweet.show();
			}
		}
	}
	
	public void TweetBackButtonPush()
	{
		// Hidden through the same staged path, which also sets both buttons and the list to GONE.
		if(m_nTwitterBackButtonVisibility == View.VISIBLE)
		{
			setTwitterLayoutVisibillity(View.GONE);
		}
	}
	
	// Twitterオブジェクト(TwitterManager)初期化
	private void initTwitterManager()
	{
		// The manager gets the activity and the timelist row layout; Init and the callback URL are
		// set straight after creation.
		m_TwitterMgr = new TwitterManager(m_app, R.layout.timelist);
		
		if(m_TwitterMgr != null)
		{
			m_TwitterMgr.Init();
			m_TwitterMgr.SetCallBackURL("btdapp://crossword");
		}
	}
	
	public TwitterManager getTwitterManager()
	{
		// Returns the field either way, so the result is null only if the manager was never
		// created.
		if(m_TwitterMgr == null)
		{
			return null;
		}
		else
		{
			return m_TwitterMgr;
		}
	}
	
	// OthelloTableGameに関するタイムライン表示するレイアウト作成
	private void createTimiLineLayout()
	{
		// Inflated without a parent; addContentView below attaches it on top of the activity's own
		// content.
		m_layoutTwitterTimeline = (LinearLayout) LayoutInflater.from(m_app).inflate(R.layout.twitter, null);
		
		m_listView = (ListView) m_layoutTwitterTimeline.findViewById(R.id.ListviewTimeLine);
	
		// TweetButtonのクリックリスナーを設定
		m_btnTweet = (ImageButton) m_layoutTwitterTimeline.findViewById(R.id.ButtonTweet);
		// Opens the dialog directly, without the visibility check that TweetButtonPush applies.
		m_btnTweet.setOnClickListener(
			new View.OnClickListener()
		{
			public void onClick(View view)
			{
				m_editText.setText("");
				if(m_dialogTweet != null)
				{
					m_dialogTweet.show();
				}
			}
		});
		
		// BackButtonのクリックリスナーを設定
		m_btnBack = (ImageButton) m_layoutTwitterTimeline.findViewById(R.id.ButtonBack);
		m_btnBack.setOnClickListener(
			new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setTwitterLayoutVisibillity(View.GONE);
			}
		});
		
		// An empty placeholder using the same row layout; m_RunnableListView replaces it with the
		// manager's adapter.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_app, R.layout.timelist);
		m_listView.setAdapter(adapter);
		
		m_app.addContentView(m_layoutTwitterTimeline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // Hidden at once so the panel starts closed, matching the GONE default in
        // m_nTwitterLayoutVisibility.
        m_layoutTwitterTimeline.setVisibility(View.GONE);
	}
	
	
	private void createTweetDialog()
	{
		// One EditText is shared by the dialog, the length check in tweetStart and every reset
		// that clears it.
		m_editText = new EditText(m_app);
		if(m_editText != null)
		{
			// The listener's methods are empty, so typing triggers nothing.
			m_editText.addTextChangedListener(new EditTextEventListener());
		}
		
		m_dialogTweet = new AlertDialog.Builder(m_app).setTitle("Twitter")
		.setView(m_editText)
		.setPositiveButton("つぶやく", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// つぶやく押下時の動作
				m_editText.selectAll();
				// The text read when the button is pressed is what gets tweeted; the dialog closes
				// on its own.
				String strTweet = m_editText.getText().toString();

				TwitterTweetStart(strTweet);	// ツイート開始
			}
		})
		.setNegativeButton("キャンセル", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				m_editText.setText("");
			}
		})
		.setOnCancelListener(new AlertDialog.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Clearing on cancel as well as on the negative button means no path leaves stale
				// text.
				m_editText.setText("");
			}
		})
		.setOnKeyListener(new AlertDialog.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event)
			{
				// Returning false for every key keeps the dialog's default handling, so Back
				// cancels it and onCancel clears the text.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					// BackKey
					return false;
				}

				return false;
			}
		})
		.create();
	}
	
	// ツイートする
	public boolean tweetStart(String message)
	{
		// Runs on the tweet thread. The length is measured on the edit text's current content plus
		// the manager's added length: 125 + 20 = 145 exceeds 140 and returns false with no
		// request, while exactly 140 passes.
		boolean bResult = false;
		
		if(m_TwitterMgr != null)
		{
			if(m_editText != null)
			{
				// ツイートする
				m_editText.selectAll();
				String strTweet = m_editText.getText().toString();

				// 文字数チェック
				if((strTweet.length() + m_TwitterMgr.GetTweetAddMsgLength()) > 140)
				{ 
					return bResult;
				}
			}
			
			if(m_TwitterMgr.IsEnableAccessToken() == true)
			{
				bResult = m_TwitterMgr.RequestTweet(message);
			}
		}
		
		return bResult;
	}
	
	public void setTwitterLayoutVisibillity(int nTwitterVisibillity)
	{
		// Applies one value to the panel, both buttons and the list.
		setTwitterLayoutVisibillity(nTwitterVisibillity, nTwitterVisibillity, nTwitterVisibillity, nTwitterVisibillity);
	}
	
	public void setTwitterLayoutVisibillity(int nTwitterLayoutVisibillity, int nTwitterTweetButtonVisibillity, int nTwitterBackButtonVisibillity, int nTwitterListViewVisibillity)
	{
		// On showing, the dialog title's remaining length is refreshed and the edit text cleared.
		if(nTwitterLayoutVisibillity == View.VISIBLE)
		{
			int nTweetAddMsgLength = 0;
			if(m_TwitterMgr != null)
			{
				nTweetAddMsgLength = m_TwitterMgr.GetTweetAddMsgLength();
			}
			if(m_dialogTweet != null)
			{
				m_dialogTweet.setTitle("Twitter(" + (140 - nTweetAddMsgLength) + "文字まで)");
			}
			m_editText.setText("");
		}
		
		m_nTwitterLayoutVisibility		= nTwitterLayoutVisibillity;
		m_nTwitterTweetButtonVisibility = nTwitterTweetButtonVisibillity;
		m_nTwitterBackButtonVisibility 	= nTwitterBackButtonVisibillity;
		m_nTwitterListViewVisibility 	= nTwitterListViewVisibillity;
		
		// Views change only in m_RunnableVisible on the Handler's thread, so this method can be
		// called from any thread.
		m_Handler.post(m_RunnableVisible);
	}

	public void updateTimeline()
    {
		// RequestSearchHashTagで#OthelloTableGameのツイートを検索
		if(m_TwitterMgr != null && m_TwitterMgr.IsEnableAccessToken() == true)
		{
			m_TwitterMgr.RequestSearchHashTag("#OthelloTableGame");
		}
    }

	/**
	 * m_RunnableListView reads whatever adapter the manager holds when it runs.
	 */
	public void updateListView()
	{
		// UIスレッドでリストビューを更新する
		m_Handler.post(m_RunnableListView);
    }
	
	 // 保存しているタイムラインリスト
    public String[] getTimelineList()
    {
    	// Returns the stored array itself, so callers share it with later rebuilds.
    	if(m_strTimelines == null)
    	{
    		return null;
    	}
    	else
    	{
    		return m_strTimelines;
    	}
    }
    
    // 保存しているタイムラインリストをクリア
    public void resetTimelineList()
    {
		// The next m_RunnableListView run rebuilds it from the adapter.
		m_strTimelines = null;
    }
    
    // つぶやくダイアログ取得
    public AlertDialog getDialogTweet()
    {
    	// Null only before createTweetDialog has run.
    	return m_dialogTweet;
    }
	
	// ツイート接続中ダイアログを作成して表示
	private Runnable m_RunnableTweetConnect = new Runnable()
	{
		public synchronized void run()
		{
			// A new progress dialog is built for each tweet, replacing the reference to the old
			// one.
			boolean bRet = createTweetConnectDialog(m_Context, m_Context.getString(R.string.dialog_tweet_msg));
			if(bRet == true)
			{
				if(m_prgTweetConnectDialog != null)
				{
					m_prgTweetConnectDialog.show();
				}
			}
		}
	};

	// ツイート結果のToastを表示
	private Runnable m_RunnableToast = new Runnable()
	{
		public synchronized void run()
		{
			// Reads m_strTweetResult when it runs; the tweet thread writes the field before
			// posting, so the toast shows that message.
			Toast.makeText(m_app.getApplicationContext(), m_strTweetResult,
					Toast.LENGTH_LONG).show();
		}
	};

	// 接続中ダイアログ消す
	private Runnable m_RunnableTweetDismiss = new Runnable()
	{
		public synchronized void run()
		{
			if(m_prgTweetConnectDialog != null)
			{
				m_prgTweetConnectDialog.dismiss();
			}
		}
	};
	
	// 設定されたVisibilityをセット
	private Runnable m_RunnableVisible = new Runnable()
	{
		public synchronized void run()
		{
			// Assumes createTimiLineLayout has created all four views.
			m_layoutTwitterTimeline.setVisibility(m_nTwitterLayoutVisibility);
			m_btnTweet.setVisibility(m_nTwitterTweetButtonVisibility);
			m_btnBack.setVisibility(m_nTwitterBackButtonVisibility);
			m_listView.setVisibility(m_nTwitterListViewVisibility);
		}
	};

	// リストビュー表示用ツイートデータをアダプタにセットして表示
	private Runnable m_RunnableListView = new Runnable()
	{
		public synchronized void run()
		{
			// The manager's adapter becomes the list view's adapter, replacing the placeholder.
			ArrayAdapter<String> m_adapter = m_TwitterMgr.GetTimelineData();
			
			int ListCount = m_adapter.getCount();
			if(ListCount != 0)
			{
				m_strTimelines = new String[ListCount];
				for(int i = 0; i < ListCount; i++)
				{
					m_strTimelines[i] = new String(m_adapter.getItem(i));
					// Newlines are removed before trimming: " hi\nthere " becomes "hithere".
					m_strTimelines[i] = m_strTimelines[i].replaceAll("\n", "");
					m_strTimelines[i] = m_strTimelines[i].trim();
				}
			}
			else
			{
				// An empty adapter yields null rather than an empty array.
				m_strTimelines = null;
			}
			m_listView.setAdapter(m_adapter);
		}
	};
	
	/**
	 * Every callback is empty, so registering it leaves typing behaviour unchanged.
	 */
	public class EditTextEventListener implements TextWatcher
	{
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
}
