package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;

import com.veldevo.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start, and its network-error path. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    private String storedUuid() {
        try (Cursor c = app.activity.getContentResolver().query(ShareProvider.USERDATA.CONTENT_URI, null, null, null, null)) {
            assertNotNull(c);
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(ShareProvider.USERDATA.Columns.UUID));
        }
    }

    @Test
    public void startLoadsPageWithStoredUuidAndKeepsItAtNextStart() {
        app = AppDriver.launchToPage();
        String uuid = storedUuid();
        assertEquals(AppDriver.PAGE_URL + "?getUID=" + uuid + "&isGooglePlay=true&carrierID=23&dvID=", app.loadedUrl());
        assertEquals(uuid, server.requests(GameServer.AUTH).get(0).get("uuid"));
        app.pageFinished();
        assertTrue(app.lastScript(), app.lastScript().startsWith("fromApplication(\"Android:35\", \"true\", "));

        app.close();
        app = AppDriver.launchToPage();
        assertTrue(app.loadedUrl(), app.loadedUrl().contains("getUID=" + uuid + "&"));
        assertEquals(uuid, storedUuid());
        assertEquals(1, server.requests(GameServer.PACKAGE_LIST).size());
    }

    @Test
    public void unreachableServerShowsNetworkErrorAndOkExits() {
        server.unreachable.add(GameServer.AUTH);
        app = AppDriver.launch();
        app.alertWith(app.activity.getString(R.string.net_common_error)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until(app.activity::isFinishing);
        assertNull(app.loadedUrl());
    }
}
