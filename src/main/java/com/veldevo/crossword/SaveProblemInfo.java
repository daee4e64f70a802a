/*
 * Keeps a fixed table of up to 700 puzzle-pack records, each stored across nine parallel int
 * arrays indexed by slot, plus a count of used slots. Callers fill slots with SetData or the
 * single-field setters. FileSave then packs the count and all 700 records into one byte buffer
 * through GetBytes and writes it, and FileLoad reads that buffer back and unpacks it with
 * SetByteData. Init must run before any other call, because it allocates the arrays and the buffer
 * every other method uses. The Create...List methods turn the used slots into comma-terminated
 * strings, and DeleteData closes a gap by shifting later slots down.
 */
package com.veldevo.crossword;

import android.content.Context;

import com.veldevo.BsSDK.BsFile;

import java.util.Arrays;

public class SaveProblemInfo {
	public static final int PRISET_PROBLEM_NUM = 20;				// プリセットパズルの数
	public static final int SAVE_PROBLEM_FILE_MAX = 700;			// セーブパズルの数
	public static final int FOLDER_MAX_NUM = 35;					// プリセットを入れたら35フォルダくらい
	public static final int FOLDER_IN_NUM = 20;						// 20個づつ入るように
	public static final int FOLDER_MAX_1PAGE = 12;					// 一画面の最大フォルダ数
	public static final int PARAM_MAX = 9;							// 取り出しアイテム最大数
	public static final int STATUS_NEW = 1;
	public static final int STATUS_BUY = 2;
	public static final int STATUS_CLEAR = 3;
	public static final int STATUS_CLEAR_NOPOINT = 4;		// 以前に遊んだとき、ポイントを貰っていないマップはこのステータスに
	
	public static final String FILE_NAME_PROBLEM_INFO = "problem_info.dat";

	/**
	 * Layout is one 4-byte pack count followed by nine 4-byte ints per slot, so 4 + 4*9*700 =
	 * 25204 bytes.
	 */
	public static final int PROBLEM_FILE_SIZE = 4 + 4*9*SAVE_PROBLEM_FILE_MAX;				// ファイルのサイズ（パック数 + 1件9項目）
	/**
	 * Same value as PROBLEM_FILE_SIZE, so the old-size check in FileLoad also matches a file in
	 * the current layout.
	 */
	public static final int PROBLEM_FILE_SIZE_OLD = 4 + 4*9*SAVE_PROBLEM_FILE_MAX;			// ファイルのサイズ
	public static final int PRISET_PROBLEM_001 = (R.string.priset_problem_001);	// プリセットミニクロスワード001		
	public static final int PRISET_PROBLEM_002 = (R.string.priset_problem_002);	// プリセットミニクロスワード002		
	public static final int PRISET_PROBLEM_003 = (R.string.priset_problem_003);	// プリセットミニクロスワード003		
	public static final int PRISET_PROBLEM_004 = (R.string.priset_problem_004);	// プリセットミニクロスワード004		
	public static final int PRISET_PROBLEM_005 = (R.string.priset_problem_005);	// プリセットミニクロスワード005		
	public static final int PRISET_PROBLEM_006 = (R.string.priset_problem_006);	// プリセットミニクロスワード006		
	public static final int PRISET_PROBLEM_007 = (R.string.priset_problem_007);	// プリセットミニクロスワード007		
	public static final int PRISET_PROBLEM_008 = (R.string.priset_problem_008);	// プリセットミニクロスワード008		
	public static final int PRISET_PROBLEM_009 = (R.string.priset_problem_009);	// プリセットミニクロスワード009		
	public static final int PRISET_PROBLEM_010 = (R.string.priset_problem_010);	// プリセットミニクロスワード010		
	public static final int PRISET_PROBLEM_011 = (R.string.priset_problem_011);	// プリセットミニクロスワード011		
	public static final int PRISET_PROBLEM_012 = (R.string.priset_problem_012);	// プリセットミニクロスワード012		
	public static final int PRISET_PROBLEM_013 = (R.string.priset_problem_013);	// プリセットミニクロスワード013		
	public static final int PRISET_PROBLEM_014 = (R.string.priset_problem_014);	// プリセットミニクロスワード014		
	public static final int PRISET_PROBLEM_015 = (R.string.priset_problem_015);	// プリセットミニクロスワード015		
	public static final int PRISET_PROBLEM_016 = (R.string.priset_problem_016);	// プリセットミニクロスワード016		
	public static final int PRISET_PROBLEM_017 = (R.string.priset_problem_017);	// プリセットミニクロスワード017		
	public static final int PRISET_PROBLEM_018 = (R.string.priset_problem_018);	// プリセットミニクロスワード018		
	public static final int PRISET_PROBLEM_019 = (R.string.priset_problem_019);	// プリセットミニクロスワード019		
	public static final int PRISET_PROBLEM_020 = (R.string.priset_problem_020);	// プリセットミニクロスワード020		

