/*
 * Covers the title buttons' jumps to outside pages, the back key before and after authentication,
 * pause and resume, and the re-auth after 12 hours. assertJump consumes the next started activity
 * and checks it is a VIEW intent for the expected URL. The pause test installs ShadowMediaPlayer's
 * static listener and provider, so tearDown resets that static state.
 */
package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.veldevo.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Site jumps, the back key, pause and resume, and the 12-hour re-auth. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends AppTestBase {
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void assertJump(String url) {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void catalogAndSiteButtonsOpenTheirPages() {
        // A member (stored UUID known to the server) sees both buttons.
        ContentValues row = new ContentValues();
        // The UUID stored in the shared provider, once the server knows it as a member, shows both
        // buttons and ends up in the site URL.
        row.put(ShareProvider.USERDATA.Columns.UUID, "member-uuid");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ShareProvider.USERDATA.CONTENT_URI, row);
        server.addMember("member-uuid");
        app = AppDriver.launchToTitle();
        assertTrue(app.visible(R.id.imageButton_appli) && app.visible(R.id.imageButton_tosite));

        app.click(R.id.imageButton_appli);
        assertJump("https://portal.example/googleplay/index.html");
        app.click(R.id.imageButton_tosite);
        assertJump("https://games.example/android/?uid=member-uuid");
    }

    @Test
    public void backKeyGoesToThePageOnlyOnceAuthenticated() {
        // launch does not wait for the title: before authentication the back key is not handled
        // and no page is loaded.
        app = AppDriver.launch();
        assertFalse(app.activity.dispatchKeyEvent(BACK));
        assertNull(app.loadedUrl());

        // Only after the page has loaded and finished is the back key consumed and passed to the
        // page as appBackKeyEvent, without finishing the activity.
        app.until(() -> app.loadedUrl() != null && app.loadedUrl().startsWith(AppDriver.PAGE_URL));
        app.pageFinished();
        assertTrue(app.activity.dispatchKeyEvent(BACK));
        assertEquals("javascript:appBackKeyEvent();", app.loadedUrl());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void pauseStopsSoundAndTellsThePage() {
        app = AppDriver.launchToTitle();
        MediaPlayer[] bgm = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> bgm[0] = player);
        // Any source gets default media info, so the background sound starts without registering
        // the asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        app.bridge().startBgmPlayer("test_bgm.wav");
        assertTrue(bgm[0].isPlaying());
        // Pausing releases the player to END and tells the page through appOnPauseAction.
        app.controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm[0]).getState());
        assertEquals("javascript:appOnPauseAction()", app.loadedUrl());
        app.controller.resume();
    }

    @Test
    public void resumeAfterTwelveHoursReauthenticates() {
        app = AppDriver.launchToTitle();
        // Sets the last success to 12 hours and 1 second ago, just past the limit, so resume asks
        // to re-authenticate.
        WebAuth.m_lAuthSuccessTime = System.currentTimeMillis() - 12 * 3600 * 1000L - 1000;
        app.controller.pause().resume();
        app.alertWith("前回認証から一定期間が経過している為").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is the second AUTH request, after the one made at launch.
        app.until(() -> app.loadedUrl().startsWith(AppDriver.PAGE_URL) && server.requests(GameServer.AUTH).size() == 2);
        // The success time was renewed within the last minute.
        assertTrue(System.currentTimeMillis() - WebAuth.m_lAuthSuccessTime < 60000);
    }
}
