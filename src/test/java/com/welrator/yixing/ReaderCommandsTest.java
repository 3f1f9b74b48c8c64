/*
 * Calls BleBusiness's reader commands directly against a CardReader and TransitCard installed by
 * AppCase. These cover card search, card read, load initialisation, amount display, packetised
 * long commands and disconnection. Each command has a blocking form that returns or throws, and a
 * form that reports to a callback. Answer records the callback side and assertThrows the throwing
 * side, compared by exception message. The error test flips the reader's faulty and card fields
 * between calls to force device-fault and timeout paths. A last test installs readers whose
 * connection status or notification setup fails.
 */
package com.welrator.yixing;

import com.welrator.yixing.base.BaseApplication;
import com.welrator.yixing.business.BleBusiness;
import com.welrator.yixing.callback.OptionCallBack;
import com.welrator.yixing.callback.WriteDataCallback;
import com.welrator.yixing.constant.BleError;
import com.welrator.yixing.constant.Constant;
import com.welrator.yixing.model.CardInfo;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import reader.CardReader;
import reader.TransitCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** BleBusiness's reader commands against the reader stand-in, with their error paths. */
public class ReaderCommandsTest extends AppCase {

    private static final String NO = "21400000000000000001";

    /** Collects what a callback reports: the answer, or "failed <code> <message>". */
    static class Answer implements WriteDataCallback, OptionCallBack {
        /**
         * Each callback method overwrites this, so get returns whatever was reported last once
         * anything was.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void receiveSuccess(String cmd) { value.set(cmd); }
        public void receiveFailed(int code, String error) { value.set("failed " + code + " " + error); }
        public void success(Object o) { value.set(o); }
        public void failed(String error) { value.set("failed " + error); }

        /**
         * Waits until some callback has reported, since the commands answer from another thread.
         */
        Object get() {
            await("reader answer", () -> value.get() != null);
            return value.get();
        }
    }