	/**
	 * Serialization buffer shared by GetBytes, FileSave and FileLoad; Init sizes it to
	 * PROBLEM_FILE_SIZE.
	 */
	private byte[] m_ucBuf;
	private int[] m_nPackID;
	private int[] m_nPackLevel;									// 難易度（お試しパズル
	private int[] m_nGetDate;									// 取り出し方法
	private int[] m_nPackTime;									// SIZE 1が入っている
	private int[] m_nStatus;									// 状態（未入手・クリア済）
	private int[] m_nClearTime;									// クリア時間
	private int[] m_nPointFlg;									// ポイント入手したかフラグ
	private int[] m_nTryNum;									// プレイ回数（ヒントをつかってクリアした時多めに加算し、問題不良度の算出に使う
	private int[] m_nClearNum;									// クリア回数（回数で問題不良度の算出に使う
	/**
	 * Count of used slots; the list builders and DeleteData treat slots 0 to m_nPackNum-1 as in
	 * use, while getters and setters accept any index below 700.
	 */
	private int m_nPackNum;
	/**
	 * Written by GetFolderNum as a cache; no other method reads it.
	 */
	private int m_nFolderNum;

	public void Init(){
		m_ucBuf = new byte[PROBLEM_FILE_SIZE];
		ArrayDataInit(m_ucBuf, (byte) 0x00);

		m_nPackID = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPackID, 0);

