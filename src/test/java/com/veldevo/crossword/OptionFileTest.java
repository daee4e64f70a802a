package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The options file save.dat: a short file is deleted and rewritten with the defaults, and a reset is kept for the next start (OptionsTest sees the settings come back). */
@RunWith(RobolectricTestRunner.class)
public class OptionFileTest extends AppTestBase {
    private static final int[] TOGGLES = {R.id.soundflag_button, R.id.vibration_button, R.id.guid_bar_button};

    @After
    public void tearDown() {
        saveFile().delete();
        OptionSetting.initNanpureSaveData();
    }

    private static File saveFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("save.dat");
    }

    /** Starts to the title and opens the option dialog; returns its sound, vibration and guide bar toggles. */
    private ToggleButton[] openOptions() {
        app = AppDriver.launchToTitle();
        app.click(R.id.imageButton_option);
        Dialog options = AppDriver.dialog();
        ToggleButton[] toggles = new ToggleButton[TOGGLES.length];
        for (int i = 0; i < TOGGLES.length; i++) toggles[i] = options.findViewById(TOGGLES[i]);
        return toggles;
    }

    /** Turns every toggle off in the dialog, then closes the app. */
    private void turnOffAndQuit() {
        for (ToggleButton t : openOptions()) {
            assertTrue(t.isChecked());
            t.performClick();
        }
        app.close();
    }

    @Test
    public void shortFileIsRewrittenWithTheDefaults() throws Exception {
        turnOffAndQuit();
        byte[] saved = Files.readAllBytes(saveFile().toPath());
        try (FileOutputStream out = new FileOutputStream(saveFile())) {
            out.write(saved, 0, 100);   // cut short: version 1 and the toggled-off flags stay at its head
        }
        for (ToggleButton t : openOptions()) assertTrue(t.isChecked());
        byte[] b = Files.readAllBytes(saveFile().toPath());
        assertEquals(1024, b.length);
        assertEquals(1, b[3]);  // version 1, big-endian
    }

    @Test
    public void resetIsKeptAtTheNextStart() {
        turnOffAndQuit();
        openOptions();
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        app.close();
        OptionSetting.initNanpureSaveData();
        OptionSetting._v[5] = OptionSetting._v[62] = 0;  // off in memory: only save.dat can turn them back on
        for (ToggleButton t : openOptions()) assertTrue(t.isChecked());
    }
}
