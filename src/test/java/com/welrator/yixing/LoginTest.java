/*
 * Drives the login, main and recharge-records screens under Robolectric against the in-process
 * backend. The tests check phone and code validation, the 60-second code countdown, the session
 * values SharedUtils stores, the confirmed logout, and the return to login when the server refuses
 * a token that a newer login replaced. Each test opens activities through AppCase helpers and acts
 * with clicks. Server answers arrive asynchronously, so each test waits on them with await before
 * asserting on toasts, views and stored values. A last test calls HttpUtil directly on a port
 * where nothing listens, to reach its failure callback.
 */
package com.welrator.yixing;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.welrator.yixing.activity.LoginActivity;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.activity.OrderListActivity;
import com.welrator.yixing.base.BaseApplication;
import com.welrator.yixing.utils.HttpUtil;
import com.welrator.yixing.utils.SharedUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, SMS code, login, a session taken over, logout. */
public class LoginTest extends AppCase {

    @Test
    public void appStartsWithBoundReaderServiceAndLoginScreen() throws Exception {
        // The shared BleBusiness already reports state 103 before any screen is opened, so the
        // reader service is bound at application start.
        assertEquals(103, BaseApplication.bleBusiness.getBluetoothState());
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        assertTrue(login.findViewById(R.id.et_login_phone).isShown());
        assertEquals("获取验证码", text(login, R.id.btn_login_get_code));
    }

    @Test
    public void getCodeChecksThePhoneThenCountsDown() {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        Button getCode = login.findViewById(R.id.btn_login_get_code);
        click(login, R.id.btn_login_get_code);
        // An empty phone is refused locally with a toast, before any request is sent.
        assertEquals(login.getString(R.string.str_input_phone_num), toast());
        ((TextView) login.findViewById(R.id.et_login_phone)).setText("12345678901");
        click(login, R.id.btn_login_get_code);
        // An 11-digit number is still refused, so the check covers more than length.
        assertEquals(login.getString(R.string.str_input_right_phone_num), toast());

        ((TextView) login.findViewById(R.id.et_login_phone)).setText("13800000001");
        click(login, R.id.btn_login_get_code);
        // The send is asynchronous, so the success toast is polled for rather than read once.
        await("code sent", () -> "验证码发送成功".equals(toast()));
        assertTrue(backend.lastCode("13800000001").matches("\\d{6}"));
        // While the countdown runs, the button shows the remaining seconds and ignores clicks.
        assertEquals("60s", getCode.getText().toString());
        assertFalse(getCode.isClickable());
        // Advancing the main looper 61 s, just past the 60 s countdown, lets every tick run and
        // restores the button.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());
    }

    @Test
    public void loginChecksFieldsRefusesAWrongCodeAndStoresTheSession() {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        TextView phone = login.findViewById(R.id.et_login_phone);
        TextView code = login.findViewById(R.id.et_login_verification_code);
        click(login, R.id.bt_login_confirm);
        assertEquals(login.getString(R.string.str_input_phone_num), toast());
        // A 10-digit number is refused as malformed, as on the get-code path.
        phone.setText("2380000000");
        click(login, R.id.bt_login_confirm);
        assertEquals(login.getString(R.string.str_input_right_phone_num), toast());
        phone.setText("13800000002");
        click(login, R.id.bt_login_confirm);
        assertEquals(login.getString(R.string.str_input_verification_code), toast());

        click(login, R.id.btn_login_get_code);
        await("code sent", () -> backend.lastCode("13800000002") != null);
        String right = backend.lastCode("13800000002");
        // Picks a code certain to differ from the real one: if the server happened to send 000000,
        // 111111 is used instead.
        code.setText(right.equals("000000") ? "111111" : "000000");
        click(login, R.id.bt_login_confirm);
        await("refusal", () -> "验证码错误".equals(toast()));
        // A wrong code leaves the login screen open so the user can retry.
        assertFalse(login.isFinishing());

        code.setText(right);
        click(login, R.id.bt_login_confirm);
        await("login", login::isFinishing);
        started(login, MainActivity.class);
        assertEquals("13800000002", SharedUtils.getPhone(app));
        assertFalse(SharedUtils.getToken(app).isEmpty());
        assertFalse(SharedUtils.getUserId(app).isEmpty());
    }

    @Test
    public void sessionTakenOverElsewhereLeadsBackToLoginWithTheDialog() {
        // Logging in twice with one phone makes the server issue a new token. Writing the first
        // token back leaves the app holding a session the server no longer accepts.
        login("13800000003");
        String oldToken = SharedUtils.getToken(app);
        ActivityController<MainActivity> mainController = login("13800000003");
        MainActivity main = mainController.get();
        assertNotEquals(oldToken, SharedUtils.getToken(app));
        SharedUtils.setToken(app, oldToken);

        click(main, R.id.tv_toolbar_right);
        ActivityController<OrderListActivity> records = open(OrderListActivity.class, started(main, OrderListActivity.class));
        // The records screen's first request carries the replaced token; the refusal finishes that
        // screen and clears the stored token.
        await("token refused", records.get()::isFinishing);
        assertEquals("", SharedUtils.getToken(app));
        Intent logout = started(records.get(), MainActivity.class);
        assertEquals("logout", logout.getStringExtra("tag"));

        // Hands the logout intent to the live main screen, which reacts by starting the login
        // screen and finishing itself.
        mainController.newIntent(logout);
        Intent toLogin = started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        open(LoginActivity.class, toLogin);
        // The login screen opened by that intent shows the taken-over-session dialog, and its
        // positive button dismisses it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的账号已在其他手机登录，请重新登录", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutAsksThenClearsTheSession() {
        MainActivity main = login("13800000004").get();
        // The toolbar's left icon asks for confirmation before anything is cleared.
        click(main, R.id.img_toolbar_left);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否退出登录？", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        // Runs the main-looper work queued by the confirm click, so the token is cleared and the
        // login screen started before the asserts.
        idle();
        assertEquals("", SharedUtils.getToken(app));
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void httpFailureWhenNothingListensGoesToOnFail() throws Exception {
        int port;
        // Binding port 0 gets a free port; the try block closes the socket again, so a connection
        // to that port is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AtomicReference<String> failure = new AtomicReference<>();
        // If the success callback ran instead, its "success ..." text would fail the prefix check
        // below and appear as the assertion message.
        HttpUtil.post(Collections.singletonMap("phone", "1"), "http://127.0.0.1:" + port + "/x",
                data -> failure.set("success " + data), failure::set);
        await("failure", () -> failure.get() != null);
        assertTrue(failure.get(), failure.get().startsWith("网络请求失败"));
    }
}
