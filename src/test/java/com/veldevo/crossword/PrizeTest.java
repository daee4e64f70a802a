/*
 * Covers the prize page from the title button, prize-info requests that fail, and the name and
 * mail entry reached from the options dialog. The flows go through GameServer, so tests poll with
 * until. The cover view shows while a flow runs and is hidden when it ends. PostRecordingWebView
 * replaces the WebView shadow in one test so that the page's POST can be inspected.
 */
package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/** The prize page and the name and mail entry. */
@RunWith(RobolectricTestRunner.class)
public class PrizeTest extends AppTestBase {

    /** ShadowWebView keeps no record of postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * These hold the last postUrl call, and each call overwrites them.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void prizeButtonShowsPrizePage() {
        // The server offers a prize, so the info request leads on to the page.
        server.prizeOffered = true;
        app = AppDriver.launchToTitle();
        app.click(R.id.imageButton_prize);
        app.until(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.web_view) != null);
        Dialog page = AppDriver.dialog();
        // Config installs this shadow, so the dialog's WebView can be read back as one.
        PostRecordingWebView post = Shadow.extract(page.findViewById(R.id.web_view));
        assertEquals("https://games.example" + GameServer.PRIZE_SHOW, post.postedUrl);
        // The body is URL-encoded form data, "json=" followed by JSON; it is decoded as UTF-8
        // before its uid is checked against the authenticated one.
        String json = URLDecoder.decode(new String(post.postedData, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("json=") && json.contains("\"uid\":\"" + BsTableGamesAuth3.get().getUID() + "\""));
        assertTrue(app.visible(R.id.coverView));
        page.findViewById(R.id.closeButton).performClick();
        app.until(() -> !app.visible(R.id.coverView));
        assertFalse(page.isShowing());
    }

    /** An info request that fails, or whose reply breaks off, ends the flow and takes the connecting dialog away. */
    @Test
    public void failedPrizeInfoClosesConnectDialog() {
        app = AppDriver.launchToTitle();
        // Runs two rounds, first with PRIZE_INFO unreachable and then with its reply truncated.
        // unreachable is cleared first so the second round has only the truncation.
        for (Set<String> fault : List.of(server.unreachable, server.truncated)) {
            server.unreachable.clear();
            fault.add(GameServer.PRIZE_INFO);
            // The request count is taken before the click, so the wait below needs a new request
            // to arrive.
            int sent = server.requests(GameServer.PRIZE_INFO).size();
            app.click(R.id.imageButton_prize);
            // The connecting dialog is a ProgressDialog, shown as soon as the button is tapped.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            app.until(() -> server.requests(GameServer.PRIZE_INFO).size() > sent && !app.visible(R.id.coverView));
            // The flow has ended only when no dialog is left at all.
            app.until(() -> AppDriver.dialog() == null);
        }
    }

    /**
     * Goes from the title through the options dialog's mail change button, then waits for the
     * static NameAndMailDialog to show with the cover up.
     */
    private AlertDialog openMailDialog() {
        app = AppDriver.launchToTitle();
        app.click(R.id.imageButton_option);
        AppDriver.dialog().findViewById(R.id.mailchange_button).performClick();
        app.until(() -> NameAndMailDialog.getDialog() != null && NameAndMailDialog.getDialog().isShowing());
        assertTrue(app.visible(R.id.coverView));
        return NameAndMailDialog.getDialog();
    }

    private void enter(AlertDialog dialog, String mail) {
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Hanako");
        ((EditText) dialog.findViewById(R.id.edit_mail)).setText(mail);
        // The positive button sends the entry; the tests then wait for the server's reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertEntered(AlertDialog dialog) {
        // The entry is done once the dialog and the cover are gone; the server then holds the
        // entered name and mail.
        app.until(() -> !dialog.isShowing() && !app.visible(R.id.coverView));
        GameServer.User user = server.user(BsTableGamesAuth3.get().getUID());
        assertEquals("hanako@mail.example", user.mail);
        assertEquals("Hanako", user.name);
    }

    @Test
    public void mailChangeSendsEntry() {
        AlertDialog dialog = openMailDialog();
        enter(dialog, "hanako@mail.example");
        assertEntered(dialog);
    }

    @Test
    public void refusedMailLeavesDialogForAnotherTry() {
        AlertDialog dialog = openMailDialog();
        // A mail without an @ is refused, and the error alert is dismissed while the entry dialog
        // stays open.
        enter(dialog, "hanako.mail.example");
        app.alertWith(app.activity.getString(R.string.name_and_mail_error_mail)).dismiss();
        AppDriver.waitFor(() -> false, 150);	// the user reads the message
        assertTrue(dialog.isShowing());
        enter(dialog, "hanako@mail.example");
        assertEntered(dialog);
        // Both entries reached the server: the refused one and the accepted retry.
        assertEquals(2, server.requests(GameServer.PRIZE_ENTRY).size());
    }

    @Test
    public void cancelEndsFlow() {
        AlertDialog dialog = openMailDialog();
        // Cancel closes the dialog and the cover without sending an entry.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.until(() -> !app.visible(R.id.coverView));
        assertFalse(dialog.isShowing());
        assertTrue(server.requests(GameServer.PRIZE_ENTRY).isEmpty());
    }
}
