/*
 * Reads a QR code, finds the Bluetooth LE device it names, connects to it and then opens
 * RechargeActivity. onCreate registers a receiver for scanned-device broadcasts and starts a BLE
 * scan on the shared bleBusiness. A decoded value is cut to 12 characters, must be numeric, and is
 * looked up among devices already heard by broadcast MAC. If none matches yet, scanMac is kept,
 * and the receiver connects once the matching device is heard. isConnecting stops a second
 * connection from starting, and ConnectLister either launches RechargeActivity with a device type
 * code or clears state and resumes scanning and decoding.
 */
package com.welrator.yixing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrator.yixing.base.BaseApplication;
import com.welrator.yixing.callback.ConnectCallback;
import com.welrator.yixing.constant.BleError;
import com.welrator.yixing.constant.Constant;
import com.welrator.yixing.dialog.LoadingDialog;
import com.welrator.yixing.model.ExpandDevice;
import com.welrator.yixing.utils.CommUtils;
import com.welrator.yixing.utils.ToastUtils;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import zxing.CaptureActivity;

public class ScanActivity extends CaptureActivity {
    /**
     * Decoded value waiting for a matching broadcast; set on each accepted decode and reset to
     * null after a failed connection.
     */
    private String scanMac;
    /**
     * Every broadcast that does not start a connection is appended, so one device can appear
     * several times; getDevice returns the first hit.
     */
    private List<ExpandDevice> deviceList = new ArrayList<>();
    private LoadingDialog alertDialog;
    private ConnectLister connectLister = new ConnectLister();
    /**
     * Set just before connectDevice and reset in both callbacks; while true, the receiver only
     * adds devices to the list.
     */
    private boolean isConnecting;
    private String resultMac;
    private String resultDeviceType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.BLE_SCANBLE_DEVICE);
        // Registered before the scan starts, so devices reported by the first scan results reach
        // the receiver.
        this.registerReceiver(connectReceiver, intentFilter);
        scan();
    }

    private void scan() {
        try {
            int code = BaseApplication.bleBusiness.getBluetoothState();
            // A positive state code only shows its message; the scan is still attempted, and only
            // an exception here skips it.
            if (code > 0) {
                ToastUtils.showToast(ScanActivity.this, BleError.getErrorMsgByCode(code));
            }
        } catch (Exception e) {
            ToastUtils.showToast(ScanActivity.this, e.getMessage());
            return;
        }
        try {
            BaseApplication.bleBusiness.startScanBle();
        } catch (Exception e) {
            ToastUtils.showToast(ScanActivity.this, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        hideDialog();
        try {
            BaseApplication.bleBusiness.stopScanBle();
        } catch (Exception e) {
            ToastUtils.showToast(ScanActivity.this, e.getMessage());
        }
        if (connectReceiver != null) {
            unregisterReceiver(connectReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        super.handleDecode(rawResult, barcode, scaleFactor);
        String result = rawResult.getText();
        hideDialog();
        if (TextUtils.isEmpty(result)) {
            ToastUtils.showToast(ScanActivity.this, "获取设备mac失败");
            restartPreviewAfterDelay(1000);
            return;
        }
        // A longer payload keeps its first 12 characters, e.g. "1234567890123456" becomes
        // "123456789012".
        if (result.length() > 12) {
            result = result.substring(0, 12);
        }
        // 如果扫描二维码结果是数字，通过此方法进行连接。
        if (!CommUtils.isNumeric(result)) {
            ToastUtils.showToast(ScanActivity.this, "请扫描屏幕内二维码！");
            restartPreviewAfterDelay(1000);
            return;
        }
        // If no matching device was heard yet, this dialog stays up until the receiver replaces it
        // with the connecting dialog.
        showDialog("正在搜索");
        scanMac = result;
        ExpandDevice device = getDevice(result);
        if (device != null) {
            resultMac = device.getMacAddress();
            resultDeviceType = device.getDeviceName();
        }
        if (!TextUtils.isEmpty(resultMac)) {
            hideDialog();
            showDialog("正在连接");
            isConnecting = true;
            try {
                // The scan is stopped before connecting; a failure to stop is only logged and the
                // connection still proceeds.
                BaseApplication.bleBusiness.stopScanBle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connectDevice(resultMac);
        }
    }

    private void connectDevice(String mac) {
        try {
            BaseApplication.bleBusiness.connectDevice(mac, connectLister);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown while starting the connection goes down the same path as a
            // failed connection, so the screen resets and scanning resumes.
            connectLister.connectFailed(e.getMessage());
        }
    }

    private class ConnectLister implements ConnectCallback {
        @Override
        public void connectSuccess() {
            hideDialog();
            isConnecting = false;
            Intent intent = new Intent(ScanActivity.this, RechargeActivity.class);
            // Checked in this order, so a name with "207" gets "10" even if it also holds "210"; a
            // name with none of the three adds no deviceType extra.
            if(resultDeviceType.contains("207")){
                intent.putExtra("deviceType","10");
            }else if(resultDeviceType.contains("210")){
                intent.putExtra("deviceType","11");
            }else if(resultDeviceType.contains("209")){
                intent.putExtra("deviceType","12");
            }
            // The decoded value is passed on, not the MAC used for the connection.
            intent.putExtra("mac", scanMac);
            startActivity(intent);
            finish();
        }

        @Override
        public void connectFailed(final String message) {
            hideDialog();
            isConnecting = false;
            // Posted through runOnUiThread so the toast works whichever thread calls back. The
            // search starts over: scanning and decoding resume so the user can try again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ScanActivity.this, message, Toast.LENGTH_SHORT).show();
                    scanMac = null;
                    resultMac = null;
                    scan();
                    restartPreviewAfterDelay(1000);
                }
            });
        }
    }

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(Constant.BLE_SCANBLE_DEVICE)) {
                ExpandDevice bleDevice = (ExpandDevice) intent.getSerializableExtra(Constant.SCAN_BLE_DEVICE_KEY);
                // Devices without a name are neither connected nor stored.
                if (TextUtils.isEmpty(bleDevice.getDeviceName())) {
                    return;
                }
                // Connects only when a decode is pending, its value equals the broadcast MAC
                // ignoring case, and no connection is running; the connection itself uses
                // getMacAddress, not the broadcast MAC.
                if (!TextUtils.isEmpty(scanMac) && scanMac.equalsIgnoreCase(bleDevice.getBroadcastMac()) && !isConnecting) {
                    try {
                        BaseApplication.bleBusiness.stopScanBle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This path skips handleDecode's lookup, so the device type is taken from the
                    // broadcast here for connectSuccess to use.
                    resultDeviceType = bleDevice.getDeviceName();
                    hideDialog();
                    isConnecting = true;
                    showDialog("正在连接");
                    connectDevice(bleDevice.getMacAddress());
                } else {
                    deviceList.add(bleDevice);
                }
            }
        }
    };
    /**
     * Linear search; the broadcast MAC is compared ignoring case, so "AB12" matches "ab12".
     */
    private ExpandDevice getDevice(String result) {
        for (ExpandDevice device : deviceList) {
            // A device without a broadcast MAC is skipped.
            if (device.getBroadcastMac() == null) {
                continue;
            }
            if (device.getBroadcastMac().equalsIgnoreCase(result)) {
                return device;
            }
        }
        return null;
    }

    public void showDialog(String msg) {
        // Each call creates a new dialog and hideDialog only reaches the latest one, which is why
        // callers hide before they show.
        alertDialog = new LoadingDialog(this, msg);
        alertDialog.show();
    }

    public void hideDialog() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }
}
