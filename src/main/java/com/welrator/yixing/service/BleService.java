/*
 * Runs a bound Android service that connects to one BLE device, turns on notifications for a fixed
 * characteristic, writes command packets and turns the notified replies into results. A caller
 * binds through LocalBinder, calls connectDeveice and, after connectSuccess, calls one of the
 * writeData methods. The connect worker and the writing thread block on mLock and mBackLock, while
 * the GATT callback object advances connectState and mErrorState and wakes them. Replies are
 * assembled in the shared reciveDate buffer, which can also hold short negative-number strings
 * that the writers turn into exceptions. Scan matches and reply outcomes are also published as
 * broadcasts.
 */
package com.welrator.yixing.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.welrator.yixing.callback.ConnectCallback;
import com.welrator.yixing.callback.FindCardCallback;
import com.welrator.yixing.callback.WriteDataCallback;
import com.welrator.yixing.constant.BleError;
import com.welrator.yixing.constant.Constant;
import com.welrator.yixing.model.ExpandDevice;
import com.welrator.yixing.utils.ByteUtil;

import java.lang.reflect.Method;
import java.util.UUID;

public class BleService extends Service {
    /**
     * Set from the client configuration descriptor write result. connectDeveice reads it after
     * setCharacteristicNotification returns to decide whether the handshake succeeded.
     */
    private boolean mNotificationsEnabled;
    private UUID SERVICE_UUID = UUID.fromString("00000a60-0000-1000-8000-00805f9b34fb");
    private UUID WRITE_CHARACTER = UUID.fromString("00000a66-0000-1000-8000-00805f9b34fb");
    private UUID NOTIFY_CHARACTER = UUID.fromString("00000a67-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");


    private String TAG = "BleService";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattService mBluetoothService;
    /**
     * Holds the last GATT status seen by a callback, or a BleError code set locally, and is -1
     * until the first callback. Wait loops stop once it leaves GATT_SUCCESS, and connectDeveice
     * treats any positive value as a connection failure.
     */
    private int mErrorState = -1;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Moves through STATE_CONNECTED and STATE_SERVICE_DISCOVERY to STATE_CONNECTED_AND_READY, and
     * back to STATE_DISCONNECT on a disconnect or error callback. Writes are refused unless it is
     * STATE_CONNECTED_AND_READY.
     */
    private int connectState = BleError.STATE_DISCONNECT.getErrorCode();
    /**
     * Monitor for the connect handshake: the connect worker and setCharacteristicNotification wait
     * on it, and the connection, discovery and descriptor callbacks notify it.
     */
    private final Object mLock = new Object();

    private BluetoothDevice device = null;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notityCharacteristic;
    private WriteDataCallback writeDataCallback;
    /**
     * Monitor for command replies: writeData and writeDataIncludeReturn wait on it for up to 5000
     * ms, and onCharacteristicChanged notifies it once a reply is complete or has failed.
     */
    private final Object mBackLock = new Object();
    /**
     * Reply buffer as hex text. Empty after a wait means nothing arrived. "-1", "-3" or "-4" mean
     * device fault, communication error and operation failure, and any other content is the reply
     * itself.
     */
    private StringBuilder reciveDate = new StringBuilder();
    /**
     * Serial (byte 3) of the last accepted 0xB8 reply packet; a later packet must carry a larger
     * serial unless it restarts at 1.
     */
    private int reciveSeri = 0;
    /**
     * Total reply byte count, read from byte 4 of the 0xB8 packet with serial 1. The reply is
     * complete when the buffer holds that many bytes at two hex characters each.
     */
    private int reciveLenght = 0;
    /**
     * Payload length declared in byte 4 of the outgoing packet with serial 1, used to tell which
     * written packet is the last one.
     */
    private int sendLenght = 0;

    private FindCardCallback findCardCallback;


    /**
     * True only after the notification handshake has finished; connected but not yet ready counts
     * as not connected.
     */
    public boolean isConnect(){
        Log.e("000000","isConnect =====" + connectState);
        return (connectState == BleError.STATE_CONNECTED_AND_READY.getErrorCode());}




