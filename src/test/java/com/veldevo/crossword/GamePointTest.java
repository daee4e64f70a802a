/*
 * Each test starts at the title, asks the bridge for a game-point check and waits until the page
 * is loaded with recieveAppGpData carrying the expected boolean. The result is cached in a static
 * flag, so tearDown clears it with checkedGPResult; otherwise a cached answer would leak into the
 * next test.
 */
package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's game-point check through GPFunction and the server. */
@RunWith(RobolectricTestRunner.class)
public class GamePointTest extends AppTestBase {

    @Before
    public void setUp() {
        app = AppDriver.launchToTitle();
    }

    @After
    public void tearDown() {
        app.bridge().checkedGPResult();	// the result is kept in a static flag
    }

    private void check(boolean expected) {
        app.bridge().checkGPCount();
        // The loaded URL must match exactly, including the trailing semicolon.
        app.until(() -> ("javascript:recieveAppGpData(" + expected + ");").equals(app.loadedUrl()));
    }

    @Test
    public void pageLearnsThatTheUserHasPoints() {
        // 30 points answers true, and the cover view is gone once the answer arrives.
        server.setPoints(BsTableGamesAuth3.get().getUID(), 30);
        check(true);
        assertFalse(app.visible(R.id.coverView));
    }

    @Test
    public void secondCheckAnswersFromCacheUntilCleared() {
        String uid = BsTableGamesAuth3.get().getUID();
        // With no points set, the first check answers false.
        check(false);
        server.setPoints(uid, 5);
        // Loading a blank page first means the next check's URL is not satisfied by the previous
        // one still loaded.
        app.webView().loadUrl("about:blank");
        check(false);
        // Still one GP request: the second false came from the cache even though the user now has
        // 5 points.
        assertEquals(1, server.requests(GameServer.GP).size());
        // Clearing the cached result makes the next check ask the server again, which now answers
        // true.
        app.bridge().checkedGPResult();
        check(true);
        assertEquals(2, server.requests(GameServer.GP).size());
    }
}
