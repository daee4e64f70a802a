/*
 * Builds the options dialog and keeps player settings in a static int array that is written to and
 * read from a fixed 1024-byte save file. Each time the dialog is shown it is inflated again from
 * the layout, so its toggles start from the current array values and the current system music
 * volume. Toggle clicks write a flag into the array and save at once. OK, back and the reset
 * button pass control to the main activity through setOptionData, and every dismissal calls
 * setOptionVisible. All state is static, so the constructor must run first: it sets the context,
 * audio manager and vibrator that save(), load() and vibrateStart() use.
 */
package com.veldevo.crossword;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.util.Random;

public class OptionSetting {
	

	private static CrossWordMain	m_app;
	private static AlertDialog	m_optionDialog;

	private static SeekBar	m_volumeSeekBar;
	
	private static ToggleButton  m_netToggle; 
	private static ToggleButton  m_gcmSettingToggle; 
	private static ToggleButton  m_soundflagToggle; 
	private static ToggleButton  m_vibToggle; 
	private static ToggleButton  m_tglBgMove = null; 
	private static ToggleButton  m_tglGuidBar = null; 
	private static Button        m_btnHowto;
	private static Button        m_btnMailChange;
	private static Button        m_btnTakeOver;
	private static ImageView	 m_ivPenThumb = null;
	private static ImageView	 m_ivBgThumb = null;
	private static ImageView	 m_ivSkinThumb = null;
	private static RadioGroup   m_rbgBgAction  = null;
   
	private static Context         m_Context;
	private static AudioManager    m_Audio;
	private static Vibrator        m_vibrator;
	
	private static int             m_nAudioVolume;
	private static int             m_nAudioVolumeMax;
	
	private static int             optionType;
	public static final int        DIALOG_TITLE = 0;
	public static final int        DIALOG_GAME  = 1;
	
	public static final	int  	      CURSOR_SPEED_LEVEL_MAX       = 10;
	public static final	int  	      CURSOR_SPEED_LEVEL_MAX_HALF  = 5;
	
	public static final	int           PLAY_CONTROL_TYPE_B         = 0;
	public static final	int           PLAY_CONTROL_TYPE_A         = 2;
	public static final	int           PLAY_CONTROL_TYPE_C         = 3;
	public static final	int           PLAY_CONTROL_MAX            = 4;
	
	/* 2D/3D */
	public static final	int           SKIN_TYPE_OFF    = 0;
	public static final	int           SKIN_TYPE_FLAT   = 1;	
	public static final	int           SKIN_TYPE_BOX    = 2;
	
	/* 背景種別 */
	public static final	int  	      BG_ACTION_ID_1         = 0;
	public static final	int  	      BG_ACTION_ID_2         = 1;
	public static final	int  	      BG_ACTION_ID_3         = 2;
	public static final	int  	      BG_ACTION_ID_4         = 3;
	public static final	int  	      BG_ACTION_ID_RAND      = 4;
	public static final	int  	      BG_ACTION_ID_MAX       = 5;
	
	/* 操作方式 */
	public static final	int           CURSOR_CONTROL_TYPE_A =  0;
	public static final	int           CURSOR_CONTROL_TYPE_B =  1;
	public static final	int           CURSOR_CONTROL_MAX    =  2;
	
	
	/**
	 * Settings store addressed by fixed slots: 4 net config, 5 vibration, 6 sound, 26 chosen
	 * background action, 30 resolved background action, 31 background move and 62 guide bar; other
	 * slots are used by code not in this class. Only the slots listed in save() persist, so _v[30]
	 * is rebuilt by setBgAction rather than loaded.
	 */
	public static int _v[]  = new int[100];
	/**
	 * Stored in a 128-byte field of the save file; load() rebuilds it byte by byte and trims the
	 * zero padding.
	 */
	private static String m_strGpTranID = "";
	public static String m_strSUID = "";
	
