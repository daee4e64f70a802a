/*
 * Checks that the help dialog opens from the title's help button and from the options dialog.
 * assertHelpShownThenClosed finds the alert by its howto text, checks the menu_tutorial title and
 * closes it with the positive button. The title button stays disabled for a second after the tap.
 */
package com.veldevo.crossword;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The help dialog. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTestBase {

    private void assertHelpShownThenClosed() {
        AlertDialog help = app.alertWith(app.activity.getString(R.string.howto_text));
        assertEquals(app.activity.getString(R.string.menu_tutorial), shadowOf(help).getTitle().toString());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(help.isShowing());
    }

    @Test
    public void helpButtonShowsHelpAndRestsASecond() {
        app = AppDriver.launchToTitle();
        View button = app.activity.findViewById(R.id.imageButton_howto);
        // The time is read before the tap, so the one-second rest is measured from the tap itself.
        long tapped = SystemClock.uptimeMillis();
        app.click(R.id.imageButton_howto);
        assertFalse(button.isEnabled());
        assertHelpShownThenClosed();
        // Idles to 1 ms short of a second after the tap. For example, tapped at T and now at N, it
        // idles T+999−N ms, so the button must still be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tapped + 999 - SystemClock.uptimeMillis()));
        assertFalse(button.isEnabled());
        // Another second takes the clock well past the rest, so the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(button.isEnabled());
    }

    @Test
    public void optionsHelpClosesOptionsAndShowsHelp() {
        app = AppDriver.launchToTitle();
        app.click(R.id.imageButton_option);
        AlertDialog options = (AlertDialog) AppDriver.dialog();
        options.findViewById(R.id.howto_button).performClick();
        // The options dialog closes before help appears.
        assertFalse(options.isShowing());
        assertHelpShownThenClosed();
    }
}
