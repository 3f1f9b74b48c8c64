/*
 * Tests the main screen's scan button, which checks permissions and Bluetooth before it opens the
 * scan screen. It then tests the scan screen itself: QR frames are pushed into its camera's
 * preview callback and CardReader instances advertise. The checks cover which reader gets
 * connected and what RechargeActivity is started with. A code is matched whether the reader was
 * seen before or after the scan, and after a bad code or a failed connection a new scan works once
 * a second has passed.
 */
package com.welrator.yixing;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.activity.RechargeActivity;
import com.welrator.yixing.activity.ScanActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import reader.CardReader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Starting a scan, and scanning a reader's QR code to connect to it. */
public class ScanTest extends AppCase {

    /**
     * The two permissions the scan button asks for, in the order it asks for them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Answers the request with a result for each permission; none at all is an interrupted request. */
    private void answerPermissions(MainActivity main, int... results) {
        // Checks the request first, then answers the permission activity. The names are cut to as
        // many as there are results, so an empty results array sends two empty arrays.
        ShadowActivity shadow = shadowOf(main);
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, Arrays.copyOf(PERMISSIONS, results.length))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    @Test
    public void scanButtonAsksForPermissionsAndNeedsBluetooth() {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        click(main, R.id.scan_barcode_btn);
        // Camera denied gives the permission toast. Both granted but Bluetooth off gives the
        // Bluetooth toast. An empty answer counts as refused.
        answerPermissions(main, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("请打开相关权限", toast());

        click(main, R.id.scan_barcode_btn);
        answerPermissions(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("请打开蓝牙", toast());
        click(main, R.id.scan_barcode_btn);
        answerPermissions(main);
        assertEquals("请打开相关权限", toast());

        // Once a rationale is due, the button first shows a dialog, and only its positive button
        // sends the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(main, R.id.scan_barcode_btn);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请打开相关权限", shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answerPermissions(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        // With both permissions held and Bluetooth on, the button opens ScanActivity with no
        // request at all.
        shadowOf(app).grantPermissions(PERMISSIONS);
        bluetoothOn();
        click(main, R.id.scan_barcode_btn);
        started(main, ScanActivity.class);
    }

    /** A camera frame (NV21, 640x480) showing that text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        // The 300x300 code is centred in the frame: (640 - 300) / 2 = 170 and (480 - 300) / 2 =
        // 90.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane and a half-size chroma plane, hence 640 * 480 * 3 / 2
        // bytes. The 0x80 fill leaves the chroma neutral, and the loop below overwrites every luma
        // byte: 0 for dark modules and 255 elsewhere.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int cx = x - 170, cy = y - 90;
                boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    private static void show(ScanActivity scan, String text) throws Exception {
        // Reads the activity's private camera field, hands the frame to the preview callback set
        // on it, then runs what that posts.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(frame(text));
        idle();
    }

    private ScanActivity scanScreen() {
        bluetoothOn();
        return open(ScanActivity.class, new Intent(app, ScanActivity.class)).get();
    }

    private static Intent rechargeOpened(ScanActivity scan) {
        // Waits until any activity has been started, then requires it to be RechargeActivity.
        await("recharge screen", () -> shadowOf(scan).peekNextStartedActivity() != null);
        return started(scan, RechargeActivity.class);
    }

    @Test
    public void aScannedReaderAlreadySeenIsConnectedAndItsCardScreenOpens() throws Exception {
        CardReader reader = CardReader.install("00:11:22:33:77:01", "YX207-A", "201800030001");
        ScanActivity scan = scanScreen();
        reader.advertise();
        idle();
        // The code begins with the reader's 12-character id. The characters after it do not stop
        // the match, and the mac extra carries only the id.
        show(scan, "2018000300011234");
        Intent recharge = rechargeOpened(scan);
        assertEquals("10", recharge.getStringExtra("deviceType"));
        assertEquals("201800030001", recharge.getStringExtra("mac"));
        assertEquals(true, reader.isConnected());
    }

    @Test
    public void aCodeIsMatchedToAReaderSeenLaterAndBadCodesRestartDecoding() throws Exception {
        CardReader stranger = CardReader.install("00:11:22:33:77:02", "OTHER", "201800030002");
        CardReader reader = CardReader.install("00:11:22:33:77:03", "YX210-B", "201800030003");
        ScanActivity scan = scanScreen();
        // A code in another form gets a toast.
        show(scan, "READER-CODE");
        assertEquals("请扫描屏幕内二维码！", toast());
        // Right after that toast, the next frame is not taken even though it holds a reader id.
        // One second later the same code sets scanMac.
        show(scan, "201800030002");
        assertNull(ReflectionHelpers.getField(scan, "scanMac"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        show(scan, "201800030002");
        assertEquals("201800030002", ReflectionHelpers.getField(scan, "scanMac"));
        // A reader with the matching id but the name OTHER is neither connected nor opened.
        stranger.advertise();
        idle();
        assertFalse(stranger.isConnected());
        assertNull(shadowOf(scan).peekNextStartedActivity());

        scan.finish();
        // On a fresh scan screen the code comes first and the reader advertises afterwards, and it
        // is still matched. This YX210 name gives device type 11, where the YX207 name gave 10.
        ScanActivity again = scanScreen();
        show(again, "201800030003");
        reader.advertise();
        Intent recharge = rechargeOpened(again);
        assertEquals("11", recharge.getStringExtra("deviceType"));
    }

    @Test
    public void afterAFailedConnectionTheUserScansAgain() throws Exception {
        CardReader reader = CardReader.install("00:11:22:33:77:04", "YX207-C", "201800030004");
        // Status 133 makes the connection fail with a toast carrying that code. A second later,
        // with the status set to success, a new scan connects.
        reader.connectStatus = 133;
        ScanActivity scan = scanScreen();
        show(scan, "201800030004");
        reader.advertise();
        await("connection failed", () -> "蓝牙连接异常 错误码：133".equals(toast()));

        reader.connectStatus = BluetoothGatt.GATT_SUCCESS;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(scan, "201800030004");
        reader.advertise();
        rechargeOpened(scan);
    }
}
