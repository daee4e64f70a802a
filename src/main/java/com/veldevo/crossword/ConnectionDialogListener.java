package com.veldevo.crossword;

/**
 *  通信中ダイアログリスナ
 */
interface ConnectionDialogListener {
    /**
     * 通信中ダイアログ表示
     */
    void onShow();

    /**
     * 通信中ダイアログを閉じる
     */
    void onDismiss();
}
