package com.veldevo.crossword;

/**
 *  認証ダイアログリスナ
 */
public interface OnAuthSelectDialogListener {
    /**
     * キャンセル
     */
    void onCANCEL();

    /**
     * SMARTPASS登録
     */
    void onSMARTPASS_REG();

    /**
     * Googleplay登録
     */
    void onGOOGLEPLAY_REG();

    /**
     * docomo登録
     */
    void onDOCOMO_REG();

    /**
     * au登録
     */
    void onAU_REG();

    /**
     * 会員
     */
    void onMEMBER();

    /**
     * お試しプレイ
     */
    void onFREEPLAY();

    /**
     * 定期購読一時中断中
     */
    void onSUBSCRIPTION_PAUSE();
}
