/*
 * Tests sign-in, session handling, account settings and backend URL and status messages against
 * the sign-in server. The login helper drives LoginDialog: it requests a code, waits for the
 * challenge, submits the code and waits for the dialog to settle. Several tests change the stored
 * session or backend URL through AuthManager and Secrets, then check what a fresh AuthManager or
 * the settings page shows.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in, account and settings against the stub server (stubs/start must be running). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A challenge id arrives only after a code is sent, so the code is entered after it is set.
     * The final wait ends either when the dialog is idle again after a failure or when it closes
     * after success.
     */
    static void login(LoginDialog d, String phone, String code) {
        d.phone.setText(phone);
        d.send.performClick();
        Robo.until(() -> !d.challenge.isEmpty());
        d.code.setText(code);
        d.login.performClick();
        Robo.until(() -> !d.busy || d.closed);
    }

    @Test public void loginFromTheSettingsAccountRow() {
        MainActivity a = Robo.start();
        Robo.click(a, "设置");
        Robo.click(a, "登录 Echo");
        LoginDialog d = a.loginDialog;
        // Five digits is refused locally, before any request is made.
        d.phone.setText("12345");
        d.send.performClick();
        assertEquals("请输入正确的手机号", d.phone.getError().toString());
        // 000000 is not the code for this phone, so the server answers 400 and the dialog shows
        // the message BackendClient gives for that status.
        login(d, "13912345678", "000000");
        assertEquals(BackendClient.status(400).getMessage(), d.status.getText().toString());
        // Send stays disabled after a code has been sent, so the retry below reuses the same
        // challenge.
        assertFalse(d.send.isEnabled());
        // Two digits fail the six-digit check before any call is made.
        d.code.setText("12");
        d.login.performClick();
        assertEquals("请输入 6 位验证码", d.code.getError().toString());
        // The correct code is the phone's last six digits, 345678.
        login(d, "13912345678", "345678");
        Robo.until(() -> a.loginDialog == null);
        assertNotNull(Robo.find(a.root, "13912345678"));
        // A new AuthManager reading the same secrets sees the session, so the login was persisted
        // and not only held in memory.
        assertTrue(new AuthManager(a.app, a.app.secrets).loggedIn());
    }

    @Test public void gatedActionResumesAfterLogin() {
        MainActivity a = Robo.start();
        EchoSettings.open(a, "backend");
        // Checking the connection needs a session, so it opens the login dialog. After the login
        // the check carries on by itself and shows its result.
        Robo.click(a, "检查连接");
        Robo.until(() -> a.loginDialog != null);
        login(a.loginDialog, "13700001234", "001234");
        Robo.until(() -> Robo.find(a.root, "连接正常") != null);
    }

    @Test public void expiredTokenIsRefreshedOnceAndTheCallRepeated() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        AuthManager auth = a.app.auth;
        String refresh = auth.session.refresh;
        // Swaps the stored access token for 43 x characters and keeps the refresh token and base
        // URL.
        auth.save(new JSONObject(auth.prefs.getString("session", null)).put("accessToken", "x".repeat(43)), auth.session.base);
        EchoSettings.open(a, "backend");
        Robo.click(a, "检查连接");
        Robo.until(() -> Robo.find(a.root, "连接正常") != null);
        // The call succeeds only after one refresh, which replaces both tokens.
        assertNotEquals(refresh, auth.session.refresh);
        assertNotEquals("x".repeat(43), auth.session.access);
    }

    @Test public void logoutClearsTheSession() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        String refresh = a.app.auth.session.refresh;
        Robo.click(a, "设置");
        Robo.click(a, "13800138000");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.until(() -> Robo.find(a.root, "登录 Echo") != null);
        assertFalse(new AuthManager(a.app, a.app.secrets).loggedIn());
        // After logout the old refresh token is refused with an HTTP status error.
        assertThrows(BackendClient.HttpStatus.class,
                () -> a.app.auth.call("/v1/auth/refresh", new JSONObject().put("refreshToken", refresh)));
    }

    @Test public void logoutWithTheServerUnreachableStillSignsOut() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        AuthManager auth = a.app.auth;
        // Port 9 on localhost is used so that the logout request cannot reach a server, and the
        // local session must still be cleared.
        a.app.secrets.put("backendUrl", "https://localhost:9");
        auth.save(new JSONObject(auth.prefs.getString("session", null)), "https://localhost:9");
        Robo.click(a, "设置");
        Robo.click(a, "13800138000");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.until(() -> Robo.find(a.root, "登录 Echo") != null);
        assertFalse(new AuthManager(a.app, a.app.secrets).loggedIn());
    }

    @Test public void voiceChoicesPersist() {
        MainActivity a = Robo.start();
        Robo.click(a, "设置");
        Robo.click(a, "英文音色");
        // Picks item 1 of the English voice list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Robo.idle();
        Robo.click(a, "中文音色");
        Robo.click(a, "豆包语音合成 1.0");
        MainActivity again = Robo.start();
        Robo.click(again, "设置");
        assertNotNull(Robo.find(again.root, "美式 · Guy"));
        // The Chinese voice choice is stored in Secrets under doubaoResource and read back by a
        // new activity.
        assertEquals("seed-tts-1.0", new Secrets(again).get("doubaoResource", ""));
    }

    @Test public void validateUrlTakesOnlyAnHttpsHost() throws Exception {
        // Surrounding spaces and a trailing slash are removed.
        assertEquals("https://api.service.example", BackendClient.validateUrl(" https://api.service.example/ "));
        // Plain http is refused, and so is any path after the host.
        assertEquals("请填写 HTTPS 服务地址。", assertThrows(IOException.class,
                () -> BackendClient.validateUrl("http://api.service.example")).getMessage());
        assertEquals("服务地址不要包含路径。", assertThrows(IOException.class,
                () -> BackendClient.validateUrl("https://api.service.example/v1")).getMessage());
    }

    @Test public void checkOwnerRefusesAnAccountSwitch() throws Exception {
        MainActivity a = Robo.start();
        BackendClient client = new BackendClient(a, a.app.secrets);
        // Without a session checkOwner throws AuthManager.Required.
        assertThrows(AuthManager.Required.class, client::checkOwner);
        Robo.signIn(a.app);
        // The client records the signed-in account on this check. After another phone signs in,
        // the next check fails with the account-switch message.
        client.checkOwner();
        Robo.signIn(a.app, "13911112222");
        assertEquals("账号已切换，请重新执行这项操作。", assertThrows(IOException.class, client::checkOwner).getMessage());
    }

    @Test public void statusCodesHaveTheirMessages() {
        // 401 and 429 have fixed messages, and 502 has its code included in the text.
        assertEquals("请先登录，再使用这项云端功能。", BackendClient.status(401).getMessage());
        assertEquals("当前任务较多，请稍后重试。", BackendClient.status(429).getMessage());
        assertEquals("后端服务暂时不可用（502），请稍后重试。", BackendClient.status(502).getMessage());
    }
}
