/*
 * Starts each test at the title, taps login and then a carrier's button in the select dialog, and
 * checks what the game server received and which page the app opened. login links the two: it
 * waits for the started activity, checks it is a VIEW intent and that the latest AUTH request
 * carried the expected carrier code, then returns the URL. uid reads the uuid from that same
 * latest AUTH request, so tests build the expected URL after the re-auth.
 */
package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldevo.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Carrier login, the carrier's re-auth, the web token and the registration page. */
@RunWith(RobolectricTestRunner.class)
public class CarrierLoginTest extends AppTestBase {

    @Before
    public void setUp() {
        app = AppDriver.launchToTitle();
    }

    /** Login button, then the carrier's button; returns the page opened after the re-auth. */
    private String login(int carrierButton, String carrier) {
        app.click(R.id.imageButton_login);
        TakeoverTest.click(app, carrierButton);
        Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes the intent, so the polled value is kept in the array for
        // use after the wait.
        app.until(() -> (opened[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        List<Map<String, String>> auths = server.requests(GameServer.AUTH);
        // The last AUTH request is the re-auth that the carrier choice triggered.
        assertEquals(carrier, auths.get(auths.size() - 1).get("carrier"));
        return opened[0].getDataString();
    }

    private String uid() {
        List<Map<String, String>> auths = server.requests(GameServer.AUTH);
        return auths.get(auths.size() - 1).get("uuid");
    }

    @Test
    public void auGetsTokenAndOpensRegistration() {
        // au is carrier code 21, and its web token is passed as tn.
        String url = login(R.id.carrier_login_au, "21");
        assertEquals("https://portal.example/android/topapp/check?uid=" + uid() + "&carrier=21&tn=" + server.lastToken, url);
        // The token must be non-empty, so tn= is not blank in the URL above.
        assertTrue(server.lastToken.length() > 0);
    }

    @Test
    public void docomoOpensRegistrationWithoutTokenRequest() {
        // docomo is code 20: tn stays empty and no WEB_TOKEN request is sent.
        String url = login(R.id.carrier_login_docomo, "20");
        assertEquals("https://portal.example/android/topapp/check?uid=" + uid() + "&carrier=20&tn=", url);
        assertTrue(server.requests(GameServer.WEB_TOKEN).isEmpty());
    }

    @Test
    public void refusedTokenOpensEntryPage() {
        // With the token refused, exactly one token request is made, and the entry page with
        // reg=true opens instead of the check page.
        server.tokenRefusing = true;
        String url = login(R.id.carrier_login_au, "21");
        assertEquals(1, server.requests(GameServer.WEB_TOKEN).size());
        assertEquals("https://portal.example/android/?uid=" + uid() + "&reg=true", url);
    }

    @Test
    public void closeCancelsWithoutReauth() {
        // The AUTH count is taken before the dialog opens, so any re-auth the close might cause
        // would show as a difference.
        int auths = server.requests(GameServer.AUTH).size();
        app.click(R.id.imageButton_login);
        TakeoverTest.click(app, R.id.closeButton);
        // A condition that is never true simply waits 500 ms, giving a stray re-auth or page open
        // time to happen.
        AppDriver.waitFor(() -> false, 500);
        assertEquals(auths, server.requests(GameServer.AUTH).size());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // the cancel was reported: the login button opens the select dialog again
        app.click(R.id.imageButton_login);
        TakeoverTest.click(app, R.id.closeButton);
        assertEquals(auths, server.requests(GameServer.AUTH).size());
    }
}
