package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.veldevo.googleplay.PBLManager;
import com.veldevo.server.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The register button's subscription screen and its purchase. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTestBase {

    @After
    public void tearDown() {
        PaidStore.set(false);
        if (app == null) return;
        // ライブラリが覚えた定期購入を空の店に合わせて忘れさせる (次の起動に残さない)
        PBLManager.Companion.getInstance().querySubscriptionPurchase(lists -> { });
        AppDriver.idle();
    }

    /** The subscription screen over the content (its root), or null. */
    private View screen() {
        return app.activity.findViewById(android.R.id.content).findViewById(R.id.background);
    }

    private boolean shown(int id) {
        View v = screen().findViewById(id);
        return v != null && v.isShown();
    }

    /** Title screen, then the register button opens the subscription screen. */
    private void openScreen() {
        if (app == null) app = AppDriver.launchToTitle();
        app.click(R.id.imageButton_regist);
        app.until(() -> screen() != null);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        AppDriver.idle();
    }

    private String nextUrl() {
        Intent i = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void screenButtonsAndClose() {
        openScreen();
        assertTrue(shown(R.id.buy_button));
        assertFalse(shown(R.id.cancel_button));
        click(R.id.term_of_use_button);
        assertEquals(app.activity.getString(R.string.url_term_of_use), nextUrl());
        click(R.id.privacy_policy_button);
        assertEquals(app.activity.getString(R.string.url_privacy_policy), nextUrl());
        click(R.id.dialog_close);
        app.until(() -> screen() == null);
        // cancel が届いていれば再び開ける
        openScreen();
    }

    @Test
    public void buyUnpaidEndsInCancel() {
        openScreen();
        click(R.id.buy_button);
        app.until(() -> screen() == null && !PBLManager.Companion.getInstance().isProcessing());
        AppDriver.idle();
        assertNull(app.activity.findViewById(R.id.progressBar));
        assertFalse(PBLManager.Companion.getInstance().isSubscriptionPurchased());
        openScreen();
    }

    @Test
    public void buyPaidAcknowledgesAndReauthenticates() throws Exception {
        PaidStore.set(true);
        openScreen();
        int auths = server.requests(GameServer.AUTH).size();
        click(R.id.buy_button);
        // 再認証は 500ms 後に予約されるので、メインルーパーの時計を進めながら待つ
        app.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return server.requests(GameServer.AUTH).size() > auths;
        });
        Map<String, String> auth = server.requests(GameServer.AUTH).get(auths);
        assertEquals("23", auth.get("carrier"));
        JSONObject receipt = new JSONObject(auth.get("carrier_key"));
        assertEquals(NewUserAuthConfig.SubscriptionItemName, receipt.getString("productId"));
        List<Purchase> held = new ArrayList<>();
        PBLManager.Companion.getInstance().querySubscriptionPurchase(held::addAll);
        app.until(() -> !held.isEmpty());
        assertEquals(receipt.getString("purchaseToken"), held.get(0).getPurchaseToken());
        assertTrue(held.get(0).isAcknowledged());
        // 購入済みなら画面は購入の代わりに解約を出す
        openScreen();
        assertFalse(shown(R.id.buy_button));
        assertTrue(shown(R.id.cancel_button));
        click(R.id.cancel_button);
        assertTrue(nextUrl().startsWith(app.activity.getString(R.string.url_subscription_page) + "?sku="));
    }

    @Test
    public void pausedSubscriptionShowsPauseDialog() {
        server.subscriptionPaymentState = 3;
        openScreen();
        click(R.id.buy_button);
        AlertDialog pause = app.alertWith(app.activity.getString(R.string.subscription_pause_message));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(app.activity.getString(R.string.url_subscription_page), nextUrl());
    }
}
