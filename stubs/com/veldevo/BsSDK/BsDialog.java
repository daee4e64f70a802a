// Stand-in for the maker's SDK (com.veldevo.BsSDK): message dialog whose answer is polled.
package com.veldevo.BsSDK;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class BsDialog
{
	private final Context m_Context;
	private final Handler m_Handler = new Handler( Looper.getMainLooper() );
	private final String[] m_strCaption = new String[4];	// タイトル、メッセージ、肯定ボタン、否定ボタン
	private volatile int m_nButton = 0;		// -1:肯定 -2:否定 0:未選択
	private volatile boolean m_bCanceled = false;
	private volatile boolean m_bCancelable = true;
	private volatile int m_nSerial = 0;
	private AlertDialog m_Dialog;			// UIスレッドでのみ触る

	public BsDialog( Context context ) { m_Context = context; }

	/** item: 1 タイトル、2 メッセージ、8 肯定ボタン、0x20 否定ボタン */
	public synchronized void setItemCaption( int item, String text )
	{
		int idx = item == 1 ? 0 : item == 2 ? 1 : item == 8 ? 2 : item == 0x20 ? 3 : -1;
		if( idx >= 0 ) m_strCaption[idx] = text;
	}

	public void setCancelable( boolean cancelable ) { m_bCancelable = cancelable; }
	public int getStdButtonIndex() { return m_nButton; }
	public boolean IsCanceled() { return m_bCanceled; }
	public int getCustomViewID() { return 0; }	// カスタムビューは使わない

	/** 現在のキャプションでダイアログをUIスレッドに表示させる。どのスレッドからでも呼べる */
	public synchronized void doShowDialog( int type )
	{
		final String[] cap = m_strCaption.clone();
		final boolean cancelable = m_bCancelable;
		final int serial = ++m_nSerial;
		java.util.Arrays.fill( m_strCaption, null );
		m_nButton = 0;
		m_bCanceled = false;
		m_Handler.post( new Runnable() {
			public void run() {
				if( m_Dialog != null ) m_Dialog.dismiss();
				AlertDialog.Builder b = new AlertDialog.Builder( m_Context ).setCancelable( cancelable );
				if( cap[0] != null && !cap[0].isEmpty() ) b.setTitle( cap[0] );
				if( cap[1] != null ) b.setMessage( cap[1] );
				if( cap[2] != null ) b.setPositiveButton( cap[2], click( serial, DialogInterface.BUTTON_POSITIVE ) );
				if( cap[3] != null ) b.setNegativeButton( cap[3], click( serial, DialogInterface.BUTTON_NEGATIVE ) );
				b.setOnCancelListener( new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface d ) { if( serial == m_nSerial ) m_bCanceled = true; }
				} );
				m_Dialog = b.show();
			}
		} );
	}

	private DialogInterface.OnClickListener click( final int serial, final int index )
	{
		return new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface d, int which ) { if( serial == m_nSerial ) m_nButton = index; }
		};
	}

	public void dismiss()
	{
		m_Handler.post( new Runnable() {
			public void run() {
				if( m_Dialog != null ) m_Dialog.dismiss();
				m_Dialog = null;
			}
		} );
	}
}
