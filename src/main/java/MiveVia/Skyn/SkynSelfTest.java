package MiveVia.Skyn;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Skyn.Constants.SkynUuids;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Runs a recorded record sync through the Skyn driver without a device: firmware version,
 * calibration, record count, then six records (two timing records, each followed by two samples)
 * arrive as DATA notifications. The callbacks check the record count and the sync result; sync
 * records that need an answer to the device are left out, so no GATT write is made.
 */
public class SkynSelfTest extends SkynDevice {

    static final long FIRST_CHUNK = 1572286332L;
    static final long SECOND_CHUNK = 1572286372L;
    static final int INTERVAL = 20;

    public SkynSelfTest(Context context, CommandQueue commandQueue, Command.CommandCallback gattHandler,
                        BluetoothGatt gatt, BACtrackApiCallbacks listener) {
        super(context, commandQueue, gattHandler, gatt, listener);
    }

    public void run() {
        notify(SkynUuids.FIRMWARE_VERSION, "4.1".getBytes(StandardCharsets.UTF_8));

        // calibration: high point 12000 at 0.08 g/L; the low point stays 0 at 0
        notify(SkynUuids.DATA, packet(0x85, 1, 1, 0, 0xE0, 0x2E).putFloat(0.08f).putInt(1572280000).array());

        notify(SkynUuids.DATA, packet(0x93).putInt(6).array());

        ByteBuffer records = packet(0x94);
        timing(records, FIRST_CHUNK);
        sample(records, 1500);
        sample(records, 1600);
        timing(records, SECOND_CHUNK);
        sample(records, 1700);
        sample(records, 1800);
        notify(SkynUuids.DATA, records.array());
    }

    private static ByteBuffer packet(int... header) {
        ByteBuffer buffer = ByteBuffer.allocate(header[0] == 0x94 ? 1 + 6 * 8 : header.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int b : header) {
            buffer.put((byte) b);
        }
        return buffer;
    }

    private static void timing(ByteBuffer records, long timestamp) {
        records.put((byte) 0).put((byte) 0).putInt((int) timestamp).putShort((short) INTERVAL);
    }

    private static void sample(ByteBuffer records, int reading) {
        records.put((byte) 1).put((byte) 0).putShort((short) reading).putShort((short) 30000).putShort((short) 1000);
    }

    private void notify(java.util.UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        onCharacteristicValue(null, characteristic);
    }
}
