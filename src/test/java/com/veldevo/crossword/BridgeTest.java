/*
 * Drives the app to its title screen and calls the page-facing bridge methods directly, then
 * checks what each does on the Android side: which title buttons show, the option and exit
 * dialogs, the image-load retry dialog, the vibrator and the media players. The static helpers
 * players, sound and state are shared with OptionsTest. players must be called before the bridge
 * creates any player, because it installs the create listener and registers the media info that
 * ShadowMediaPlayer needs to accept the test sound. Bridge effects are asserted after
 * AppDriver.idle, so pending main-looper work has run first.
 */
package com.veldevo.crossword;

import static com.veldevo.crossword.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The page's calls on ApplicationInterface. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {
    static final String SOUND = "test_bgm.wav";	// src/test/assets, in the test resource apk
    /**
     * These are the eight buttons assertShown checks; a button not in this list is never checked.
     */
    private static final int[] TITLE = {imageButton_howto, imageButton_takeover, imageButton_prize, imageButton_appli,
            imageButton_tosite, imageButton_option, imageButton_regist, imageButton_login};

    /** Tells ShadowMediaPlayer of the test sound (asset fds keyed by offset); returns the players made from now on. */
    static List<MediaPlayer> players(Context context) throws Exception {
        // Every MediaPlayer created after this call is appended by the listener, so tests index
        // players in creation order.
        List<MediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        // Keys each asset fd by its offset, so the DataSource from sound() and the one a player
        // builds from the same asset compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers a 60000 ms duration and no preparation delay for the test sound; without this,
        // ShadowMediaPlayer does not accept that data source.
        ShadowMediaPlayer.addMediaInfo(sound(context), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return made;
    }

    /**
     * Rebuilds the DataSource a player gets when it opens SOUND from the assets; the fd is closed
     * once its offset and length have been read.
     */
    static DataSource sound(Context context) throws Exception {
        try (AssetFileDescriptor fd = context.getAssets().openFd(SOUND)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    /**
     * Each TITLE button is expected visible exactly when its id is in ids, so an empty call
     * requires all eight hidden. The failure message is the button's resource entry name.
     */
    private void assertShown(int... ids) {
        for (int id : TITLE) {
            boolean expected = false;
            for (int shown : ids) expected |= shown == id;
            assertEquals(app.activity.getResources().getResourceEntryName(id), expected, app.visible(id));
        }
    }

    @Test
    public void titleButtonsByMembershipAndHide() {
        app = AppDriver.launchToTitle();
        // A fresh user with nothing stored sees login, regist, prize, appli and option.
        assertShown(imageButton_login, imageButton_regist, imageButton_prize, imageButton_appli, imageButton_option);
        app.bridge().hideTitleButton();
        AppDriver.idle();
        assertShown();
        app.close();

        // a carrier (docomo) member: the stored carrier and uid go to the auth, the server knows the member
        RuntimeEnvironment.getApplication().getSharedPreferences("BsTableGamesAuth3", Context.MODE_PRIVATE).edit()
                .putString("uid", "docomo-member").putInt("carrier", 20).commit();
        // The stored uid must also be known to the server for the member layout below, in which
        // tosite replaces login and regist.
        server.addMember("docomo-member");
        app = AppDriver.launchToTitle();
        assertShown(imageButton_prize, imageButton_appli, imageButton_tosite, imageButton_option);
    }

    @Test
    public void optionDialogAndExitConfirmation() {
        app = AppDriver.launchToTitle();
        // The dialog is found through AppDriver and identified by its menu_option title.
        app.bridge().showOptionDialog(1);
        AppDriver.idle();
        AlertDialog options = (AlertDialog) AppDriver.dialog();
        assertEquals(app.activity.getString(R.string.menu_option), shadowOf(options).getTitle().toString());
        options.dismiss();

        // The back event asks for confirmation, and its positive button finishes the activity.
        app.bridge().backEventReturn();
        AppDriver.idle();
        app.alertWith(app.activity.getString(R.string.exit_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void missImageDialogRetriesAndHides() {
        app = AppDriver.launchToTitle();
        app.bridge().showMissImageDialogTimerSet();
        AlertDialog dialog = app.alertWith("画像の読み込みに失敗しました");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The retry button makes the page run restartLoadImage and closes the dialog.
        assertEquals("javascript:restartLoadImage()", app.loadedUrl());
        assertFalse(dialog.isShowing());

        // The second show reuses the same dialog object, since isShowing is checked on the first
        // instance.
        app.bridge().showMissImageDialogTimerSet();
        AppDriver.idle();
        assertTrue(dialog.isShowing());
        app.bridge().hideMissImageDialogTimerSet();
        AppDriver.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vibratesOnlyWithVibrationOn() {
        app = AppDriver.launchToTitle();
        ShadowVibrator vibrator = shadowOf((Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE));
        // With the flag off, no vibration starts; with it on, one of 50 ms starts.
        OptionSetting.setVibFlag(false);
        app.bridge().startVibration();
        assertFalse(vibrator.isVibrating());
        OptionSetting.setVibFlag(true);
        app.bridge().startVibration();
        assertTrue(vibrator.isVibrating());
        assertEquals(50, vibrator.getMilliseconds());
    }

    @Test
    public void soundsPlayOnlyWithSoundOnRotateAndStop() throws Exception {
        app = AppDriver.launchToTitle();
        List<MediaPlayer> made = players(app.activity);
        // Index 6 gates sound: at 0, startBgmPlayer creates no player at all.
        OptionSetting._v[6] = 0;
        app.bridge().startBgmPlayer(SOUND);
        assertTrue(made.isEmpty());

        OptionSetting._v[6] = 1;
        app.bridge().startBgmPlayer(SOUND);
        // The first player made is the background one; it loops and plays the asset's data source.
        MediaPlayer bgm = made.get(0);
        assertEquals(State.STARTED, state(bgm));
        assertTrue(bgm.isLooping());
        assertEquals(sound(app.activity), shadowOf(bgm).getDataSource());

        // sound effects: three players in turn, a fourth replaces the oldest
        for (int i = 0; i < 4; i++) app.bridge().startSePlayer(SOUND);
        // Five players exist: the background one at index 0, then four sound-effect players at 1
        // to 4. The fourth call released index 1, the oldest, leaving 2, 3 and 4 playing.
        assertEquals(5, made.size());
        assertEquals(State.END, state(made.get(1)));
        for (int i = 2; i < 5; i++) assertEquals(State.STARTED, state(made.get(i)));

        app.bridge().stopBgmPlayer();
        // -1 stops every sound-effect player, so together with stopBgmPlayer each player made
        // ends.
        app.bridge().stopSePlayer(-1);
        for (MediaPlayer player : made) assertEquals(State.END, state(player));
    }
}