		m_nPackLevel = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPackLevel, 0);

		m_nGetDate = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nGetDate, 0);
		
		m_nPackTime = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPackTime, 0);

		m_nStatus = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nStatus, 0);

		m_nClearTime = new int[SAVE_PROBLEM_FILE_MAX];
		// Empty slots start with a clear time of 9999, not 0, and ResetData restores the same
		// value.
		ArrayDataInit(m_nClearTime, 9999);

		m_nPointFlg = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPointFlg, 0);

		m_nTryNum = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nTryNum, 0);

		m_nClearNum = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nClearNum, 0);

		m_nPackNum = 0;
		m_nFolderNum = 0;
	}

	/**
	 * Appends "id," for every used slot, so the result always ends with a comma when at least one
	 * pack is held.
	 */
	public String CreateHavePackIDList(){
		String qStr = "";
		for(int i = 0; i < m_nPackNum; i++){
			qStr += m_nPackID[i] + ",";			
		}
		return qStr;
	}

	/**
	 * Uses the same filter as CreateClearTimeList and CreatePointFlgList (STATUS_CLEAR or
	 * STATUS_CLEAR_NOPOINT), so the three strings line up entry by entry.
	 */
	public String CreateClearPackIDList(){
		String qStr = "";
		for(int i = 0; i < m_nPackNum; i++){
			if((m_nStatus[i] == STATUS_CLEAR) || (m_nStatus[i] == STATUS_CLEAR_NOPOINT)){
				qStr += m_nPackID[i] + ",";						
			}
		}
		return qStr;
	}

	public String CreateClearTimeList(){
		String qStr = "";
		for(int i = 0; i < m_nPackNum; i++){
			if((m_nStatus[i] == STATUS_CLEAR) || (m_nStatus[i] == STATUS_CLEAR_NOPOINT)){
				qStr += m_nClearTime[i] + ",";						
			}
		}
		return qStr;
	}

	public String CreatePointFlgList(){
		String qStr = "";
		for(int i = 0; i < m_nPackNum; i++){
			if((m_nStatus[i] == STATUS_CLEAR) || (m_nStatus[i] == STATUS_CLEAR_NOPOINT)){
				qStr += m_nPointFlg[i] + ",";						
			}
		}
		return qStr;
	}

	/**
	 * Only the count changes and it is clamped at 700; the caller fills the slot's fields
	 * separately.
	 */
	public void AddPackNum(){
		m_nPackNum++;
		if(m_nPackNum > SAVE_PROBLEM_FILE_MAX) m_nPackNum = SAVE_PROBLEM_FILE_MAX;
	}

	/**
	 * Clamped at 0 so repeated calls on an empty table stay harmless.
	 */
	public void SubPackNum(){
		m_nPackNum--;
		if(m_nPackNum < 0) m_nPackNum = 0;
	}

	public int GetPackNum(){
		return m_nPackNum;
	}

	/**
	 * Ceiling of m_nPackNum / 20: 41 packs give 2 full folders plus a remainder of 1, so 3
	 * folders, while exactly 40 give 2.
	 */
	public int GetFolderNum(){
		int nAmari = m_nPackNum % FOLDER_IN_NUM;
		m_nFolderNum = (m_nPackNum / FOLDER_IN_NUM);
		if(nAmari != 0) m_nFolderNum++;

		return m_nFolderNum;
	}

	/**
	 * An index below 0 or at 700 and above returns 0 instead of throwing; every other getter
	 * follows the same rule, so GetClearTime gives 0 there while a reset slot holds 9999.
	 */
	public int GetPackID(int nNum){
		if(IsIndexOK(nNum) == true) return m_nPackID[nNum];
		return 0;
	}

	public int GetPackLevel(int nNum){
		if(IsIndexOK(nNum) == true) return m_nPackLevel[nNum];
		return 0;
	}

	public int GetPackDate(int nNum){
		if(IsIndexOK(nNum) == true) return m_nGetDate[nNum];
		return 0;
	}

	public int GetPackTime(int nNum){
		if(IsIndexOK(nNum) == true) return m_nPackTime[nNum];
		return 0;
	}

	public int GetPackStatus(int nNum){
		if(IsIndexOK(nNum) == true) return m_nStatus[nNum];
		return 0;
	}

	public int GetClearTime(int nNum){
		if(IsIndexOK(nNum) == true) return m_nClearTime[nNum];
		return 0;
	}

	public int GetPointFlg(int nNum){
		if(IsIndexOK(nNum) == true) return m_nPointFlg[nNum];
		return 0;
	}

	public int GetTryNum(int nNum){
		if(IsIndexOK(nNum) == true) return m_nTryNum[nNum];
		return 0;
	}

	public int GetClearNum(int nNum){
		if(IsIndexOK(nNum) == true) return m_nClearNum[nNum];
		return 0;
	}

	/**
	 * Zeroes the buffer, writes the count at offset 0, then writes each slot's nine fields in
	 * fixed order starting at 4 + 36*i (slot 2 starts at 76). All 700 slots are written whatever
	 * m_nPackNum is, and the internal buffer itself is returned.
	 */
	public byte[] GetBytes(){
		int nPos;
		ArrayDataInit(m_ucBuf, (byte) 0x00);
		BsFile.intToByte(m_ucBuf, 0, m_nPackNum);
		nPos = 4;
		for(int i = 0; i < SAVE_PROBLEM_FILE_MAX; i++){
			BsFile.intToByte(m_ucBuf, nPos, m_nPackID[i]);
			nPos += 4;
			BsFile.intToByte(m_ucBuf, nPos, m_nPackLevel[i]);
			nPos += 4;
			BsFile.intToByte(m_ucBuf, nPos, m_nGetDate[i]);
			nPos += 4;
			BsFile.intToByte(m_ucBuf, nPos, m_nPackTime[i]);
			nPos += 4;			
			BsFile.intToByte(m_ucBuf, nPos, m_nStatus[i]);
			nPos += 4;			
			BsFile.intToByte(m_ucBuf, nPos, m_nClearTime[i]);
			nPos += 4;			
			BsFile.intToByte(m_ucBuf, nPos, m_nPointFlg[i]);
			nPos += 4;			
			BsFile.intToByte(m_ucBuf, nPos, m_nTryNum[i]);
			nPos += 4;			
			BsFile.intToByte(m_ucBuf, nPos, m_nClearNum[i]);
			nPos += 4;			
		}
		return m_ucBuf;
	}

	/**
	 * Reads the same offsets and field order that GetBytes writes, so qByte needs at least
	 * PROBLEM_FILE_SIZE bytes; bOld is not consulted and the stored count is taken without
	 * clamping.
	 */
	public void SetByteData(byte[] qByte, boolean bOld){
		int nPos;
		m_nPackNum = BsFile.byteToInt(qByte, 0);
		nPos = 4;
		for(int i = 0; i < SAVE_PROBLEM_FILE_MAX; i++){
			m_nPackID[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;
			m_nPackLevel[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;
			m_nGetDate[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;
			m_nPackTime[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;			
			m_nStatus[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;			
			m_nClearTime[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;			
			m_nPointFlg[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;			
			m_nTryNum[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;			
			m_nClearNum[i] = BsFile.byteToInt(qByte, nPos);
			nPos += 4;			
		}
	}

	/**
	 * Overwrites all nine fields of one slot, or does nothing for an out-of-range index;
	 * m_nPackNum is left unchanged.
	 */
	public void SetData(int nNum, int nPackID, int nPackLevel, int nGetDate, int nPackTime, int nStatus, int nClearTime, int nPointFlg, int nTryNum, int nClearNum){
		if(IsIndexOK(nNum) == true){
			m_nPackID[nNum] = nPackID;
			m_nPackLevel[nNum] = nPackLevel;
			m_nGetDate[nNum] = nGetDate;
			m_nPackTime[nNum] = nPackTime;
			m_nStatus[nNum] = nStatus;
			m_nClearTime[nNum] = nClearTime;
			m_nPointFlg[nNum] = nPointFlg;
			m_nTryNum[nNum] = nTryNum;
			m_nClearNum[nNum] = nClearNum;
		}
	}

	/**
	 * Field order matches SetData's parameters after nNum; an out-of-range index yields null
	 * rather than an array.
	 */
	public int[] GetDataIntArray(int nNum){

		int nRet[] = null;

		if(IsIndexOK(nNum) == true){
			nRet = new int[PARAM_MAX];
			nRet[0] = m_nPackID[nNum]; 
			nRet[1] = m_nPackLevel[nNum];
			nRet[2] = m_nGetDate[nNum];
			nRet[3] = m_nPackTime[nNum];
			nRet[4] = m_nStatus[nNum];
			nRet[5] = m_nClearTime[nNum];
			nRet[6] = m_nPointFlg[nNum];
			nRet[7] = m_nTryNum[nNum];
			nRet[8] = m_nClearNum[nNum];
		}
		return nRet;
	}

	/**
	 * Restores Init's defaults for one slot, including the 9999 clear time.
	 */
	public void ResetData(int nNum){
		if(IsIndexOK(nNum) == true){
			m_nPackID[nNum] = 0;
			m_nPackLevel[nNum] = 0;
			m_nGetDate[nNum] = 0;
			m_nPackTime[nNum] = 0;
			m_nStatus[nNum] = 0;
			m_nClearTime[nNum] = 9999;
			m_nPointFlg[nNum] = 0;
			m_nTryNum[nNum] = 0;
			m_nClearNum[nNum] = 0;
		}
	}

	/**
	 * Moves slots nNum+1 to m_nPackNum-1 down by one in all nine arrays, then resets the last used
	 * slot; with 5 packs and nNum 1, slots 2-4 move to 1-3 and slot 4 is cleared. nNum must lie
	 * within the used slots for the copy lengths to be valid, and the count is left for SubPackNum
	 * to lower.
	 */
	public void DeleteData(int nNum){
		if(m_nPackNum > 1){
			System.arraycopy(m_nPackID, nNum + 1, m_nPackID, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nPackLevel, nNum + 1, m_nPackLevel, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nGetDate, nNum + 1, m_nGetDate, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nPackTime, nNum + 1, m_nPackTime, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nStatus, nNum + 1, m_nStatus, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nClearTime, nNum + 1, m_nClearTime, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nPointFlg, nNum + 1, m_nPointFlg, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nTryNum, nNum + 1, m_nTryNum, nNum, m_nPackNum - nNum - 1);
			System.arraycopy(m_nClearNum, nNum + 1, m_nClearNum, nNum, m_nPackNum - nNum - 1);
		}
		ResetData(m_nPackNum-1);
	}

	public void SetPackStatus(int nNum, int nStatus){
		if(IsIndexOK(nNum) == true) m_nStatus[nNum] = nStatus;
	}

	public void SetClearTime(int nNum, int nClearTime){
		if(IsIndexOK(nNum) == true) m_nClearTime[nNum] = nClearTime;
	}

	public void SetPointFlg(int nNum, int nFlg){
		if(IsIndexOK(nNum) == true) m_nPointFlg[nNum] = nFlg;
	}

	public void SetTryAndClearNum(int nNum, int nTryNum, int nClearNum){
		if(IsIndexOK(nNum) == true){
			m_nTryNum[nNum] = nTryNum;
			m_nClearNum[nNum] = nClearNum;
		}
	}

	public void AddClearNum(int nNum){
		if(IsIndexOK(nNum) == true) m_nClearNum[nNum]++;
	}

	/**
	 * GetBytes refreshes m_ucBuf so the whole current table is written.
	 */
	public void FileSave(Context context){
		GetBytes();
		BsFile.write(context, FILE_NAME_PROBLEM_INFO, m_ucBuf, m_ucBuf.length);
	}

	/**
	 * Returns true only when BsFile.read reports 0 and the data has been unpacked; any other
	 * result reinitializes the table, saves that empty state and returns false.
	 */
	public boolean FileLoad(Context context){

		long lSize = 0;
		boolean bOldFile = false;
				
		lSize = BsFile.getFileSize(context, FILE_NAME_PROBLEM_INFO);

		// The old and current sizes are equal, so a file of that size gets a fresh buffer of the
		// same length with bOldFile set.
		if((int) lSize == PROBLEM_FILE_SIZE_OLD){
			m_ucBuf = new byte[PROBLEM_FILE_SIZE_OLD];
			bOldFile = true;
		}

		// If the size did not match, the buffer allocated by Init is read into as it is.
		int nResult = BsFile.read(context, FILE_NAME_PROBLEM_INFO, m_ucBuf, m_ucBuf.length);
		if(nResult == 0){
			SetByteData(m_ucBuf, bOldFile);			// データをセットして
			if(bOldFile == true){
				// Swapped back to the current size so later saves use the current layout.
				m_ucBuf = new byte[PROBLEM_FILE_SIZE];
			}
			return true;
		}

		// 読み出しエラーだったら（ファイルのデータが壊れてても）ファイルを削除し、データを作り直してセーブしとく
		if(nResult == -1){
			// A -1 result also deletes the file before the fresh state is written; other failures
			// simply overwrite it.
			BsFile.deleteFile(context, FILE_NAME_PROBLEM_INFO);
			Init();
			FileSave(context);				
		}
		else{
			Init();
			FileSave(context);							
		}
		return false;
	}

	public void ArrayDataInit(byte[] temp, byte bVal){
		Arrays.fill(temp, bVal);
	}

	public void ArrayDataInit(int[] temp, int nVal){
		Arrays.fill(temp, nVal);
	}

	/**
	 * Bounds are the array capacity of 700, not m_nPackNum.
	 */
	private boolean IsIndexOK(int nIndex){
		if((nIndex < 0) || (nIndex >= SAVE_PROBLEM_FILE_MAX)) return false;
		return true;
	}
}
