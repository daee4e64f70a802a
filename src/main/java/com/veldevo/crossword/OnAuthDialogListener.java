package com.veldevo.crossword;

/**
 *  認証ダイアログリスナ
 */
public interface OnAuthDialogListener {
    /**
     * 未会員
     */
    void onDialogRegist();

    /**
     * お試しプレイ
     */
    void onDialogCancel();
}
