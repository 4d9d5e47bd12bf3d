/*
 * Lets BACtrackAPI drive the C6 and C8 family. gattEvents hands it each GATT event,
 * enableNotifications asks it for the notifying service and characteristic, and the public test,
 * serial and battery calls map onto startCountdown, getSerialNumber and getBatteryVoltage.
 */
package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/** Driver of the C6 and C8 family, which BACtrackAPI runs through this interface. */
public interface BreathalyzerApi {

    void processServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Called only for reads that succeeded; failed ones are logged by BACtrackAPI and stop there.
     */
    void processCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void processCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void processDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void processNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * On a disconnect BACtrackAPI calls onDisconnect and then cleanup, before dropping the driver.
     */
    void onDisconnect();

    void cleanup();

    /** The service and characteristic that notify the device's messages. */
    UUID getServiceUuid();

    /**
     * The descriptor written under this characteristic is always Services.CLIENT_CONFIG.
     */
    UUID getCharacteristicUuid();

    UUID getAdvertisedServiceUuid();

    boolean startCountdown();

    boolean getSerialNumber();

    boolean getFirmwareVersion();

    boolean getBatteryVoltage();

    boolean getUseCount();

    boolean resetUseCount();

    boolean getUnits();

    boolean setUnits(BACtrackUnit units);

    boolean getTransmitPower();

    boolean getCalibrationResults();

    boolean getProtectionBytes();

    boolean setTimeout(int milliseconds);

    boolean setVoltage(int voltsInMillivolts);

    boolean setConfirmReceivedPackets(boolean shouldConfirmReceivedPackets);

    boolean setAdvertisingInterval(boolean shouldSetAdvertisingInterval);

    boolean setLongAdvertisingInterval(boolean shouldSetAdvertisingInterval);

    boolean refreshDevice(boolean refresh);
}
