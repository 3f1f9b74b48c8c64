package com.welrator.yixing.model;

import android.bluetooth.BluetoothDevice;

import com.welrator.yixing.utils.ByteUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A scanned reader. The broadcast MAC is the reader's 6-byte id: the last 6 bytes of the
 * manufacturer-specific data (AD type 0xFF) in the scan record, as 12 hex digits, the same digits
 * its QR code shows.
 */
public class ExpandDevice implements Serializable {
    private String deviceName;
    private String macAddress;
    private String broadcastMac;

    public ExpandDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        deviceName = device.getName();
        macAddress = device.getAddress();
        broadcastMac = readBroadcastMac(scanRecord);
    }

    private static String readBroadcastMac(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            int end = Math.min(i + 1 + length, scanRecord.length);
            if (scanRecord[i + 1] == (byte) 0xFF && end - (i + 2) >= 6) {
                return ByteUtil.byte2HexStr(Arrays.copyOfRange(scanRecord, end - 6, end));
            }
            i = end;
        }
        return null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getBroadcastMac() {
        return broadcastMac;
    }
}
