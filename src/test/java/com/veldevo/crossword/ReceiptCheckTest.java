package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.veldevo.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** A stored receipt that belongs to another user is confirmed at the start. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptCheckTest extends AppTestBase {
    private static final String RECEIPT = "{\"purchaseToken\":\"tok-9\"}";

    @Before
    public void setUp() {
        server.addReceipt(RECEIPT, "owner");
        // the receipt a paid start stored under carrier 23
        RuntimeEnvironment.getApplication().getSharedPreferences("BsTableGamesAuth3", Context.MODE_PRIVATE).edit()
                .putInt("carrier", 23).putString("carrier_key", RECEIPT).commit();
    }

    /** Answers the confirm dialog, waits for the page; returns the page's uid. */
    private String answer(int button, String recorded) {
        app = AppDriver.launch();
        assertEquals(server.user("owner").id + "", TakeoverTest.text(app, R.id.afterUserIdText));
        TakeoverTest.click(app, button);
        app.until(() -> app.loadedUrl() != null && app.loadedUrl().startsWith(AppDriver.PAGE_URL));
        List<Map<String, String>> auths = server.requests(GameServer.AUTH);
        assertEquals(recorded, auths.get(auths.size() - 1).get("receipt_takeover"));
        return Uri.parse(app.loadedUrl()).getQueryParameter("getUID");
    }

    @Test
    public void yesTakesOverTheReceiptOwner() {
        assertEquals("owner", answer(R.id.yes_button, "1"));
    }

    @Test
    public void unreachableReceiptCheckShowsNetworkError() {
        server.unreachable.add(GameServer.CHECK_RECEIPT);
        app = AppDriver.launch();
        app.alertWith(app.activity.getString(R.string.net_common_error));
    }

    @Test
    public void noKeepsThisDevice() {
        String uid = answer(R.id.no_button, "2");
        assertTrue(!uid.equals("owner") && uid.equals(server.receiptOwner(RECEIPT)));
    }
}
