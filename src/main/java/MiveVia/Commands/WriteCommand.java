package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class WriteCommand extends Command {
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public WriteCommand(CommandCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        super(callback, gatt);
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    protected boolean start() {
        // Set again here: another queued command may have written the same characteristic since
        // this one was created.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    protected void complete(int status) {
        gattCallback.onCharacteristicWrite(gatt, characteristic, status);
    }
}
