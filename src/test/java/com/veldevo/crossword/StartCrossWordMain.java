package com.veldevo.crossword;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=StartCrossWordMain`. Starts the server stand-in, launches
 * CrossWordMain under Robolectric, plays the page just enough to show the title screen, prints
 * what the screen shows and saves it as target/CrossWordMain.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCrossWordMain {
    private static final String[] BUTTON_NAMES = {"howto", "takeover", "prize", "appli", "tosite", "option", "regist", "login"};
    private static final int[] BUTTON_IDS = {R.id.imageButton_howto, R.id.imageButton_takeover, R.id.imageButton_prize,
            R.id.imageButton_appli, R.id.imageButton_tosite, R.id.imageButton_option, R.id.imageButton_regist, R.id.imageButton_login};

    @Test
    public void start() throws Exception {
        AppDriver.server();
        AppDriver app = AppDriver.launchToTitle();

        System.out.println("loaded URL: " + app.loadedUrl());
        System.out.println("evaluated: " + app.lastScript());
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            if (app.visible(BUTTON_IDS[i])) buttons.append(' ').append(BUTTON_NAMES[i]);
        }
        System.out.println("title buttons:" + buttons);
        Dialog dialog = AppDriver.dialog();
        System.out.println("open dialog: " + (dialog instanceof AlertDialog
                ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage()
                : dialog == null ? "none" : dialog.getClass().getSimpleName()));

        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/CrossWordMain.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        app.close();
    }
}