    /**
     * Sent on each disconnect reported with a success status; unlike sendReciveDataBroadcast, the
     * intent is not limited to this app's package.
     */
    private void sendConnectChangeBroadcast(){
        Intent intent = new Intent(Constant.BLE_CONNECTSTATE_CHANGE);
        sendBroadcast(intent);
    }

    /**
     * Publishes one reply outcome under the given action, scoped to this app's package, with a
     * Constant result code, a message and the hex data, which is null on failures.
     */
    private void sendReciveDataBroadcast(String action, int code, String msg, String data){
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(Constant.BLE_RECIVE_CODE_KEY, code);
        intent.putExtra(Constant.BLE_RECIVE_MSG_KEY, msg);
        intent.putExtra(Constant.BLE_RECIVE_DATA_KEY, data);
        sendBroadcast(intent);
    }




    /**
     * Each bind returns a new LocalBinder, which only hands back this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Disconnecting runs on its own thread because disconnect returns true only after
        // onConnectionStateChange has set STATE_DISCONNECT; the loop calls it again every 500 ms
        // until then.
        new Thread(){
            @Override
            public void run() {
                super.run();
                while (!disconnect()){
                    try {
                        Log.e(TAG,"继续断开设备");
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        return super.onUnbind(intent);
    }

    /**
     * 蓝牙连接 开启通知通道
     * @param macAddress 设备MAC地址
     */
    public synchronized void connectDeveice(final String macAddress, final ConnectCallback connectCallback){
        // 放子线程
        new Thread() {
            // The work runs off the caller's thread because it blocks on mLock until the GATT
            // callbacks answer. Steps: check Bluetooth, resolve the MAC, close any previous
            // client, connect, wait for connection and discovery, find the service and both
            // characteristics, then enable notifications. Each failure calls connectFailed once
            // and returns.
            @Override
            public void run() {
                super.run();

                // Any non-zero code (no adapter, Bluetooth off, no BLE) is reported with the same
                // message.
                if(checkBlueToothEnable() != 0){
                    connectCallback.connectFailed("蓝牙未开启");
                    return;
                }
                if(TextUtils.isEmpty(macAddress)){
                    connectCallback.connectFailed("MAC地址为空");
                    return;
                }
                // getRemoteDevice throws for a malformed address; that case falls through to the
                // null check below.
                try {
                    device = bluetoothAdapter.getRemoteDevice(macAddress);
                }catch (Exception e){
                    e.printStackTrace();
                    device = null;
                }

                if (device == null) {
                    connectCallback.connectFailed("设备匹配失败");
                    return;
                }
                Log.e(TAG, "进入链接  ");
                // The previous client is closed before the field is overwritten by the new
                // connectGatt result.
                if (gatt != null) {
                    gatt.close();
                }
                //建立连接
                gatt = device.connectGatt( BleService.this, false, mGattCallback);
                // 等待连接 服务发现
                try {
                    // The loop waits first and re-checks on each notify. After the connected
                    // callback the state is STATE_CONNECTED, so it waits again for discovery. It
                    // ends when onServicesDiscovered sets STATE_SERVICE_DISCOVERY, when a
                    // disconnect resets the state, or when a callback leaves a non-zero
                    // mErrorState.
                    synchronized (mLock) {
                        do {
                            mLock.wait();
                        } while ((connectState == BleError.STATE_CONNECTING.getErrorCode() ||
                                connectState == BleError.STATE_CONNECTED.getErrorCode()) &&
                                mErrorState == BluetoothGatt.GATT_SUCCESS);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Sleeping interrupted", e);
                }
                // 连接过程结束
                Log.e(TAG, "连接步骤已经完成");

                if(gatt == null){
                    connectCallback.connectFailed("蓝牙协议异常");
                    return;
                }

                // 出现异常 断开连接
                if (mErrorState > 0) {
                    connectCallback.connectFailed("蓝牙连接异常 错误码：" + mErrorState);
                    // terminateConnection disconnects unless the state already reads disconnected,
                    // and resets mErrorState to GATT_SUCCESS for the next attempt.
                    terminateConnection(mErrorState);
                    return;
                }
                // 没出异常
                Log.e(TAG, "开始获取设备服务");
                mBluetoothService = gatt.getService(SERVICE_UUID); // 获取与通道关联的服务
                if (mBluetoothService == null) {
                    terminateConnection(BleError.SERVICE_NOT_FOUND.getErrorCode());
                    connectCallback.connectFailed("蓝牙服务为空");
                    return;
                }
                Log.e(TAG, "获取了设备服务");
                // Both characteristics are required: writes go to the first, and replies arrive on
                // the second.
                writeCharacteristic = mBluetoothService
                        .getCharacteristic(WRITE_CHARACTER);
                notityCharacteristic = mBluetoothService
                        .getCharacteristic(NOTIFY_CHARACTER);
                if (writeCharacteristic == null || notityCharacteristic == null) {
                    terminateConnection(BleError.CHARACTERISTICS_NOT_FOUND.getErrorCode());
                    connectCallback.connectFailed("蓝牙通知打开失败");
                    return;
                }

                // 开启通知通道
                setCharacteristicNotification(gatt, notityCharacteristic, true);
                // setCharacteristicNotification has already blocked until onDescriptorWrite
                // answered. If the descriptor could not be written it returned at once, and the
                // flag is still false.
                if (!mNotificationsEnabled) {
                    terminateConnection(mErrorState);
                    connectCallback.connectFailed("蓝牙通知打开失败");
                    return;
                }
                // onDescriptorWrite also sets this; setting it here makes sure the state is ready
                // before connectSuccess runs.
                connectState = BleError.STATE_CONNECTED_AND_READY.getErrorCode();
                connectCallback.connectSuccess();
            }
        }.start();


    }


    /**
     * 获取一些状态信息
     * connectionState Can be one of {@link BluetoothProfile#STATE_DISCONNECTED} or
     * {@link BluetoothProfile#STATE_CONNECTED}
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Runs on a Bluetooth binder thread. It records the status first, then updates
        // connectState, and in every branch ends by waking the waiters on mLock.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mErrorState = status;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server");

                    // A ready connection keeps its state, so a repeated connected report does not
                    // drop it back to STATE_CONNECTED.
                    if(connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()){
                        connectState = BleError.STATE_CONNECTED.getErrorCode();
                        Log.e(TAG, "conConnectionStateChange onnectState ====" + connectState);
                    }

                    // Discovery is started here, not by the connect worker. If it cannot start,
                    // the stored BleError code replaces GATT_SUCCESS, which ends the worker's wait
                    // loop.
                    if (!gatt.discoverServices()) {
                        Log.e(TAG, "Attempting to start service discovery...failed");
                        mErrorState = BleError.SERVICE_DISCOVERY_NOT_STARTED.getErrorCode();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // 发个状态改变广播
                    sendConnectChangeBroadcast();
                    Log.i(TAG, "Disconnected from GATT server");
                    // On a clean disconnect the cache refresh and bond removal run before close.
                    // The notification flag is cleared, so the next connect must turn
                    // notifications on again.
                    connectState = BleError.STATE_DISCONNECT.getErrorCode();
                    Log.e(TAG, "newState onnectState ====" + connectState);
                    refreshDeviceCache(gatt);
                    if (gatt != null) {
                        mNotificationsEnabled = false;
                        gatt.close();
                    }

                }
            } else {
                // Any non-success status counts as a disconnect, whatever newState says, and the
                // client is closed.
                Log.e(TAG, "Connection state change error: " + status + " newState: " + newState);
                connectState = BleError.STATE_DISCONNECT.getErrorCode();
                Log.e(TAG, "Connection state change error: " + status + " connectState: " + connectState);
                mNotificationsEnabled = false;
                gatt.close();
            }

            // Wake up the thread waiting for the connection state.
            synchronized (mLock) {
                mLock.notifyAll();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Only moves the state to STATE_SERVICE_DISCOVERY, which ends the connect wait; the
            // service lookup itself happens in the connect worker. A failed status is stored in
            // mErrorState so the worker reports it.
            Log.e(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Services discovered");
                if(connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()){
                    connectState = BleError.STATE_SERVICE_DISCOVERY.getErrorCode();
                    Log.e(TAG, "Services discovered" + connectState);

                }

            } else {
                Log.e(TAG, "Service discovery error: " + status);

            }

            mErrorState = status;
            // Wake up main thread blocked trying to discover services.

            synchronized (mLock) {
                mLock.notifyAll();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notified packet layout as read here: byte 2 is the reply type, byte 3 a packet
            // serial and byte 4 a length. The hex offsets below skip header bytes at two
            // characters per byte.
            byte[] data = characteristic.getValue();

            byte type = data[2];

            Log.e(TAG, "收到数据...." + ByteUtil.byte2HexStr(data) + "-----type is : " + type);

            switch (type) {
                case (byte) 0xB6:
                    // 寻卡
                    byte cardNumLenght = data[4];

                    // In a find-card reply, a length byte of 0x02 is a device fault, stored as
                    // "-1". A length of 7 or more carries the card number in characters 10 to 18
                    // of the hex, which are bytes 5 to 8; it is appended to the buffer and
                    // broadcast.
                    Log.e(TAG, "寻卡数据长度：" + cardNumLenght);

                    if (cardNumLenght == 0x02) {
                        synchronized (mBackLock) {
                            reciveDate = new StringBuilder("-1");
                            mBackLock.notifyAll();


                        }
                        sendReciveDataBroadcast(Constant.BLE_SCANBLE_FINDCARD, Constant.BLE_RECIVE_CODE_DEVICEERROR, "设备故障", null);

                    }

                    if (cardNumLenght >= 0x07) {
                        synchronized (mBackLock) {
                            reciveDate.append(ByteUtil.byte2HexStr(data).substring(10, 18));
                            mBackLock.notifyAll();
                        }
                        sendReciveDataBroadcast(Constant.BLE_SCANBLE_FINDCARD, Constant.BLE_RECIVE_CODE_SUCCESS, "", ByteUtil.byte2HexStr(data).substring(10, 18));
                    }
                    break;
                case (byte) 0xB8:
                    // A serial not above the last accepted one is out of order and is stored as
                    // "-3", unless it is 1, which starts a new reply.
                    if (data[3] <= reciveSeri && data[3] != 0x01) {

                        synchronized (mBackLock) {
                            reciveDate = new StringBuilder("-3");
                            mBackLock.notifyAll();
                        }
                        sendReciveDataBroadcast(Constant.BLE_SCANBLE_SENDAPDU, Constant.BLE_RECIVE_CODE_COMMERRER, "通讯异常", null);

                        return;
                    } else {
                        reciveSeri = data[3];
                        // 第一条
                        if (reciveSeri == 0x01) {
                            // Masking reads the length as 0 to 255. Example: a first packet with
                            // length byte 20 clears the buffer and adds everything after its five
                            // header bytes. A later packet adds everything after its four header
                            // bytes. If they carry 15 and 5 bytes, the buffer reaches 40
                            // characters, 40 / 2 equals 20, and the reply is checked.
                            reciveLenght = data[4] & 0xFF;
                            reciveDate.setLength(0); // 清除上次
                            // A declared length of zero is an operation failure, stored as "-4".
                            if (reciveLenght == 0) {
                                synchronized (mBackLock) {
                                    reciveDate = new StringBuilder("-4");
                                    mBackLock.notifyAll();
                                }
                                sendReciveDataBroadcast(Constant.BLE_SCANBLE_SENDAPDU, Constant.BLE_RECIVE_CODE_OPERERROR, "操作失败", null);
                                return;
                            }
                            reciveDate.append(ByteUtil.byte2HexStr(data).substring(10));
                        } else {
                            reciveDate.append(ByteUtil.byte2HexStr(data).substring(8));
                        }

                        // Until the count matches, the waiting writer is not woken. A complete
                        // reply ending in "9000" stays in the buffer as the result; any other
                        // ending becomes "-4".
                        if (reciveDate.length() / 2 == reciveLenght) {
                            // 判断是否以9000结束

                            if (reciveDate.toString().endsWith("9000")) {
                                synchronized (mBackLock) {
                                    mBackLock.notifyAll();
                                }
                                sendReciveDataBroadcast(Constant.BLE_SCANBLE_SENDAPDU, Constant.BLE_RECIVE_CODE_SUCCESS, "", reciveDate.toString());

                            }else {
                                synchronized (mBackLock) {
                                    reciveDate = new StringBuilder("-4");
                                    mBackLock.notifyAll();
                                }
                                sendReciveDataBroadcast(Constant.BLE_SCANBLE_SENDAPDU, Constant.BLE_RECIVE_CODE_OPERERROR, "操作失败非9000结尾", null);
                            }
                        }
                    }
                    break;

                case (byte) 0xBA:
                    // For type 0xBA the whole packet, header included, is appended when its hex
                    // ends in "9000"; otherwise the buffer becomes "-4".
                    String temp = ByteUtil.byte2HexStr(data);
                    if (temp != null && temp.endsWith("9000")) {
                        synchronized (mBackLock) {
                            reciveDate.append(temp);
                            mBackLock.notifyAll();
                        }
                    } else {
                        synchronized (mBackLock) {
                            reciveDate = new StringBuilder("-4");
                            mBackLock.notifyAll();
                        }
                    }
                    break;

                default:
                    // Other reply types bypass the waiting writer and go straight to the current
                    // writeDataCallback, if one has been set.
                    if (writeDataCallback != null) {
                        writeDataCallback.receiveSuccess(ByteUtil.byte2HexStr(data));
                    }
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // Only a successful write of the client configuration descriptor changes the flag. A
            // first value byte of 0x01 is the enable value, and when it is set the connection
            // becomes ready. In every case the status is stored and the mLock waiters are woken.
            if ((status == BluetoothGatt.GATT_SUCCESS)
                    && CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                mNotificationsEnabled = descriptor.getValue()[0] == 0x01;
                if (mNotificationsEnabled){
                    connectState = BleError.STATE_CONNECTED_AND_READY.getErrorCode();
                    Log.e(TAG, "通知通道打开 connectState " + connectState);
                }

            }
            mErrorState = status;
            // Wake up main thread which is waiting for enabling notifications.
            synchronized (mLock) {
                mLock.notifyAll();
            }

        }

    };


    /**
     * Calls BluetoothGatt.refresh and BluetoothDevice.removeBond by reflection, since neither is
     * public API. Any failure, such as the method not being found, is logged and ignored. Runs on
     * each clean disconnect and on destroy.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) { // 清理设备缓存并解除配对
        if (gatt == null) {
            return;
        }
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                boolean refreshed = (Boolean) method.invoke(gatt);
                Log.e(TAG, "Refreshing result: " + refreshed);
            }

            method = gatt.getDevice().getClass()
                    .getMethod("removeBond");
            method.invoke(gatt.getDevice());

        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device", e);
        }
    }

    private void terminateConnection(int error) {
        // 将要断开连接
        Log.e(TAG, "将要中断连接 error = " + error);
        // Skipped when the state is already disconnected. Turning notifications off first blocks
        // in setCharacteristicNotification until the descriptor write is answered. The disconnect
        // then leads to onConnectionStateChange, which closes the client. mErrorState is reset
        // afterwards so later waits start clean.
        if (connectState != BleError.STATE_DISCONNECT.getErrorCode()) {
            Log.w(TAG, "正在停止连接" + error + "---state = " + connectState);
            try {
                BluetoothGattService mService = gatt.getService(SERVICE_UUID);
                if(mService != null){
                    BluetoothGattCharacteristic cr = mService.getCharacteristic(NOTIFY_CHARACTER);
                    setCharacteristicNotification(gatt, cr, false);
                }
                gatt.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        mErrorState = BluetoothGatt.GATT_SUCCESS;
    }


    /**
     * 断开连接
     * @return true 断开成功 false 继续断开
     */
    public boolean disconnect() {
        // Resets mErrorState, asks the current client to disconnect, and reports whether the state
        // is already STATE_DISCONNECT. The state only changes later in onConnectionStateChange, so
        // the first call on a live connection returns false.
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        boolean result = false;
        if (gatt != null) {
            gatt.disconnect();
        }
        if (connectState == BleError.STATE_DISCONNECT.getErrorCode()) {
            result = true;
        }

        return result;
    }

    /**
     *  写入数据后有返回
     */

    public boolean writeData(byte[] writeData, WriteDataCallback writeDataCallback) throws Exception {
        // The callback is stored in the shared field, so it also receives later replies of
        // unrecognised types through onCharacteristicChanged.
        this.writeDataCallback = writeDataCallback;
        return  writeData(writeData);
    }

    public boolean writeData(byte[] writeData, FindCardCallback findCardCallback) throws Exception {
            // Adapts the find-card callback to WriteDataCallback so the common write path reports
            // to it.
            this.findCardCallback = findCardCallback;
        // The result is handed to the find-card callback.
        this.writeDataCallback = new WriteDataCallback() {
            @Override
            public void receiveSuccess(String msg) {
                findCardCallback.findCardSuccess(msg);
            }

            @Override
            public void receiveFailed(int code, String msg) {
                findCardCallback.findCardFailed(code, msg);
            }
        };
        return  writeData(writeData);
    }

    /**
     * 写入数据 结果通过回调返回
     */
    public boolean writeData(byte[] writeData) throws Exception {
        // The packet must have at least four bytes, and five when byte 3 is 1. Byte 2 is the
        // command type, byte 3 the packet serial, and on serial 1 byte 4 is the total payload
        // length, kept in sendLenght for the later packets.
        if (writeData[3] == 0x01) {
            sendLenght = writeData[4] & 0xFF;
        }

        // The buffer is emptied before sending, so an empty buffer after the wait can only mean no
        // reply came.
        this.reciveDate.delete(0, this.reciveDate.length());

        if (connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()) {
            Log.e(TAG, "写入数据时，蓝牙状态有误 state = " + connectState + "BleError.STATE_CONNECTED_AND_READY\n.getErrorCode()" + BleError.STATE_CONNECTED_AND_READY.getErrorCode());
            throw new Exception("蓝牙状态有误 state =" + connectState);
        }
        if (writeCharacteristic == null || gatt == null) {
            throw new Exception("蓝牙连接出错");
        } else {
            // 写入数据了
            writeCharacteristic.setValue(writeData);
            Log.e(TAG, "写入数据....................." + ByteUtil.byte2HexStr(writeData));
            // writeCharacteristic only starts the write; false means it could not be started, and
            // that is thrown as a connection error.
            if (gatt.writeCharacteristic(writeCharacteristic)) {
                // 写入数据成功下面要看指令
                Log.e(TAG, "写入数据成功");
                // 0xB6、0xBA指令直接等待返回 APDU分包发送时需判断是否已发送到最后一包
                if (writeData[2] == (byte) 0xB6 || writeData[2] == (byte) 0xBA || (writeData[3] == 1 && sendLenght == writeData.length - 5) || (writeData[3] != 1 && sendLenght == (writeData[3] - 2) * 0x10 + 0x0F + writeData.length - 4)) {
                    // Commands of type 0xB6 or 0xBA wait at once. Multi-packet commands wait only
                    // after the last packet. Serial 1 is last when its length minus 5 equals
                    // sendLenght; serial n is last when (n-2)*16 + 15 + (length-4) equals it.
                    // Example with sendLenght 40: packet 3 of 13 bytes gives 16 + 15 + 9 = 40 and
                    // waits, while packet 2 of 20 bytes gives 31 and returns true without waiting.
                    synchronized (mBackLock) {
                        try {
                            mBackLock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sentinel strings written by onCharacteristicChanged become exceptions with
                    // matching messages. The wait also returns after 5000 ms without any notify.
                    switch (reciveDate.toString()) {
                        case "-1":
                            throw new Exception("设备故障");

                        case "-2":
                            throw new Exception("卡片不存在");

                        case "-3":
                            throw new Exception("通讯异常");

                        case "-4":
                            throw new Exception("操作失败");
                    }

                    // An empty buffer means nothing arrived within 5000 ms and is reported as a
                    // timeout code, not thrown. Otherwise the hex reply goes to the callback on
                    // this thread.
                    if (TextUtils.isEmpty(reciveDate)) {
                        writeDataCallback.receiveFailed(Constant.BLE_RECIVE_CODE_DELAY, "指令超时");
                    } else {
                        writeDataCallback.receiveSuccess(reciveDate.toString());
                    }

                }
            } else {
                throw new Exception("蓝牙连接出错");
            }
        }

        return true;
    }


    /**
     * 写入数据 写入数据后有返回
     */
    public String writeDataIncludeReturn(byte[] writeData) throws Exception {

        // Same send and wait rules as writeData(byte[]), but the reply is returned instead of
        // passed to a callback, and a timeout is thrown.
        if (writeData[3] == 0x01) {
            sendLenght = writeData[4] & 0xFF;
        }
        this.reciveDate.delete(0, this.reciveDate.length());

        if (connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()) {
            Log.e(TAG, "写入数据时，蓝牙状态有误 state = " + connectState + "BleError.STATE_CONNECTED_AND_READY\n.getErrorCode()" + BleError.STATE_CONNECTED_AND_READY.getErrorCode());
            throw new Exception("蓝牙状态有误 state =" + connectState);
        }
        if (writeCharacteristic == null || gatt == null) {

            throw new Exception("蓝牙连接出错");
        } else {
            // 写入数据了
            writeCharacteristic.setValue(writeData);
            if (gatt.writeCharacteristic(writeCharacteristic)) {
                Log.e(TAG, "写入数据成功................" + ByteUtil.byte2HexStr(writeData));
                // 写入数据成功下面要看指令
                // 0xB6、0xBA指令直接等待返回 APDU分包发送时需判断是否已发送到最后一包
                if (writeData[2] == (byte) 0xB6 || writeData[2] == (byte) 0xBA || (writeData[3] == 1 && sendLenght == writeData.length - 5) || (writeData[3] != 1 && sendLenght == (writeData[3] - 2) * 0x10 + 0x0F + writeData.length - 4)) {
                    synchronized (mBackLock) {
                        try {
                            mBackLock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    switch (reciveDate.toString()) {
                        case "-1":
                            throw new Exception("设备故障");

                        case "-2":
                            throw new Exception("卡片不存在");

                        case "-3":
                            throw new Exception("通讯异常");

                        case "-4":
                            throw new Exception("操作失败");
                    }

                    if (TextUtils.isEmpty(reciveDate)) {
                        throw new Exception("指令超时");
                    }
                    return reciveDate.toString();
                }
            } else {
                throw new Exception("蓝牙连接出错");
            }
        }
        // A packet before the last one was written; its reply comes with the last.
        return null;
    }


    /**
     * 开启或关闭通知通道
     */
    private void setCharacteristicNotification(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Sets local notification and writes the client configuration descriptor. It then blocks
        // on mLock until onDescriptorWrite sets mNotificationsEnabled to the requested value, the
        // connection leaves the stage that fits the request, or a callback stores an error.
        // mErrorState is reset first so that only an error stored after this call ends the wait.
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        boolean written = false;

        if (gatt != null && characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, enabled);
            final BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(CONFIG_DESCRIPTOR_UUID);
            if (descriptor != null) {
                byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                descriptor.setValue(val);
                // 向设备写入通知
                written = gatt.writeDescriptor(descriptor);
            }
        }
        // Without a descriptor write no callback comes to end the wait.
        if (!written) {
            return;
        }
        try {
            synchronized (mLock) {
                // Enabling expects STATE_SERVICE_DISCOVERY and disabling expects
                // STATE_CONNECTED_AND_READY. A disconnect callback changes the state, so it also
                // ends the wait.
                do {
                    Log.e(TAG, "mNotificationsEnabled = " + mNotificationsEnabled +
                            "---enable = " + enabled + "---connectState = " + connectState);
                    mLock.wait();
                } while ((mNotificationsEnabled != enabled) &&
                        ((connectState == BleError.STATE_SERVICE_DISCOVERY.getErrorCode() && enabled) ||
                                (!enabled && connectState == BleError.STATE_CONNECTED_AND_READY.getErrorCode()))
                        && mErrorState == BluetoothGatt.GATT_SUCCESS);

            }
        } catch (Exception e) {
            Log.e(TAG, "Sleeping interrupted", e);
        }
    }



    /**
     * Returns false when Bluetooth is unusable. Otherwise it stops any scan running with the same
     * callback, then starts a legacy LE scan whose matches arrive as broadcasts.
     */
    public boolean scan() {
        // 检查蓝牙可用性
        if (checkBlueToothEnable() != 0) {
            return false;
        }
        // 扫描
        stopScan();
        return bluetoothAdapter.startLeScan(leScanCallback);
    }


    public int getConnectState(){
        return connectState;
    }

    public void stopScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 在这搜索蓝牙设备且进行搜索控制
            ExpandDevice expandDevice = new ExpandDevice(device, rssi, scanRecord);
            // Only devices whose advertised name contains "210", "207" or "209" are broadcast
            // under BLE_SCANBLE_DEVICE, with the name, RSSI and scan record wrapped in an
            // ExpandDevice.
            if (!TextUtils.isEmpty(expandDevice.getDeviceName()) && (expandDevice.getDeviceName().contains("210") ||
                    expandDevice.getDeviceName().contains("207") ||
                    expandDevice.getDeviceName().contains("209"))) {
                Log.e(TAG, "MAC:" + expandDevice.getMacAddress() + " scanRecord:" + ByteUtil.byte2HexStr(scanRecord));

                Intent intent = new Intent(Constant.BLE_SCANBLE_DEVICE);
                intent.setPackage(getPackageName());
                intent.putExtra(Constant.SCAN_BLE_DEVICE_KEY, expandDevice);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * @return 0 可用 101 无蓝牙适配器 102 不支持BLE 103 蓝牙未开启
     */
    public int checkBlueToothEnable() {
        // The adapter is fetched lazily here and cached in the field, so scan and connectDeveice
        // use it after this check. Checks run in order (adapter present, Bluetooth on, BLE feature
        // present), and the first failure's code is returned, or 0 when all pass.
        if (bluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        // Is Bluetooth supported on this device?
        if (bluetoothAdapter == null) {
            return BleError.NO_ADAPTER.getErrorCode();
        }

        if (!bluetoothAdapter.isEnabled()) {
            return BleError.BLUETOOTH_DISABLED.getErrorCode();
        }

        // Checks if Bluetooth LE Supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BleError.BLE_NOT_SUPPORTED.getErrorCode();
        }

        return 0;
    }

    /**
     * Lets a client in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService(){
            return BleService.this;
        }
    }


    @Override
    public void onDestroy() {
        // Clears the device cache and bond for the current client before the service goes away.
        refreshDeviceCache(gatt);
        super.onDestroy();

    }


}
