/*
 * Bridge methods that page JavaScript in a WebView calls through @JavascriptInterface. It plays
 * looping background music and short sound effects from the app's assets and triggers screen
 * actions on CrossWordMain. Audio calls run directly on the calling thread, while screen actions
 * are posted to m_Handler so that CrossWordMain's methods run on the handler's thread. It keeps
 * one background-music player and a ring of three sound-effect players.
 */
package com.veldevo.crossword;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JavaScriptInterface {

    Context context;

    /**
     * At most one background player exists; each start releases the previous one first.
     */
    private MediaPlayer bgmSound;
    /**
     * Last requested file, kept so restartBgmPlayer() can replay it. stopBgmPlayer() does not
     * clear it, and it stays "" only until the first startBgmPlayer() call.
     */
    private String bgmName = "";
    /**
     * A ring of three slots lets up to three effects overlap; a fourth reuses the oldest slot.
     */
    private MediaPlayer[] seSound = { null, null, null };
    /**
     * Starts at -1 so the first advance lands on slot 0.
     */
    private int seIndex = -1;
    /**
     * Set true when an effect starts and false by that player's completion listener.
     */
    private boolean playSEflg = false;
    /**
     * Handler() binds to the Looper of the thread that constructs this object.
     */
    Handler m_Handler;

    // Instantiate the interface and set the context
    public JavaScriptInterface(CrossWordMain activity) {
        m_app = activity;
        context = activity;
        m_Handler = new Handler();
    }


    // BGM再生
    @JavascriptInterface
    public void startBgmPlayer(String bgmFileName) {
        bgmName = bgmFileName;
        // Plays only when OptionSetting._v[6] is nonzero and the app is not in the background.
        // Otherwise any current music is stopped, but bgmName is already updated, so a later
        // restartBgmPlayer() plays this file.
        if (OptionSetting._v[6] != 0 && m_app.getIsBackGround() == false) {
            if (bgmSound != null) {
                stopBgmPlayer();
            }

            // BGM再生
            bgmSound = new MediaPlayer();
            try {
                // openFd reads an asset stored uncompressed in the package; a missing or
                // unreadable file throws and shows a toast naming the file.
                AssetFileDescriptor aFd = context.getAssets().openFd(bgmFileName);
                bgmSound.setDataSource(aFd.getFileDescriptor(), aFd.getStartOffset(), aFd.getLength());
                aFd.close();
                bgmSound.prepare();

            } catch (Exception e) {
                Toast.makeText(context, "BGM Error: " + bgmFileName, Toast.LENGTH_LONG).show();
            }
            bgmSound.setLooping(true);
            bgmSound.start();
        } else {
            stopBgmPlayer();
        }
    }


    // BGM停止
    @JavascriptInterface
    public void stopBgmPlayer() {
        if (bgmSound != null) {
            bgmSound.stop();
            bgmSound.reset();
            bgmSound.release();
            bgmSound = null;
        }
    }


    // BGM再開
    public void restartBgmPlayer() {
        // すでに終了している場合は再開しない
        if (bgmName.length() != 0) {
            startBgmPlayer(bgmName);
        }
    }


    // SE再生(ループなし)
    @JavascriptInterface
    public void startSePlayer(String seFileName) {
        // 次に再生予定のseSoundIndexに何かがある場合は停止させる。
        seIndex = (seIndex + 1) % seSound.length;
        // The index advances even when sound is off, and the else branch then frees the slot just
        // reached. Example: from -1 the first call uses slot 0, and after slot 2 it wraps to 0.
        if (OptionSetting._v[6] != 0) {
            // Freeing the slot about to be reused cuts off the oldest effect if it is still
            // playing.
            if (seSound[seIndex] != null) {
                stopSePlayer(seIndex);
            }

            // SE再生
            seSound[seIndex] = new MediaPlayer();
            try {
                AssetFileDescriptor aFd = context.getAssets().openFd(seFileName);
                seSound[seIndex].setDataSource(aFd.getFileDescriptor(), aFd.getStartOffset(), aFd.getLength());
                aFd.close();
                seSound[seIndex].prepare();

            } catch (Exception e) {
                Toast.makeText(context, "SE Error" , Toast.LENGTH_LONG).show();
            }
            seSound[seIndex].start();
            playSEflg = true;
            // The listener only clears the flag. The finished player stays in its slot until the
            // slot is reused or stopped.
            seSound[seIndex].setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    playSEflg = false;
                }
            });
        }
        else {
            stopSePlayer(seIndex);
        }
    }


    // SE再生停止
    @JavascriptInterface
    public void stopSePlayer(int seIndex) {
        // -1 stops every slot through the recursive calls. The parameter shadows the seIndex
        // field, so the ring position is unchanged.
        if (seIndex == -1) {
            for (int i = 0; i < seSound.length; i++) {
                stopSePlayer(i);
            }
        } else {
            if (seSound[seIndex] != null) {
                // stop() is called only while playing, but the player is released and the slot set
                // to null in either case, so stopping an empty slot again does nothing.
                if (seSound[seIndex].isPlaying()) {
                    seSound[seIndex].stop();
                }

                seSound[seIndex].release();
                seSound[seIndex] = null;
            }
        }
    }


    // バイブレーション再生
    @JavascriptInterface
    public void startVibration() {
        m_app.startVibrate();
    }


    // TOPへ戻るボタンを表示
    @JavascriptInterface
    public void showTitleButton() {
        // Posted because bridge calls arrive on a WebView background thread, not the thread that
        // created the Handler.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.showTitleButton();
            }
        });
    }


    // TOPへ戻るボタンを非表示
    @JavascriptInterface
    public void hideTitleButton() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.hideTitleButton();
            }
        });
    }


    // ツイッターボタンの破棄(処理なし)
    @JavascriptInterface
    public void hideTwitterButton() {
        // The posted runnable has an empty body, so this call has no effect; the same holds for
        // showTweetButton.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    // ツイッターボタンの表示(処理なし)
    @JavascriptInterface
    public void showTweetButton() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    // ミス画像表示
    @JavascriptInterface
    public void showMissImageDialogTimerSet() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.showMissImageDialog();
            }
        });
    }

    // ミス画像非表示
    @JavascriptInterface
    public void hideMissImageDialogTimerSet() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.hideMissImageDialog();
            }
        });
    }

    // オプションダイアログを表示
    @JavascriptInterface
    public void showOptionDialog(final int stageNo) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.showOptionDialog(stageNo);
            }
        });
    }

    // 戻るイベント時の終了処理
    @JavascriptInterface
    public void backEventReturn() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.taskExit();
            }
        });
    }


    // ゲーポイの残りタイマーセット
    @JavascriptInterface
    public void checkGPCount() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_app.setGpTimer();
            }
        });
    }


    // ゲーポイ確認結果の処理
    @JavascriptInterface
    public void checkedGPResult() {
        // Called directly rather than posted, so checkedGpResult runs on the bridge thread.
        m_app.checkedGpResult();
    }


    // タッチ位置をログ出力
    @JavascriptInterface
    public void showToast(String x,String y) {
        // Despite its name, this shows no toast; it logs the touch coordinates at warning level.
        Log.w("TouchPos","x:"+x+"  y:"+y);
    }


    /**
     * Static, so the latest constructor call sets it for every instance.
     */
    private static CrossWordMain m_app;
}
