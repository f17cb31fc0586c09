// Stand-in for the lock (a device, not rebuilt): the GATT side of StandInLock on Robolectric's
// Bluetooth shadows, registered in src/test/resources/robolectric.properties.
package standin.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ixrirex.liblock.ICINLock;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * A connection to a placed StandInLock: it connects, offers the lock's service, hands each written
 * packet to the lock and sends the lock's answers back in 20-byte packets as notifications. A MAC
 * with no lock never connects.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private StandInLock lock;
    private BluetoothGattCharacteristic notify;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        String address = gatt.getDevice().getAddress();
        lock = StandInLock.at(address);
        if (lock == null)
            return;
        BluetoothGattService service = new BluetoothGattService(ICINLock.Companion.getSERVICE_UUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ICINLock.Companion.getWRITE_UUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(ICINLock.Companion.getNOTIFY_UUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(ICINLock.Companion.getCCC_UUID(),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        addDiscoverableService(service);
        allowCharacteristicNotification(notify);
        handler.post(() -> notifyConnection(address));
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written && lock != null)
            for (byte[] answer : lock.receive(characteristic.getValue()))
                for (int i = 0; i < answer.length; i += 20) {
                    byte[] packet = Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length));
                    handler.post(() -> {
                        notify.setValue(packet);
                        getGattCallback().onCharacteristicChanged(gatt, notify, packet);
                    });
                }
        return written;
    }
}
