package com.veldevo.crossword;

/**
 *  名前登録リスナ
 */
interface NameUpdateListener {
    /**
     * 賞金エントリーで名前が登録された
     */
    void onUpdate(String prizeName);
}
