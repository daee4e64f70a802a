/*
 * Once the app has started and initialised the googleplay library, tests use its PBLManager
 * singleton directly to load item prices, buy, consume and restore. PaidStore decides whether a
 * buy is paid, so tearDown sets it back to unpaid. The listener records each outcome as a string
 * in arrival order, so a test can compare the whole list at once. The buy tests load item details
 * with itemInfo before buying.
 */
package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.veldevo.googleplay.PBLManager;
import com.veldevo.googleplay.data.PBLReceiptData;
import com.veldevo.googleplay.listener.PBLResultListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The googleplay library's in-app calls, after the app has initialised it. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends AppTestBase {
    /**
     * This is taken in setUp after the launch, since the app's start initialises the library.
     */
    private PBLManager pbl;
    private final List<String> outcomes = new ArrayList<>();

    /** Records each outcome as "complete:<receipt or null>", "cancel", ... */
    private final PBLResultListener listener = new PBLResultListener() {
        // A null receipt is recorded as "complete:null", which is what a restore with nothing to
        // restore gives.
        @Override public void complete(PBLReceiptData data) { outcomes.add("complete:" + (data == null ? null : data.toJsonString())); }
        @Override public void failed() { outcomes.add("failed"); }
        @Override public void cancel() { outcomes.add("cancel"); }
        @Override public void needRestore() { outcomes.add("needRestore"); }
        @Override public boolean checkSubscriptionPause() { return false; }
    };

    @Before
    public void setUp() {
        app = AppDriver.launchToTitle();
        pbl = PBLManager.Companion.getInstance();
    }

    @After
    public void tearDown() {
        PaidStore.set(false);
    }

    /** Asks the store for two items' details and waits for them. */
    private void itemInfo() {
        // LinkedHashMap keeps the order ids 1 then 2, so index 1 of the price list is the pack.
        Map<Integer, String> items = new LinkedHashMap<>();
        items.put(1, "crossword_item_hint");
        items.put(2, "crossword_item_pack");
        // An array lets the callback set the flag from inside the lambda.
        boolean[] done = {false};
        pbl.requestItemInfo(items, () -> done[0] = true);
        app.until(() -> done[0]);
    }

    @Test
    public void itemPrices() throws Exception {
        itemInfo();
        JSONArray prices = pbl.getItemPriceLists();
        assertEquals(2, prices.length());
        JSONObject second = prices.getJSONObject(1);
        assertEquals("crossword_item_pack", second.getString("productCode"));
        // productID is the map key that was given for the item, as a string.
        assertEquals("2", second.getString("productID"));
        assertTrue(second.getString("productPrice").matches("¥\\d+"));
    }

    @Test
    public void buyUnpaidEndsInCancel() {
        itemInfo();
        pbl.requestBuyItem("crossword_item_hint", "payload", listener);
        // Waiting for processing to end as well makes sure no further outcome follows the first.
        app.until(() -> !outcomes.isEmpty() && !pbl.isProcessing());
        assertEquals("[cancel]", outcomes.toString());
    }

    @Test
    public void buyPaidCompletesAndConsumes() throws Exception {
        PaidStore.set(true);
        itemInfo();
        pbl.requestBuyItem("crossword_item_hint", "payload", listener);
        app.until(() -> !outcomes.isEmpty());
        // The outcome string is also the failure message, so a wrong outcome is shown.
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("complete:{"));
        String receipt = outcomes.get(0).substring("complete:".length());
        assertEquals("crossword_item_hint", new JSONObject(receipt).getString("productId"));
        // The library keeps the last receipt, and it equals the one passed to complete.
        assertEquals(receipt, pbl.getItemBuyResponse());
        List<List<? extends Purchase>> held = new ArrayList<>();
        pbl.queryInAppPurchase(held::add);
        app.until(() -> !held.isEmpty());
        // The paid item was consumed, so the first query finds no held purchase.
        assertTrue(held.get(0).isEmpty());
    }

    @Test
    public void restoreWithNothingCompletesWithNull() {
        // Nothing is awaited here: the outcome is recorded before the call returns.
        pbl.requestRestoreTransaction(listener);
        assertEquals("[complete:null]", outcomes.toString());
    }
}
