/*
 * Stand-in for the app's BLE card reader (a device). It plugs into Robolectric's Bluetooth: it
 * advertises to the app's LE scan, answers connectGatt with a connection and its GATT service
 * (0a60, write 0a66, notify 0a67 with 2902), and speaks the app's framing: B6 find card, B8 APDU
 * packets, BA show an amount. All answers come from its own thread after the app's call returned.
 * A run puts a card on it, takes it off, or swaps it.
 */
package reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welrator.yixing.utils.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CardReader {

    static final UUID SERVICE = UUID.fromString("00000a60-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00000a66-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00000a67-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, CardReader> readers = new HashMap<>();

    public final BluetoothDevice device;
    /** The reader's 6-byte id, 12 digits: its QR code and its advertised manufacturer data. */
    public final String id;
    public volatile TransitCard card;
    /** When set, find card answers a device fault. */
    public volatile boolean faulty;
    /** A GATT status other than GATT_SUCCESS makes connections fail with it. */
    public volatile int connectStatus = BluetoothGatt.GATT_SUCCESS;
    /** False for a reader whose notify characteristic lacks the 2902 descriptor. */
    public volatile boolean configDescriptor = true;
    /** The last amount the app showed on the reader (BA), in fen; -1 before any. */
    public volatile int shownAmount = -1;
    private final ScheduledExecutorService answers = Executors.newSingleThreadScheduledExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
    private int apduLength;

    private CardReader(String address, String name, String id) {
        this.id = id;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** A reader at that (upper-case) address, advertising that name (with 207, 210 or 209). */
    public static synchronized CardReader install(String address, String name, String id) {
        CardReader reader = new CardReader(address, name, id);
        readers.put(address, reader);
        return reader;
    }

    static synchronized CardReader of(BluetoothGatt gatt) {
        return readers.get(gatt.getDevice().getAddress());
    }

    /** Calls every LE scan callback the app registered with this reader's advertisement. */
    public void advertise() {
        byte[] id = ByteUtil.hexStr(this.id);
        byte[] record = new byte[31];
        byte[] head = {2, 0x01, 0x06, 9, (byte) 0xFF, 0x34, 0x12};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(id, 0, record, head.length, 6);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private void connected(BluetoothGatt gatt) {
        if (connectStatus != BluetoothGatt.GATT_SUCCESS) {
            later(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, connectStatus, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        if (configDescriptor) {
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        this.gatt = gatt;
        later(() -> callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private BluetoothGattCallback callback() {
        return shadowOf(gatt).getGattCallback();
    }

    private void later(Runnable answer) {
        answers.schedule(answer, 30, TimeUnit.MILLISECONDS);
    }

    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        later(() -> callback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    void disconnected() {
        BluetoothGatt old = gatt;
        if (old != null) {
            gatt = null;
            later(() -> shadowOf(old).getGattCallback().onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** One frame written by the app: 0x42, node, command, ... */
    void received(byte[] frame) {
        byte node = frame[1];
        switch (frame[2]) {
            case (byte) 0xB6:
                if (faulty) {
                    send(new byte[]{0x42, node, (byte) 0xB6, 0x00, 0x02, 0x00, 0x00});
                } else if (card != null) {
                    send(ByteUtil.hexStr("42" + hex(node) + "B60007" + card.uid + "000000"));
                }
                break;
            case (byte) 0xB8:
                if (frame[3] == 0x01) {
                    apdu.reset();
                    apduLength = frame[4] & 0xFF;
                    apdu.write(frame, 5, frame.length - 5);
                } else {
                    apdu.write(frame, 4, frame.length - 4);
                }
                if (apdu.size() >= apduLength && card != null) {
                    answerApdu(node, ByteUtil.hexStr(card.apdu(ByteUtil.byte2HexStr(apdu.toByteArray()))));
                }
                break;
            case (byte) 0xBA:
                shownAmount = (int) ByteUtil.pasLong(ByteUtil.byte2HexStr(Arrays.copyOfRange(frame, 3, 7)));
                send(new byte[]{0x42, node, (byte) 0xBA, (byte) 0x90, 0x00});
                break;
        }
    }

    /** The response in B8 notifications of at most 20 bytes: [01][length][15 bytes], then [seq][16 bytes]. */
    private void answerApdu(byte node, byte[] response) {
        int offset = 0;
        for (int seq = 1; offset < response.length; seq++) {
            int header = seq == 1 ? 5 : 4;
            int n = Math.min(20 - header, response.length - offset);
            byte[] packet = new byte[header + n];
            packet[0] = 0x42;
            packet[1] = node;
            packet[2] = (byte) 0xB8;
            packet[3] = (byte) seq;
            if (seq == 1) {
                packet[4] = (byte) response.length;
            }
            System.arraycopy(response, offset, packet, header, n);
            offset += n;
            send(packet);
        }
    }

    private static String hex(byte b) {
        return ByteUtil.byte2HexStr(new byte[]{b});
    }

    private void send(byte[] value) {
        BluetoothGatt target = gatt;
        later(() -> {
            if (target != null) {
                notify.setValue(value);
                shadowOf(target).getGattCallback().onCharacteristicChanged(target, notify);
            }
        });
    }
}
