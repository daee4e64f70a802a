/*
 * Opens the options dialog from the title and checks the user id label, the OK button's calls into
 * the page, and how the sound, vibration and guide bar toggles are saved to save.dat and reset.
 * openOptions identifies the dialog by its title, and assertToggles checks all three toggles at
 * once.
 */
package com.veldevo.crossword;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The options dialog and its settings in save.dat. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends AppTestBase {
    /**
     * These are the sound, vibration and guide bar toggles, in that order.
     */
    private static final int[] TOGGLES = {R.id.soundflag_button, R.id.vibration_button, R.id.guid_bar_button};

    private AlertDialog openOptions() {
        app.click(R.id.imageButton_option);
        AlertDialog options = (AlertDialog) AppDriver.dialog();
        assertEquals(app.activity.getString(R.string.menu_option), shadowOf(options).getTitle().toString());
        return options;
    }

    private static void assertToggles(AlertDialog options, boolean on) {
        for (int id : TOGGLES) assertEquals(on, ((ToggleButton) options.findViewById(id)).isChecked());
    }

    @Test
    public void showsUserIdAndOkAppliesThenTellsDismissal() {
        app = AppDriver.launchToTitle();
        AlertDialog options = openOptions();
        // The label shows the numeric id the server holds for the authenticated uid.
        long userId = server.user(BsTableGamesAuth3.get().getUID()).id;
        assertEquals(String.valueOf(userId), ((TextView) options.findViewById(R.id.label_userid_core)).getText().toString());

        options.findViewById(R.id.guid_bar_button).performClick();
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time, at most 100, until the loaded URL changes. This
        // catches appOptionApply before idling replaces it with appOptionVisible; the 0 follows
        // from the guide bar being turned off.
        String page = app.loadedUrl();
        for (int i = 0; i < 100 && page.equals(app.loadedUrl()); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:appOptionApply(0);", app.loadedUrl());
        AppDriver.idle();
        assertFalse(options.isShowing());
        assertEquals("javascript:appOptionVisible();", app.loadedUrl());
    }

    @Test
    public void dashesWithoutUserId() {
        // In maintenance, launch shows the message and no user id is obtained, so the label stays
        // as dashes.
        server.maintenanceMessage = "メンテナンス中です";
        app = AppDriver.launch();
        app.alertWith("メンテナンス中です");
        assertEquals("----------------", ((TextView) openOptions().findViewById(R.id.label_userid_core)).getText().toString());
    }

    @Test
    public void togglesAreSavedComeBackAndReset() throws Exception {
        app = AppDriver.launchToTitle();
        List<MediaPlayer> made = BridgeTest.players(app.activity);
        app.bridge().startBgmPlayer(BridgeTest.SOUND);
        AlertDialog options = openOptions();
        // Turning sound off ends the playing background player.
        for (int id : TOGGLES) options.findViewById(id).performClick();
        assertEquals(ShadowMediaPlayer.State.END, BridgeTest.state(made.get(0)));
        options.dismiss();
        app.close();
        OptionSetting.initNanpureSaveData();    // only save.dat remembers them now

        app = AppDriver.launchToTitle();
        assertTrue(app.lastScript().contains(", 0, "));	// fromApplication(.., guide bar 0, ..)
        options = openOptions();
        assertToggles(options, false);
        options.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        // The reset sets in-memory indices 6, 5 and 62 back to 1 for the three settings, and the
        // toggles show on again.
        assertArrayEquals(new int[]{1, 1, 1}, new int[]{OptionSetting._v[6], OptionSetting._v[5], OptionSetting._v[62]});
        assertToggles(openOptions(), true);
    }
}