    private static void assertThrows(String message, ThrowingRunnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch for Exception does not take, so a
            // call that returns normally fails the test.
            fail("expected " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets the lambdas call methods that declare checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void commandsReadTheCardAndInitializeALoad() throws Exception {
        CardReader reader = connectedReader("00:11:22:33:44:01", "YX207", "201800000001", new TransitCard("A1B2C3D4", NO, "0100", 1250));
        BleBusiness ble = BaseApplication.bleBusiness;
        assertTrue(ble.isConnect());
        assertEquals(BleError.STATE_CONNECTED_AND_READY.getErrorCode(), ble.getConnectState());

        assertEquals("A1B2C3D4", ble.findCard(0, "10"));
        Answer uid = new Answer();
        // The callback form of the search reports the same UID as the blocking form.
        ble.findCard(0, "10", uid);
        assertEquals("A1B2C3D4", uid.get());

        Answer read = new Answer();
        ble.getCardInfo("10", read);
        CardInfo card = (CardInfo) read.get();
        assertEquals(NO, card.getCardNo());
        // The TransitCard's type "0100" is split into main type "01" and sub type "00".
        assertEquals("1250", card.getCardBlance());
        assertEquals("01", card.getmCardType());
        assertEquals("00", card.getsCardType());

        Answer init = new Answer();
        // Initialising a 500 load reports the balance before loading (1250), transaction sequence
        // 0000, and an 8-hex-character random number and MAC1.
        ble.initTopUp("10", 500, Constant.POS_ID, init);
        CardInfo loading = (CardInfo) init.get();
        assertEquals("1250", loading.getCardBlance());
        assertEquals("0000", loading.getCardTranSeq());
        assertEquals(8, loading.getRandomNum().length());
        assertEquals(8, loading.getMac1().length());

        assertTrue(ble.sendBACmd("10", 1750).endsWith("9000"));
        // The amount sent is what the reader displays.
        assertEquals(1750, reader.shownAmount);
        Answer shown = new Answer();
        ble.sendBACmd("10", 1800, shown);
        assertTrue(((String) shown.get()).endsWith("9000"));

        ble.disConnectDevice();
        // Disconnection completes asynchronously, hence the wait.
        await("disconnected", () -> !ble.isConnect());
    }

    @Test
    public void longCommandsGoOutInPacketsAndAnswersAreReassembled() throws Exception {
        connectedReader("00:11:22:33:44:02", "YX207", "201800000002", new TransitCard("A1B2C3D5", NO, "0100", 0));
        BleBusiness ble = BaseApplication.bleBusiness;
        // A verify with the right PIN answers only the status word 9000.
        assertEquals("9000", ble.writeData("0020000003123456", "10"));
        // 17 bytes: packets 01 (15 bytes) and 02 (2 bytes); the 18-byte answer comes back in two
        String answer = ble.writeData("805000020B01000003E8" + Constant.POS_ID + "10", "10");
        // 36 hex characters are 18 bytes: 16 data bytes then 9000.
        assertEquals(36, answer.length());
        assertTrue(answer.startsWith("00000000") && answer.endsWith("9000"));
        // 130 bytes, a length over 127: packets 01 to 09; the card answers once all are in, here
        // "unknown command"
        StringBuilder unknown = new StringBuilder("80CA00007D");
        // "80CA00007D" is 5 bytes; padding with "00" to 260 hex characters makes 130.
        while (unknown.length() < 260) {
            unknown.append("00");
        }
        assertThrows("操作失败", () -> ble.writeData(unknown.toString(), "10"));
        // a 130-byte read: the answer's length, 132 bytes, is over 127 too; it must not wait for
        // the 5 s timeout
        long start = System.currentTimeMillis();
        // 264 hex characters are the 132-byte answer; finishing within 2.5 s shows it did not wait
        // for the timeout.
        assertEquals(264, ble.writeData("00B0850082", "10").length());
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void errorPathsOfTheCommands() throws Exception {
        // Clearing the singleton makes getInstance build a fresh BleBusiness whose reader service
        // is not bound, so both calls throw the binding error.
        ReflectionHelpers.setStaticField(BleBusiness.class, "mBleBusiness", null);
        BleBusiness unbound = BleBusiness.getInstance(app);
        assertThrows("蓝牙服务绑定出错", unbound::getBluetoothState);
        assertThrows("蓝牙服务绑定出错", () -> unbound.writeData("00", "10"));
        // Runs pending main-looper work before the next connect.
        idle();

        TransitCard card = new TransitCard("A1B2C3D6", NO, "0100", 0);
        CardReader reader = connectedReader("00:11:22:33:44:03", "YX209", "201800000003", card);
        BleBusiness ble = BaseApplication.bleBusiness;
        // An odd number of hex characters cannot form whole bytes and is refused before sending.
        assertThrows("指令长度有误", () -> ble.writeData("123", "10"));
        // These argument checks throw at once rather than reporting to the callback.
        assertThrows("金额有误", () -> ble.initTopUp("10", 0, Constant.POS_ID, new Answer()));
        assertThrows("posid有误", () -> ble.initTopUp("10", 100, "1234", new Answer()));
        assertThrows("金额有误", () -> ble.sendBACmd("10", -1));
        // a wrong PIN answers a status word other than 9000
        assertThrows("操作失败", () -> ble.writeData("0020000003999999", "10"));
        // a credit for load before the card was read, then with no load initialized
        assertThrows("圈存失败", () -> ble.topUp("10", "20261217120000", "00000000", new Answer()));
        // After a read but with no load initialised, the credit reaches the card and fails through
        // the callback instead.
        Answer read = new Answer();
        ble.getCardInfo("10", read);
        read.get();
        Answer credit = new Answer();
        ble.topUp("10", "20261217120000", "00000000", credit);
        assertEquals("failed 操作失败", credit.get());

        // While faulty is set, the reader answers with a device fault.
        reader.faulty = true;
        assertThrows("设备故障", () -> ble.findCard(0, "10"));
        reader.faulty = false;
        // With no card on the reader nothing answers; the callback form reports code 300 with the
        // timeout message.
        reader.card = null;
        Answer timeout = new Answer();
        ble.findCard(0, "10", timeout);
        assertEquals("failed 300 指令超时", timeout.get());

        // the card is lifted during the first read and put back for the rest: the read failed
        Executors.newSingleThreadScheduledExecutor().schedule(() -> reader.card = card, 1, TimeUnit.SECONDS);
        Answer lifted = new Answer();
        ble.getCardInfo("10", lifted);
        // The failure arrives through OptionCallBack, so it carries no code.
        assertEquals("failed 指令超时", lifted.get());
    }

    @Test
    public void failedConnectionsAreReported() throws Exception {
        // Bluetooth is switched on before readers are installed and connected.
        bluetoothOn();
        CardReader.install("00:11:22:33:44:04", "YX207", "201800000004").connectStatus = 133;
        assertEquals("蓝牙连接异常 错误码：133", connect("00:11:22:33:44:04"));
        // Disconnecting after a failed connection still returns true.
        assertTrue(BaseApplication.bleBusiness.disConnectDevice());
        // a reader whose notifications can't be switched on
        CardReader.install("00:11:22:33:44:05", "YX207", "201800000005").configDescriptor = false;
        assertEquals("蓝牙通知打开失败", connect("00:11:22:33:44:05"));
    }
}
