package com.veldevo.crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.veldevo.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Data takeover, issuing a code and entering one. */
@RunWith(RobolectricTestRunner.class)
public class TakeoverTest extends AppTestBase {
    private String uid;

    /** The view with this id in the latest showing dialog that has one, waited for. */
    static View view(AppDriver app, int id) {
        View[] found = new View[1];
        app.until(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && (found[0] = shown.get(i).findViewById(id)) != null) return true;
            }
            return false;
        });
        return found[0];
    }

    static String text(AppDriver app, int id) {
        return ((TextView) view(app, id)).getText().toString();
    }

    static void click(AppDriver app, int id) {
        view(app, id).performClick();
        AppDriver.idle();
    }

    private void type(int id, String s) {
        ((TextView) view(app, id)).setText(s);
    }

    private void launch() {
        app = AppDriver.launchToTitle();
        uid = Uri.parse(app.loadedUrl()).getQueryParameter("getUID");
    }

    @Test
    public void issueCodeFromOptions() {
        launch();
        app.click(R.id.imageButton_option);
        click(app, R.id.takeover_button);
        click(app, R.id.issue_code_button);
        click(app, R.id.policy_agreement_button);
        type(R.id.passwordEdit, "abc12");
        click(app, R.id.set_password_button);
        assertEquals(Color.RED, ((TextView) view(app, R.id.passwordWarning)).getCurrentTextColor());

        type(R.id.passwordEdit, "abc123");
        click(app, R.id.set_password_button);
        assertTrue(text(app, R.id.takeoverCodeText).matches("\\d{9}"));
        assertEquals("abc123", text(app, R.id.takeoverPasswordText));
        Calendar c = Calendar.getInstance();
        assertEquals(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日",
                text(app, R.id.issueDate));
        List<Map<String, String>> sent = server.requests(GameServer.ISSUE_CODE);
        assertEquals(1, sent.size());
        assertEquals(uid, sent.get(0).get("a_uid"));
    }

    @Test
    public void enterCodeConvertsAndReauthenticates() {
        String code = server.issueCode("owner", "pass123");
        server.setPoints("owner", 120);
        launch();
        app.click(R.id.imageButton_takeover);
        click(app, R.id.enter_code_button);
        type(R.id.takeoverCodeEdit, code.substring(1));
        type(R.id.takeoverPasswordEdit, "pass123");
        click(app, R.id.enter_end_button);
        assertEquals(View.VISIBLE, view(app, R.id.passwordWarning).getVisibility());

        type(R.id.takeoverCodeEdit, code);
        click(app, R.id.enter_end_button);
        assertEquals(server.user("owner").id + "", text(app, R.id.afterUserIdText));
        assertEquals("120", text(app, R.id.afterUserGPText));
        assertEquals(server.user(uid).id + "", text(app, R.id.beforeUserIdText));

        int auths = server.requests(GameServer.AUTH).size();
        click(app, R.id.yes_button);
        click(app, R.id.close_button);
        app.until(() -> server.requests(GameServer.AUTH).size() > auths);
        assertEquals(server.user("owner").id, server.user(uid).id);
    }

    @Test
    public void wrongPasswordShowsMessage() {
        String code = server.issueCode("owner", "pass123");
        launch();
        app.click(R.id.imageButton_takeover);
        click(app, R.id.enter_code_button);
        type(R.id.takeoverCodeEdit, code);
        type(R.id.takeoverPasswordEdit, "wrong123");
        click(app, R.id.enter_end_button);
        assertTrue(text(app, R.id.messageText).startsWith("入力された情報が正しくありません。"));
    }
}
