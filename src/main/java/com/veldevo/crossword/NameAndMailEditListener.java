package com.veldevo.crossword;

/**
 *  名前・メールアドレス入力ダイアログリスナ
 */
interface NameAndMailEditListener {
    /**
     * キャンセル
     */
    void onCancel(int display_count);

    /**
     * 入力完了 (ダイアログは開いたまま)
     */
    void onFinish(int display_count);
}
