package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.veldevo.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's notices during the start (news, updates, payment hold, refusal, maintenance). */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticeTest extends AppTestBase {
    private static final String UPDATE_URL = "https://portal.example/android/update";

    @After
    public void tearDown() {
        server.reset();
    }

    /** Waits for the dialog showing text, presses its button (BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    private void answer(String text, int button) {
        app.alertWith(text).getButton(button).performClick();
        AppDriver.idle();
    }

    private void toPage() {
        app.until(() -> app.loadedUrl() != null && app.loadedUrl().startsWith(AppDriver.PAGE_URL));
    }

    /** The app opened url as ACTION_VIEW. */
    private void jumpedTo(String url) {
        app.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent jump = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals(url, jump.getDataString());
    }

    private void updateNotice(int kind) {
        server.updateKind = kind;
        server.updateMessage = "新しいバージョンがあります。";
        server.updateUrl = UPDATE_URL;
        server.updateCancelMessage = "更新しないと遊べません。";
        app = AppDriver.launch();
    }

    @Test
    public void newsIsShownThenThePageLoads() {
        server.newsTitle = "お知らせ";
        server.newsMessage = "新しい問題を追加しました。";
        app = AppDriver.launch();
        AlertDialog news = app.alertWith("新しい問題を追加しました。");
        assertEquals("お知らせ", String.valueOf(shadowOf(news).getTitle()));
        assertNull(app.loadedUrl());
        answer("新しい問題を追加しました。", AlertDialog.BUTTON_POSITIVE);
        toPage();
    }

    @Test
    public void voluntaryUpdateYesOpensTheUrlAndExits() {
        updateNotice(2);
        answer("新しいバージョンがあります。", AlertDialog.BUTTON_POSITIVE);
        jumpedTo(UPDATE_URL);
        app.until(app.activity::isFinishing);
        assertNull(app.loadedUrl());
    }

    @Test
    public void voluntaryUpdateNoGoesOnToThePage() {
        updateNotice(2);
        answer("新しいバージョンがあります。", AlertDialog.BUTTON_NEGATIVE);
        toPage();
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void forcedUpdateNoShowsTheCancelMessageAndExits() {
        updateNotice(1);
        answer("新しいバージョンがあります。", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(app.activity.isFinishing());
        answer("更新しないと遊べません。", AlertDialog.BUTTON_POSITIVE);
        app.until(app.activity::isFinishing);
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertNull(app.loadedUrl());
    }

    @Test
    public void paymentHoldStoreJumpsAndReauthsOnReturnSkipGoesOn() {
        server.subscriptionPaymentState = 2;
        String hold = string(R.string.subscription_hold_message);
        app = AppDriver.launch();
        answer(hold, AlertDialog.BUTTON_POSITIVE);
        jumpedTo(string(R.string.url_subscription_page));
        AppDriver.waitFor(() -> false, 500);
        assertNull(app.loadedUrl());
        assertFalse(app.activity.isFinishing());
        server.subscriptionPaymentState = 0;
        app.controller.pause().stop().restart().resume();  // back from the store
        toPage();
        assertEquals(2, server.requests(GameServer.AUTH).size());
        app.close();

        server.subscriptionPaymentState = 2;
        app = AppDriver.launch();
        answer(hold, AlertDialog.BUTTON_NEGATIVE);
        toPage();
    }

    @Test
    public void unknownCarrierRefusalShowsTheMessageAndExits() {
        server.refusalMessage = GameServer.UNKNOWN_CARRIER;
        app = AppDriver.launch();
        answer(GameServer.UNKNOWN_CARRIER, AlertDialog.BUTTON_POSITIVE);
        app.until(app.activity::isFinishing);
        assertNull(app.loadedUrl());
    }

    @Test
    public void maintenanceMessageOkOpensTheMaintenanceUrl() {
        server.maintenanceMessage = "ただいまメンテナンス中です。";
        server.maintenanceUrl = "https://portal.example/android/maintenance.html";
        app = AppDriver.launch();
        answer("ただいまメンテナンス中です。", AlertDialog.BUTTON_POSITIVE);
        jumpedTo("https://portal.example/android/maintenance.html");
        app.until(app.activity::isFinishing);
        assertNull(app.loadedUrl());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
