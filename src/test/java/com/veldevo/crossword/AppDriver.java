package com.veldevo.crossword;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.PaidStore;
import com.veldevo.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests and the start: the server stand-in, the launch of
 * CrossWordMain, the main looper, and the page's side of the WebView.
 */
public class AppDriver {
    public static final String PAGE_URL = "https://games.example/smartpass/android/crossword/index.php";

    public final ActivityController<CrossWordMain> controller;
    public final CrossWordMain activity;

    /** The server stand-in, started once per JVM and reset to its defaults; billing back to unpaid. */
    public static GameServer server() {
        PaidStore.set(false);
        GameServer server = GameServer.start();
        server.reset();
        return server;
    }

    private AppDriver(ActivityController<CrossWordMain> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches CrossWordMain as the launcher would. */
    public static AppDriver launch() {
        return new AppDriver(Robolectric.buildActivity(CrossWordMain.class).setup());
    }

    /** Launches and waits until the crossword page is loaded. */
    public static AppDriver launchToPage() {
        AppDriver app = launch();
        app.until(() -> app.loadedUrl() != null && app.loadedUrl().startsWith(PAGE_URL));
        return app;
    }

    /** Launches, waits for the page, then plays the page: onPageFinished and showTitleButton. */
    public static AppDriver launchToTitle() {
        AppDriver app = launchToPage();
        app.pageFinished();
        app.bridge().showTitleButton();
        idle();
        return app;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper until cond holds or the timeout passes. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void until(BooleanSupplier cond) {
        assertTrue("timed out waiting", waitFor(cond, 20000));
    }

    public WebView webView() {
        return activity.findViewById(R.id.webView_logicPuzzle);
    }

    /** The last URL or javascript: URL the app gave the WebView. */
    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    public String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    public void pageFinished() {
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), loadedUrl());
        idle();
    }

    public JavaScriptInterface bridge() {
        return (JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("ApplicationInterface");
    }

    public boolean visible(int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The latest dialog when it is showing, else null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a showing AlertDialog whose message holds text. */
    public AlertDialog alertWith(String text) {
        until(() -> dialog() instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()).contains(text));
        return (AlertDialog) dialog();
    }

    /** Ends the activity so its timers stop. */
    public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        idle();
    }
}