	/**
	 * Builds the dialog once here, which also fetches the AudioManager and reads the volume;
	 * vibrateStart() depends on that AudioManager being set.
	 */
	public  OptionSetting(CrossWordMain app){
		m_app = app;
		m_Context = m_app;
		optionType = DIALOG_TITLE;
		m_optionDialog = createOptionDialog();
	    m_vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Rebuilds the dialog on every call so that toggles and the seek bar show the current values,
	 * not those from the last time it was shown.
	 */
	public void showOptionDialog(int type){
		m_optionDialog = null;
		optionType = type;
		m_optionDialog = createOptionDialog();
		if( m_optionDialog != null )m_optionDialog.show();
	}
	
	private AlertDialog createOptionDialog(){		
		AlertDialog    oDialog;
		View           opt_view;
		// Reads the current music volume and its maximum before the seek bar is set up, so the bar
		// starts at the system level and its range matches the device's steps.
		m_Audio       = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
		m_nAudioVolume = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		m_nAudioVolumeMax = m_Audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		opt_view      = LayoutInflater.from(m_app).inflate(R.layout.option_au,null);
		
		String strUserID = BsTableGamesAuth3.get().getUserID();
		TextView tv = (TextView)opt_view.findViewById(R.id.label_userid_core);
		// A null or empty user ID shows a row of dashes instead of blank text.
		if(strUserID!=null && strUserID.equals("")==false){
			tv.setText(strUserID);
		}else{
			tv.setText("----------------");
		}
		
		m_volumeSeekBar = (SeekBar)opt_view.findViewById(R.id.volume_seek_bar);
		
		m_volumeSeekBar.setMax(m_nAudioVolumeMax);
        m_volumeSeekBar.setProgress(m_nAudioVolume);
        // Applies each progress change to the system music stream at once; FLAG_SHOW_UI also shows
        // the system volume panel.
        m_volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				m_nAudioVolume = progress;
				m_Audio       = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
				m_Audio.setStreamVolume(AudioManager.STREAM_MUSIC, m_nAudioVolume, AudioManager.FLAG_SHOW_UI);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		m_soundflagToggle = (ToggleButton)opt_view.findViewById(R.id.soundflag_button);
		// Only the value 1 counts as on; any other stored value leaves the toggle off.
		if(_v[6] == 1)m_soundflagToggle.setChecked(true);
		else          m_soundflagToggle.setChecked(false);
		m_soundflagToggle.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				if(m_soundflagToggle.isChecked()){
					//設定保存
					setSoundFlag(true);
				}else{
					//設定保存
					setSoundFlag(false);
				}
				save();
			}
		});
		setupNanpureOption(opt_view);
		m_vibToggle = (ToggleButton)opt_view.findViewById(R.id.vibration_button);
		if(getVibFlag()==true){
			m_vibToggle.setChecked(true);
		}else{
			m_vibToggle.setChecked(false);
		}
		m_vibToggle.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				if(m_vibToggle.isChecked()){
					setVibFlag(true);
					// Plays a 300 ms sample buzz; vibrateStart still skips it when the ringer is
					// silent.
					OptionSetting.vibrateStart(300);
				}else{
					setVibFlag(false);
				}
				save();
			}
		});
		

		setupNanpureOption(opt_view);
		
		m_btnHowto = (Button)opt_view.findViewById(R.id.howto_button);
		m_btnHowto.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// Dismissing first fires the dismiss listener, so setOptionVisible runs before the
				// activity opens the next screen.
				m_optionDialog.dismiss();
				m_app.showHowtoDialog();
			}
		});

		m_btnMailChange = (Button)opt_view.findViewById(R.id.mailchange_button);
		m_btnMailChange.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				m_optionDialog.dismiss();
				PrizeManager.get().executeInputNameAndMail(1);
				m_app.setPrizeProcess();
			}
		});
		
		m_btnTakeOver = (Button)opt_view.findViewById(R.id.takeover_button);
		m_btnTakeOver.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				m_optionDialog.dismiss();
				m_app.setTakeoverProcess();
			}
		});
		
		oDialog =
		new AlertDialog.Builder(m_app)
		.setTitle(m_Context.getString(R.string.menu_option))
		.setView(opt_view)
		.setPositiveButton("OK",
		        new DialogInterface.OnClickListener() {
		        // OK dismisses and then applies; the values were already saved when each toggle
		        // was clicked.
		        public void onClick(DialogInterface dialog, int which) {
		        	m_optionDialog.dismiss();
		        	optionDialogApplyEvent();
		        }
		})
		.setNegativeButton("初期設定",
				new DialogInterface.OnClickListener() {		 
		// Restores defaults and applies them; the button press also closes the dialog, so the
		// dismiss listener still runs.
		public void onClick(DialogInterface dialog, int which) {
			resetOptionSettings();
			optionDialogApplyEvent();
		}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returns true for every event, so key-up events and unhandled keys are consumed too;
			// only key-down events for back and volume act. Back behaves like OK.
			if(event.getAction()!=KeyEvent.ACTION_DOWN) return true;
			switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					m_optionDialog.dismiss();
					optionDialogApplyEvent();
					return true;
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					audioVolumeChange(keyCode);
					return true;
				default:
					break;
			}
			return true;
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				optionDialogDismissEvent();
			}
		})
		.create();
		
		return oDialog;
	}
	
	private void optionDialogApplyEvent(){
		m_app.setOptionData();
	}
	
	private void optionDialogDismissEvent(){
		m_app.setOptionVisible();
	}
	
	/**
	 * May return null if no dialog has been built.
	 */
	public AlertDialog getOptionDialog(){
		if( m_optionDialog == null)return null;
		return m_optionDialog;
	}
	
	/**
	 * Dismissing the old dialog fires its dismiss listener before the new one is shown.
	 */
	public void remakeOptionDialog(){
		if(m_optionDialog != null){
			m_optionDialog.dismiss();
			m_optionDialog = null;
		}
		m_optionDialog = createOptionDialog();
		if( m_optionDialog != null )m_optionDialog.show();
	}
	
	public AudioManager getAudioManager(){
		if(m_Audio == null){
			return null;
		}
		return m_Audio;
	}
	
	/**
	 * Moves the volume one step and clamps it to 0..max, so with a max of 15 an up press at 15
	 * stays at 15. It then reads back the value the system actually applied and moves the seek bar
	 * to it; that seek bar change runs onProgressChanged, which sets the stream volume again.
	 */
	public void audioVolumeChange(int keyCode){
		if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
			m_nAudioVolume = m_nAudioVolume + 1;
			if( m_nAudioVolume  > m_nAudioVolumeMax ) m_nAudioVolume = m_nAudioVolumeMax;
		}else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
			m_nAudioVolume = m_nAudioVolume - 1;
			if( m_nAudioVolume < 0 ) m_nAudioVolume = 0;
		}	
		m_Audio.setStreamVolume(AudioManager.STREAM_MUSIC, m_nAudioVolume, AudioManager.FLAG_SHOW_UI);
		
		m_Audio = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
		m_nAudioVolume = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		m_volumeSeekBar.setProgress(m_nAudioVolume);
	}
	
	/**
	 * When true, sets music to a third of the maximum using integer division (a max of 15 gives 5)
	 * and syncs the seek bar. When false, the volume is left as it is. Either way setSoundFlag
	 * stops or restarts audio and saves.
	 */
	public void setAudioVolume( boolean bSwitch ){
		if( bSwitch ){
			m_nAudioVolume = m_nAudioVolumeMax / 3;
		}
		if( bSwitch ){
			m_Audio.setStreamVolume(AudioManager.STREAM_MUSIC, m_nAudioVolume, AudioManager.FLAG_SHOW_UI);		
			
			m_Audio = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
			m_nAudioVolume = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			m_volumeSeekBar.setProgress(m_nAudioVolume);
		}
		
		if( bSwitch ){
			setSoundFlag(true);			
		}else{
			setSoundFlag(false);			
		}
		
	}
	
	/**
	 * The change is saved at once, unlike the plain setters below.
	 */
	public void setEnableNetConf( boolean bEnable ){
		setNetConfFlag(bEnable);
		save();
	}
	
	/**
	 * Binds the guide bar toggle, which is checked only when _v[62] is 1. Each click stores 1 or 0
	 * and saves.
	 */
	public void setupNanpureOption(View options_view){
		m_tglGuidBar = (ToggleButton)options_view.findViewById(R.id.guid_bar_button);
		int guidBar =   getGuidBar();
		m_tglGuidBar.setChecked((guidBar==1)?true:false);
		m_tglGuidBar.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				if(m_tglGuidBar.isChecked()){
					setGuidBar(1);
				}else{
					setGuidBar( 0 );
				}
				save();
			}
		});	
	}
	
	
	/**
	 * Sets sound, vibration and guide bar back to on and updates their toggles. It expects
	 * createOptionDialog to have bound those toggles. Volume and background settings are left
	 * unchanged.
	 */
	public void resetOptionSettings(){
		
		// サウンド設定の初期化
		setSoundFlag(true);
		m_soundflagToggle.setChecked(true);
		
		// バイブ設定の初期化
		setVibFlag(true);
		m_vibToggle.setChecked(getVibFlag());
		
		// ガイドバー設定の初期化
		setGuidBar(1);
		m_tglGuidBar.setChecked((getGuidBar()==1)?true:false);
		save();
	}
	
	/*-----------------------*/
	/*   Option               */
	/*-----------------------*/
	public static void initNanpureSaveData(){
		/* 項目       セーブ項目*/
		_v[ 25 ]   = 0;
		// Defaults used when the save file is missing, unreadable or from another version. Slots
		// not set here keep their current values, which are zero in a fresh array.
		_v[ 26 ]   = BG_ACTION_ID_RAND;  //背景アクション（4:ランダム）
		_v[ 27 ]   = 5;
		_v[ 6  ]   = 1;  //サウンドフラグ 0:OFF 1:ON
		_v[ 5  ]   = 1;  //バイブレーションフラグ
		_v[ 31 ]   = 1;  //背景移動
		_v[ 47 ]   = 0;
		_v[ 51 ]   = 0;
		_v[ 52 ]   = 0;
		// load() maps a stored 0 in this slot back to -1, so -1 is also what this slot reads as
		// after a reload.
		_v[ 53 ]   = -1;
		_v[ 54 ]   = 0;
		_v[ 55 ]   = 0;
		_v[ 62 ]   = 1;  //ガイドバー
	}

	/**
	 * Writes a fixed layout that load() must mirror byte for byte. It holds a version int at
	 * offset 0 and six ints up to offset 27, the 128-byte ID at 28 to 155, and fourteen ints at
	 * 156 to 211. After those come a free-member byte at 212 and 128 zero bytes at 213 to 340. The
	 * last three ints start at 341, 345 and 349. The rest of the 1024 bytes stay zero.
	 */
	public static void save(){
		byte[] b = new byte[1024];
		int    i;
		int    nIndex = 0;
		
		// Version marker; load() accepts the file only when this reads 1.
		BsFile.intToByte( b, nIndex, 1 );nIndex += 4;		
		BsFile.intToByte( b, nIndex, _v[6] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[7] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[5] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[4] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[9] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[24] );nIndex += 4;
		/* トランザクションID */
		byte bt[] = m_strGpTranID.getBytes();
		int  l = bt.length;
		for(i=0;i<128;i++){
			if( i < l )  b[nIndex]=bt[i];else b[nIndex]=0;nIndex++;
		}
		BsFile.intToByte( b, nIndex, _v[25] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[26] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[31] );nIndex += 4;
		
		BsFile.intToByte( b, nIndex, _v[27] );nIndex += 4; 
		BsFile.intToByte( b, nIndex, _v[47] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[48] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[51] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[52] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[53] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[54] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[55] );nIndex += 4;
		
		BsFile.intToByte( b, nIndex, _v[58] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[59] );nIndex += 4;
		BsFile.intToByte( b, nIndex, _v[60] );nIndex += 4;
		
		// Written for the file layout only; load() skips this byte.
		if( WebAuth.isFreeMember() ){
			b[nIndex] = 1; //YES
		}else{
			b[nIndex] = 0; //NO
		}

		nIndex ++;
		
		for(i=0;i<128;i++)
		{
			b[nIndex+i] = 0;
		}
		nIndex +=128; 
		
		BsFile.intToByte( b, nIndex, _v[61] );nIndex += 4;
		
		if( WebAuth.m_bGCMSettingDialog ){
			BsFile.intToByte( b, nIndex, 1 );nIndex += 4; 
		}else{
			BsFile.intToByte( b, nIndex, 0 );nIndex += 4; 
		}
		
		BsFile.intToByte( b, nIndex, _v[62] );nIndex += 4; 
		
		
		BsFile.write( m_Context, "save.dat", b, 1024 );
	}

	/**
	 * On a clean read with version 1 the saved slots are restored. A read error of -1 deletes the
	 * file, writes defaults and saves them. Any other result, such as a different version, also
	 * writes defaults and saves.
	 */
	public static void load(){
		byte [] b = new byte[1024];
		int     nver;
		boolean bSwitch = false;
		
		int    i;
		int    nIndex = 0;
		int    nError;
		
		nError = BsFile.read( m_Context, "save.dat", b, 1024 );
		nver = BsFile.byteToInt( b, nIndex );nIndex += 4;
		if( nError == 0 && nver == 1 ){
			//通常ロード処理
			bSwitch = true;
		}else if( nError == -1 ){
			//セーブ初期化
			BsFile.deleteFile( m_Context, "save.dat" );
			initNanpureSaveData();
			save();
		}else{
			//バージョンアップ時データ初期化処理
			initNanpureSaveData();
			save();
		}
		// On either reset path the array keeps the defaults just written, and nothing is parsed
		// from the buffer.
		if( bSwitch == false ) return;
		
		_v[6] = BsFile.byteToInt( b, nIndex ); nIndex += 4;
		_v[7] = BsFile.byteToInt( b, nIndex ); nIndex += 4;
		_v[5] = BsFile.byteToInt( b, nIndex ); nIndex += 4;
		_v[4] = BsFile.byteToInt( b, nIndex ); nIndex += 4;
		_v[9] = BsFile.byteToInt( b, nIndex ); nIndex += 4;
		_v[24] = BsFile.byteToInt( b, nIndex ); nIndex += 4;
		/* トランザクションID */
		m_strGpTranID = "";
		// Each byte is cast straight to a char, so only single-byte characters round-trip. trim()
		// then strips the zero padding, because it removes every char up to the space character.
		for(i=0;i<128;i++){
			m_strGpTranID += (char)b[nIndex];nIndex++; 
		}
		m_strGpTranID = m_strGpTranID.trim();
		/* ナンプレ */
		_v[25] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[26] = BsFile.byteToInt( b, nIndex );nIndex += 4; 
		_v[31] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[27] = BsFile.byteToInt( b, nIndex );nIndex += 4;
	
		_v[47] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[48] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[51] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[52] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[53] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[54] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		_v[55] = BsFile.byteToInt( b, nIndex );nIndex += 4;
		
		_v[58] = BsFile.byteToInt( b, nIndex );  nIndex += 4;
		_v[59] = BsFile.byteToInt( b, nIndex );  nIndex += 4;
		_v[60] = BsFile.byteToInt( b, nIndex );  nIndex += 4;
		
		if(_v[53]==0)_v[53]=-1;
		
		// These skips keep the offsets in line with save(): the free-member byte at 212 and the
		// zero block up to 340.
		nIndex += 1; //フリー会員フラグは読み飛ばす
		
		nIndex += 128; //未使用領域を読み飛ばす
		
		_v[61]= BsFile.byteToInt( b, nIndex );  nIndex += 4;
		
		{
			// The dialog flag is read into WebAuth first, and then the guide bar value is read
			// from the next 4 bytes.
			int nGcmDialogFlag = BsFile.byteToInt( b, nIndex );
			nIndex += 4; 
			_v[62] = BsFile.byteToInt( b, nIndex );
			nIndex += 4; 
			if( nGcmDialogFlag == 1 ) WebAuth.m_bGCMSettingDialog = true;
			else            WebAuth.m_bGCMSettingDialog = false;
		}
		
		
	}

	/**
	 * Turning sound off stops every sound, and turning it on restarts the background music. The
	 * change is then saved.
	 */
	public void setSoundFlag(boolean bSoundF) {
		_v[6] = bSoundF?1:0;
		if( _v[6] == 0){
			m_app.stopAllSound();
		}else{
			m_app.restartBgm();
		}
		save();
	}
	
	/**
	 * Does not save; callers call save() afterwards.
	 */
	public static void setVibFlag(boolean bVibF){
		_v[5] = bVibF?1:0;
	}
	
	public static boolean getVibFlag(){
		return (_v[5]==1)?true:false;
	}
	public void setNetConfFlag(boolean bNetConf) {
		_v[4] = bNetConf?1:0;
	}

	public boolean getNetConfFlag() {
		return (_v[4]==1)?true:false;
	}
	
	public void setGuidBar(int nGuidBar) {
		_v[62] = nGuidBar;
	}

	public int getGuidBar() {
		return _v[62];
	}
	
	public void setBgMove(int nBGMove ){	
		_v[31] = nBGMove; 
	}
	
	public int getBgMove( ){
		return _v[31];
	}
	
	/**
	 * Keeps the user's choice in _v[26] and the action to use in _v[30]. A random choice picks 0
	 * to 3 at each call, and any other id is copied as is (2 gives 2).
	 */
	public void setBgAction(int nBGAction ){	
		_v[26] = nBGAction;
		if( nBGAction == BG_ACTION_ID_RAND ){
			_v[30] = BG_ACTION_ID_1 + get_rand(4);
		}else{
			_v[30] = BG_ACTION_ID_1 + nBGAction;
		}
	}
	
	public int getBgAction( ){
		return _v[26];
	}	
	
	/**
	 * Seeds a new Random from the current millisecond on every call, so calls in the same
	 * millisecond return the same value. The unsigned shift clears the sign bit, keeping the
	 * result in 0..t-1; t must be positive.
	 */
	int get_rand(int t) {
		long s=System.currentTimeMillis();
		Random rndg=new Random(s);	
		int ot=(rndg.nextInt()>>>1)%t;
		return ot;
	}


	/**
	 * Does nothing when there is no vibrator, the ringer is silent or the vibration setting is
	 * off. It relies on m_Audio having been set by createOptionDialog.
	 */
	public static void vibrateStart(int time) {
		if( m_vibrator != null ){
			if( m_Audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT ){
				return;
			} 
			if(getVibFlag()==false)return;              
			m_vibrator.vibrate(time);
		}
	}
	
	public static void vibrateStop() {
		if( m_vibrator != null ){
			m_vibrator.cancel();
		}
	}

}
