/*
 * Queues a read of one characteristic. A null characteristic or a refused read is a failed start,
 * and the result always reaches the queue's callback as onCharacteristicRead.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class ReadCommand extends Command {
    private final BluetoothGattCharacteristic characteristic;

    public ReadCommand(CommandCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(callback, gatt);
        this.characteristic = characteristic;
    }

    @Override
    protected boolean start() {
        return characteristic != null && gatt.readCharacteristic(characteristic);
    }

    @Override
    protected void complete(int status) {
        gattCallback.onCharacteristicRead(gatt, characteristic, status);
    }
}
