package com.welrator.yixing;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrator.yixing.activity.LoginActivity;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.activity.RechargeActivity;
import com.welrator.yixing.base.BaseApplication;
import com.welrator.yixing.business.BleBusiness;
import com.welrator.yixing.callback.ConnectCallback;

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

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import reader.CardReader;
import reader.ShadowReaderGatt;
import reader.TransitCard;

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
        backend.down = null;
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

    protected void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Connects the app's BleBusiness to that address: "connected", or the failure it reports. */
    protected static String connect(String address) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        BaseApplication.bleBusiness.connectDevice(address, new ConnectCallback() {
            @Override
            public void connectSuccess() {
                outcome.set("connected");
            }

            @Override
            public void connectFailed(String error) {
                outcome.set(error);
            }
        });
        await("connection", () -> outcome.get() != null);
        return outcome.get();
    }

    /** Turns Bluetooth on and connects the app's BleBusiness to a reader with a card on it. */
    protected CardReader connectedReader(String address, String name, String id, TransitCard card) throws Exception {
        bluetoothOn();
        CardReader reader = CardReader.install(address, name, id);
        reader.card = card;
        assertEquals("connected", connect(address));
        return reader;
    }

    /**
     * Opens the card screen for a connected reader (deviceType 10) as
     * ScanActivity does, once its card type and orders have loaded.
     */
    protected ActivityController<RechargeActivity> cardScreen(CardReader reader) {
        ActivityController<RechargeActivity> screen = open(RechargeActivity.class, new Intent(app, RechargeActivity.class)
                .putExtra("deviceType", "10").putExtra("mac", reader.id));
        await("card type", () -> !text(screen.get(), R.id.tv_card_type).isEmpty());
        await("orders", () -> shown(screen.get(), R.id.tv_no_data) || rows(screen.get(), R.id.lv_card_wait_recharge) > 0);
        return screen;
    }

    protected static ListView list(Activity activity, int id) {
        return (ListView) ((ViewGroup) activity.findViewById(id)).getChildAt(0);
    }

    /** Scrolls the list to its end (direction 1) or its start (-1). */
    protected static void scroll(ListView list, int direction) {
        while (list.canScrollList(direction)) {
            list.scrollListBy(direction * 50);
        }
    }

    /** Rows of a pull-to-refresh list, its header left out. */
    protected static int rows(Activity activity, int id) {
        return list(activity, id).getCount() - 1;
    }

    /** A finger dragged over the view from one height to another. */
    protected static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    /** Logs in through the login screen with the code the SMS stand-in logged. */
    protected ActivityController<MainActivity> login(String phone) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        ((TextView) login.findViewById(R.id.et_login_phone)).setText(phone);
        int sent = backend.smsLog.size();
        click(login, R.id.btn_login_get_code);
        // the toast alone may be an earlier login's
        await("code sent", () -> backend.smsLog.size() > sent && "验证码发送成功".equals(toast()));
        ((TextView) login.findViewById(R.id.et_login_verification_code)).setText(backend.lastCode(phone));
        click(login, R.id.bt_login_confirm);
        await("login", login::isFinishing);
        return open(MainActivity.class, started(login, MainActivity.class));
    }
}
