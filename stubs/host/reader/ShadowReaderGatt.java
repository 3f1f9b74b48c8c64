/*
 * Part of the card reader stand-in: a Robolectric shadow of BluetoothGatt that hands the app's
 * descriptor writes, writes and disconnects to the CardReader at the gatt's address, which answers
 * them from its own thread. Register it with @Config(shadows = ShadowReaderGatt.class).
 */
package reader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowReaderGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        CardReader.of(realGatt).descriptorWritten(descriptor);
        return true;
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        CardReader.of(realGatt).received(characteristic.getValue().clone());
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        CardReader.of(realGatt).disconnected();
    }
}
