/*
 * Shows the prize-entry dialog that asks for a name and a mail address, and reports how the server
 * answered. initialize must run first, because every method posts its UI work through the stored
 * handler and builds dialogs from the stored context. The OK button only copies the two fields
 * into static strings and calls the listener's onFinish, so the dialog stays open. The caller
 * reads the texts back through the getters. It later ends the flow with closeDialog,
 * checkNameRegistResult or showMessageErrorDialog. mDialog tracks only one input dialog at a time.
 */
package com.veldevo.crossword;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * 賞金エントリー用 名前・メールアドレス入力ダイアログ
 * Dialogs are built and shown on the handler's thread. OK keeps the entered texts and leaves the
 * dialog open while PrizeManager sends them; PrizeManager closes it on success.
 */
class NameAndMailDialog
{
	private static final int RESULT_SUCCESS = 1;		// エントリー成功
	private static final int RESULT_MAIL_ERROR = 2;		// メールアドレス不正

	private static Handler mHandler = null;				// ハンドラ
	private static Context mContext = null;				// コンテキスト
	private static volatile AlertDialog mDialog = null;	// 入力ダイアログ
	private static volatile String mInputName = "";		// 入力された名前
	private static volatile String mInputMail = "";		// 入力されたメールアドレス

	static void initialize(Handler handler, Context context)
	{
		mHandler = handler;
		mContext = context;
	}

	static void createAndShowRegistNameAndMailDialog(final int display_count, final NameAndMailEditListener listener)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Dismisses an input dialog that is still tracked, so a repeated call leaves only
				// the new one on screen.
				if(mDialog != null) mDialog.dismiss();
				View layout = LayoutInflater.from(mContext).inflate(R.layout.name_and_mail_dialog, null);
				final EditText editName = (EditText) layout.findViewById(R.id.edit_name);
				final EditText editMail = (EditText) layout.findViewById(R.id.edit_mail);
				// 名前登録済みなら名前欄は出さない
				if(PrizeManager.get().isNameRegistered()) editName.setVisibility(View.GONE);
				editMail.setText(PrizeManager.get().getMailAddress());

				final AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.name_and_mail_title)
					.setView(layout)
					.setCancelable(false)
					.setPositiveButton(R.string.cmn_str_ok, null)
					.setNegativeButton(R.string.cmn_str_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface d, int which)
						{
							// Clears the tracked dialog before telling the listener, so a later
							// closeDialog finds nothing to dismiss; the Cancel button has already
							// dismissed the dialog itself.
							mDialog = null;
							listener.onCancel(display_count);
						}
					})
					.create();
				mDialog = dialog;
				dialog.show();
				// OKはダイアログを閉じない (set after show(), replacing the auto-dismissing click)
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mInputName = editName.getText().toString();
						mInputMail = editMail.getText().toString();
						// Passes back the same display_count the dialog was opened with, so the
						// listener can match this input to its request.
						listener.onFinish(display_count);
					}
				});
			}
		});
	}

	static String getInputName()			{return mInputName;}
	static String getInputMailAddress()		{return mInputMail;}
	static AlertDialog getDialog()			{return mDialog;}

	// どのスレッドからでも呼べる
	static void closeDialog()
	{
		// Takes and clears the reference on the calling thread, so two calls dismiss the dialog
		// only once; the dismiss itself runs on the handler's thread.
		final AlertDialog dialog = mDialog;
		mDialog = null;
		if(dialog == null) return;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * サーバの結果コード判定。成功以外はそのコードのメッセージを出す。
	 */
	static boolean checkNameRegistResult(int ret)
	{
		// Code 1 is success. Code 2 shows the mail-address message, and any other code is passed
		// as the format argument of the general error text. On failure the input dialog stays
		// open, so the entry can be corrected and sent again.
		if(ret == RESULT_SUCCESS) return true;
		if(ret == RESULT_MAIL_ERROR)	showMessage(mContext.getString(R.string.name_and_mail_error_mail));
		else							showMessage(mContext.getString(R.string.name_and_mail_error, ret));
		return false;
	}

	// 通信エラー (the entry flow ends, so the input dialog is closed too)
	static void showMessageErrorDialog()
	{
		closeDialog();
		showMessage(mContext.getString(R.string.net_common_error));
	}

	/**
	 * Each message is a separate alert built on the handler's thread and never stored in mDialog,
	 * so it can appear over the open input dialog.
	 */
	private static void showMessage(final String message)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(mContext)
					.setMessage(message)
					.setPositiveButton(R.string.cmn_str_ok, null)
					.show();
			}
		});
	}
}
