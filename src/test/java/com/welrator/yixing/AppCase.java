package com.welrator.yixing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrator.yixing.activity.LoginActivity;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.business.BleBusiness;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import reader.ShadowReaderGatt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: the app as Robolectric starts it, the backend stand-in, and the
 * reader stand-in's Bluetooth shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderGatt.class)
public abstract class AppCase {

    protected BackendServer backend;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        idle();
    }

    @After
    public void endHost() {
        idle();
        // The app's BleBusiness singleton would outlive this test's Application.
        ReflectionHelpers.setStaticField(BleBusiness.class, "mBleBusiness", null);
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the app started from that one, asserted by class. */
    protected static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, wanted " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Logs in through the login screen with the code the SMS stand-in logged. */
    protected ActivityController<MainActivity> login(String phone) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        ((TextView) login.findViewById(R.id.et_login_phone)).setText(phone);
        click(login, R.id.btn_login_get_code);
        await("code sent", () -> "验证码发送成功".equals(toast()));
        ((TextView) login.findViewById(R.id.et_login_verification_code)).setText(backend.lastCode(phone));
        click(login, R.id.bt_login_confirm);
        await("login", login::isFinishing);
        return open(MainActivity.class, started(login, MainActivity.class));
    }
}
