/*
 * Checks the first launch against the test server. It covers the request bodies built from stored
 * problem progress, the page URL built from the saved user id, and that the id survives a second
 * launch. A second case makes authentication unreachable and checks that OK on the error alert
 * ends the activity without loading any page.
 */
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
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The start with the stored problem info, and its network-error path. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    private String storedUuid() {
        try (Cursor c = app.activity.getContentResolver().query(ShareProvider.USERDATA.CONTENT_URI, null, null, null, null)) {
            assertNotNull(c);
            // Exactly one user row must exist, so the second launch has to reuse the row rather
            // than add one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(ShareProvider.USERDATA.Columns.UUID));
        }
    }

    /** Stores packs 4 (cleared, 95 s, point got), 8 (new) and 13 (cleared, 140 s, no point) in problem_info.dat. */
    private static void storeProblemInfo() {
        SaveProblemInfo info = new SaveProblemInfo();
        info.Init();
        info.SetData(0, 4, 1, 0, 1, SaveProblemInfo.STATUS_CLEAR, 95, 1, 1, 1);
        info.SetData(1, 8, 2, 0, 1, SaveProblemInfo.STATUS_NEW, 9999, 0, 0, 0);
        info.SetData(2, 13, 1, 0, 1, SaveProblemInfo.STATUS_CLEAR_NOPOINT, 140, 0, 2, 1);
        // AddPackNum is called once per slot, three times in all, matching the three slots filled
        // above.
        for (int i = 0; i < 3; i++) info.AddPackNum();
        info.FileSave(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startLoadsPageWithStoredUuidAndKeepsItAtNextStart() {
        storeProblemInfo();
        app = AppDriver.launchToPage();
        Map<String, String> rank = server.requests(GameServer.RANK).get(0);
        // Joins four fields with a bar. All three packs appear in get_data, while get_clear lists
        // only the cleared packs 4 and 13. get_time gives their times, 95 and 140, and get_answer
        // their point flags, 1 and 0.
        assertEquals("4,8,13,|4,13,|95,140,|1,0,", rank.get("get_data") + "|" + rank.get("get_clear") + "|" + rank.get("get_time") + "|" + rank.get("get_answer"));
        assertEquals("4,8,13,", server.requests(GameServer.NEW_PROBLEM).get(0).get("get_data"));
        String uuid = storedUuid();
        assertEquals(AppDriver.PAGE_URL + "?getUID=" + uuid + "&isGooglePlay=true&carrierID=23&dvID=", app.loadedUrl());
        assertEquals(uuid, server.requests(GameServer.AUTH).get(0).get("uuid"));
        app.pageFinished();
        assertTrue(app.lastScript(), app.lastScript().startsWith("fromApplication(\"Android:35\", \"true\", "));

        app.close();
        app = AppDriver.launchToPage();
        assertTrue(app.loadedUrl(), app.loadedUrl().contains("getUID=" + uuid + "&"));
        assertEquals(uuid, storedUuid());
        // Counted across both launches, so the second start must not fetch the package list again.
        assertEquals(1, server.requests(GameServer.PACKAGE_LIST).size());
    }

    @Test
    public void unreachableServerShowsNetworkErrorAndOkExits() {
        server.unreachable.add(GameServer.AUTH);
        app = AppDriver.launch();
        app.alertWith(app.activity.getString(R.string.net_common_error)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until(app.activity::isFinishing);
        // Null shows the WebView never received a URL, not even a javascript: one.
        assertNull(app.loadedUrl());
    }
}
