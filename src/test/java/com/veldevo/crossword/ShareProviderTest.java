package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared UUID row, as a sibling app reads and writes it after the app has started. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest extends AppTestBase {
    private static final Uri URI = ShareProvider.USERDATA.CONTENT_URI;
    private static final String[] COLUMNS = {ShareProvider.USERDATA.Columns.ID, ShareProvider.USERDATA.Columns.UUID};

    private static ContentValues uuid(String uuid) {
        ContentValues values = new ContentValues();
        values.put(ShareProvider.USERDATA.Columns.UUID, uuid);
        return values;
    }

    /** The rows whose uuid matches, as "id:uuid" joined by commas; null selects all. */
    private String rows(ContentResolver resolver, String uuid) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver.query(URI, COLUMNS, uuid == null ? null : "uuid=?", uuid == null ? null : new String[]{uuid}, "_id")) {
            while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getLong(0)).append(':').append(c.getString(1));
        }
        return sb.toString();
    }

    @Test
    public void siblingQueriesInsertsUpdatesAndDeletesTheSharedRow() {
        app = AppDriver.launchToPage();
        ContentResolver resolver = app.activity.getContentResolver();
        String row = rows(resolver, null);
        assertTrue(row, row.startsWith("1:") && app.loadedUrl().contains("getUID=" + row.substring(2) + "&"));

        assertEquals(1, resolver.update(URI, uuid("u-1"), "_id=?", new String[]{"1"}));
        assertEquals(Uri.withAppendedPath(URI, "2"), resolver.insert(URI, uuid("u-2")));
        assertEquals("1:u-1,2:u-2", rows(resolver, null));
        assertEquals("2:u-2", rows(resolver, "u-2"));

        assertEquals(1, resolver.delete(URI, "_id=?", new String[]{"1"}));
        assertEquals("2:u-2", rows(resolver, null));

        // a cursor left open across an insert, a selection on uuid, and no selection for all rows
        try (Cursor open = resolver.query(URI, COLUMNS, null, null, "_id")) {
            resolver.insert(URI, uuid("u-3"));
            assertTrue(open.moveToFirst());
        }
        assertEquals(1, resolver.update(URI, uuid("u-4"), "uuid=?", new String[]{"u-3"}));
        assertEquals("2:u-2,3:u-4", rows(resolver, null));
        assertEquals(2, resolver.delete(URI, null, null));
        assertEquals("", rows(resolver, null));
    }
}
