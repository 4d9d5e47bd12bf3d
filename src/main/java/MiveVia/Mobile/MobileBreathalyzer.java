/*
 * Drives the original mobile breathalyzer over GATT for the BreathalyzerDevice API. Requests
 * become ReadCommand or WriteCommand objects on the shared CommandQueue, and the results come back
 * through handleCharacteristicRead. That method picks a decoder by characteristic UUID and reports
 * to the API callbacks. A device notification triggers a read of the changed characteristic. When
 * that characteristic is the response one, its value goes to a MessageParser that keeps the use
 * count and blow state. Reads succeed only after onServicesDiscovered has set its flag; writes
 * have no such gate.
 */
package MiveVia.Mobile;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.API.BreathalyzerDevice;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCommand;
import MiveVia.Commands.WriteCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Mobile.Constants.CharacteristicUuids;
import MiveVia.Mobile.Constants.CommandConstants;
import MiveVia.Mobile.Constants.ControlServiceUuids;
import MiveVia.Mobile.Constants.DeviceInfoServiceUuids;
import MiveVia.Mobile.Constants.MainServiceUuids;
import MiveVia.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class MobileBreathalyzer implements BreathalyzerDevice {

    private static final String LOG_TAG = "BACtrackAPI_Mobile";
    public static final String DEVICE_NAME = "SmartBreathalyzer";
    /**
     * False until onServicesDiscovered runs. readCharacteristic refuses to queue anything before
     * then; writeCharacteristic does not check it.
     */
    private boolean servicesDiscovered;
    /**
     * Set to true by the constructor, and nothing in this class clears it.
     */
    private boolean connected;
    private Command.CommandCallback connection;
    private BluetoothGatt gatt;
    private BACtrackApiCallbacks callback;
    /**
     * Both -1 until the first battery reading. updateBatteryLevel uses a negative level to pick
     * its first-reading branch.
     */
    private int batteryLevel;
    private float lastVoltage;
    /**
     * One parser per device, so the use count and blow-abort state carry across packets.
     */
    private MessageParser messageParser = new MessageParser();
    private Context context;
    /**
     * enabled and extended are combined into one FLAGS byte by writeFlags. Changing either
     * rewrites both.
     */
    private boolean enabled = false;
    private boolean extended = false;
    private CommandQueue commandQueue;

    /**
     * Band edges for the 0 to 4 battery levels used by updateBatteryLevel.
     */
    private static final float VOLTAGE_THRESHOLD_4_1 = 4.1f; // a full battery reads about 4.2 V
    private static final float VOLTAGE_THRESHOLD_4_0 = 4.0f;
    private static final float VOLTAGE_THRESHOLD_3_8 = 3.8f;
    private static final float VOLTAGE_THRESHOLD_3_7 = 3.7f;

    public MobileBreathalyzer(Context context,
                              CommandQueue commandQueue,
                              Command.CommandCallback connection,
                              BluetoothGatt gatt,
                              BACtrackApiCallbacks callback) {
        Log.w(LOG_TAG, "Warning: Breathalyzer V1 is deprecated");
        this.context = context;
        this.commandQueue = commandQueue;
        this.callback = callback;
        this.connection = connection;
        this.gatt = gatt;
        connected = true;
        Log.d(LOG_TAG, "BACtrackAPI created successfully.");
        lastVoltage = -1;
        batteryLevel = -1;
    }

    public boolean testCall() {
        Log.e(LOG_TAG, "testCall currently not used for Mobile");
        return false;
    }

    @Override
    public void notifyConnected() {
        callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILE);
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean sendStatusRequest() {
        // Status requests are framed as a packet and written to the COMMAND characteristic of the
        // secondary service.
        return writeCommand(CommandConstants.STATUS_REQUEST);
    }

    private boolean writeCommand(byte[] command) {
        // The command is wrapped in the 20-byte framed packet before writing.
        byte[] packet = MessageParser.buildPacket(command);
        UUID commandID = CharacteristicUuids.COMMAND;
        UUID serviceID = MainServiceUuids.SECONDARY_SERVICE;

        return writeCharacteristic(packet, serviceID, commandID);
    }

    @Override
    public void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        UUID uuid = characteristic.getUuid();
        byte[] valueRead  = characteristic.getValue();

        if (valueRead != null) {
            if (uuid.equals(CharacteristicUuids.FIRMWARE_VERSION)) {
                // The firmware string is decoded with the platform default charset.
                String firmwareVersion = new String(valueRead);
                Log.d(LOG_TAG, String.format("Firmware version read: %s", firmwareVersion));
                callback.BACtrackFirmwareVersion(firmwareVersion);
            } else if (uuid.equals(CharacteristicUuids.SERIAL_NUMBER)) {
                String hexStrNoSpaces = HexUtils.toHex(valueRead);
                Log.d(LOG_TAG, String.format("Serial Hex read: %s", hexStrNoSpaces));
                callback.BACtrackSerial(hexStrNoSpaces);
            } else if (uuid.equals(CharacteristicUuids.BATTERY_VOLTAGE)) {
                if (valueRead.length == 0) {
                    Log.e(LOG_TAG, "Battery voltage read is empty, cannot process value");
                    return;
                }
                byte batteryByte = valueRead[0];
                Log.d(LOG_TAG, String.format("Battery voltage read: %s", batteryByte));

                // Voltage is 3 V plus 0.012 V per unit of the unsigned byte; 100 gives about 4.2 V
                // and 0 gives 3.0 V. The level is derived from this voltage, but the callback
                // receives the raw byte.
                float voltage = ((batteryByte & 0xFF) * 0.01f * 1.1999998f) + 3f;
                updateBatteryLevel(voltage);
                callback.batteryVoltageRead(batteryByte);
            } else if (uuid.equals(CharacteristicUuids.TRANSMIT_POWER)) {
                if (valueRead.length == 0) {
                    Log.e(LOG_TAG, "Transmit power read is empty, cannot process value");
                    return;
                }
                byte txPower;
                // Codes 0 to 3 map to -23, -6, 0 and 4. Any other code reports 0, the same as code
                // 2.
                if (valueRead[0] == 0) {
                    txPower = -23;
                } else if (valueRead[0] == 1) {
                    txPower = -6;
                } else if (valueRead[0] == 2) {
                    txPower = 0;
                } else if (valueRead[0] == 3) {
                    txPower = 4;
                } else {
                    txPower = 0;
                }
                Log.d(LOG_TAG, String.format("Transmit power read: %s", txPower));
                callback.transmitPowerRead(txPower);
            } else if (uuid.equals(CharacteristicUuids.CALIBRATION)) {
                String hexStr = HexUtils.toSpacedHex(valueRead);
                Log.d(LOG_TAG, String.format("Calibration results read: %s", hexStr));
                callback.calibrationResultsRead(valueRead);
            } else if (uuid.equals(CharacteristicUuids.PROTECTION)) {
                String protBytes = HexUtils.toSpacedHex(valueRead);
                Log.d(LOG_TAG, String.format("Protection bytes read: %s", protBytes));
                callback.protectionBytesRead(valueRead);
            } else if (uuid.equals(CharacteristicUuids.RESPONSE)) {
                // Parsed as the original mobile type, so blow progress uses the 3700 ms estimate.
                messageParser.parsePacket(valueRead, callback,
                        BACTrackDeviceType.BACTrackDeviceType_MOBILE);
            } else {
                String hexStr = HexUtils.toSpacedHex(valueRead);
                Log.d(LOG_TAG, String.format("Unknown characteristic read: %s is %s", uuid, hexStr));
            }
        } else {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", uuid));
        }
    }

    @Override
    public void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Each notification queues a read of the same characteristic on the stored gatt. The value
        // then arrives through handleCharacteristicRead. Unlike readCharacteristic, this skips the
        // connected and discovery checks.
        Command command = new ReadCommand(connection, this.gatt, characteristic);
        commandQueue.enqueue(command);
    }

    @Override
    public void handleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(LOG_TAG, "Service discovery completed successfully");
        servicesDiscovered = true;
    }

    @Override
    public boolean readBatteryVoltage() {
        return readCharacteristic(MainServiceUuids.BATTERY_SERVICE,
                CharacteristicUuids.BATTERY_VOLTAGE);
    }

    @Override
    public boolean readTransmitPower() {
        return readCharacteristic(MainServiceUuids.MAIN_SERVICE,
                CharacteristicUuids.TRANSMIT_POWER);
    }

    @Override
    public boolean readFirmwareVersion() {
        return readCharacteristic(MainServiceUuids.DEVICE_INFO_SERVICE,
                CharacteristicUuids.FIRMWARE_VERSION);
    }

    @Override
    public boolean readSerialNumber() {
        return readCharacteristic(MainServiceUuids.MAIN_SERVICE,
                CharacteristicUuids.SERIAL_NUMBER);
    }

    @Override
    public boolean readCalibration() {
        return readCharacteristic(MainServiceUuids.MAIN_SERVICE,
                CharacteristicUuids.CALIBRATION);
    }

    @Override
    public boolean readProtectionBytes() {
        return readCharacteristic(MainServiceUuids.MAIN_SERVICE,
                CharacteristicUuids.PROTECTION);
    }

    /// Queues a read characteristic request.
    private boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Checks run in order and only the first failure is logged. A true result means the read
        // was queued, not that it has completed.
        String errorMsg = "";
        if (!connected) {
            errorMsg = "Cannot request characteristic read: mBreathalyzerIsConnected is false";
        } else if (!servicesDiscovered) {
            errorMsg = "Cannot request characteristic read: mServicesDiscovered is false";
        } else {
            BluetoothGattService mainService = gatt.getService(serviceUUID);
            if (mainService == null) {
                errorMsg = "Cannot request characteristic read: service is null";
            } else {
                BluetoothGattCharacteristic characteristic = mainService.getCharacteristic(characteristicUUID);
                if (characteristic != null) {
                    Command command = new ReadCommand(connection, gatt, characteristic);
                    commandQueue.enqueue(command);
                    return true;
                } else {
                    errorMsg = "Cannot request characteristic read: characteristic is null";
                }
            }
        }

        Log.e(LOG_TAG, errorMsg);
        return false;
    }

    /// Queues a write characteristic request.
    private boolean writeCharacteristic(byte[] data, UUID serviceUUID, UUID characteristicUUID) {
        // A missing service leaves the characteristic null, which is reported the same way as a
        // missing characteristic.
        BluetoothGattService mainService = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = null;
        if (mainService != null) {
            characteristic = mainService.getCharacteristic(characteristicUUID);
        }

        String errorMsg = null;
        if (characteristic == null) {
            errorMsg = String.format("Characteristic (UUID: %s) is null", characteristicUUID);
        } else if (!characteristic.setValue(data)) {
            errorMsg = String.format("Could not set local value of characteristic (UUID: %s)", characteristicUUID);
        } else {
            // The default write type asks for a write response. That response produces
            // onCharacteristicWrite, which advances the command queue.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Command request = new WriteCommand(connection, gatt, characteristic, data);
            commandQueue.enqueue(request);
            return true;
        }

        Log.e(LOG_TAG, errorMsg);
        return false;
    }

    /**
     * Levels run from 0 to 4. The first reading maps directly. After that, the level changes only
     * when this reading and the previous one fall in the same band; otherwise it stays. For
     * example, at level 4 with a last reading of 4.2 V, a reading of 3.9 V keeps level 4, and a
     * second 3.9 V sets level 2.
     */
    public void updateBatteryLevel(float voltage) {


        // Initial case
        if(batteryLevel < 0) {
            // First reading: strict less-than comparisons, so exactly 3.7 V gives level 1 and
            // exactly 4.1 V gives level 4.
            if (voltage < VOLTAGE_THRESHOLD_3_7) {
                batteryLevel = 0;
            } else if (voltage < VOLTAGE_THRESHOLD_3_8) {
                batteryLevel = 1;
            } else if (voltage < VOLTAGE_THRESHOLD_4_0) {
                batteryLevel = 2;
            } else if (voltage < VOLTAGE_THRESHOLD_4_1) {
                batteryLevel = 3;
            } else {
                batteryLevel = 4;
            }
        } else {

            // Later readings use inclusive upper bounds. Exactly 3.7 V here counts as band 0 and
            // exactly 4.1 V as band 3.
            if (voltage <= VOLTAGE_THRESHOLD_3_7 && lastVoltage <= VOLTAGE_THRESHOLD_3_7) {     // Below threshold - must be less than threshold two readings in a row
                batteryLevel = 0;
            } else if (voltage > VOLTAGE_THRESHOLD_3_7 && lastVoltage > VOLTAGE_THRESHOLD_3_7
                    && voltage <= VOLTAGE_THRESHOLD_3_8 && lastVoltage <= VOLTAGE_THRESHOLD_3_8) {
                batteryLevel = 1;
            } else if (voltage > VOLTAGE_THRESHOLD_3_8 && lastVoltage > VOLTAGE_THRESHOLD_3_8
                    && voltage <= VOLTAGE_THRESHOLD_4_0 && lastVoltage <= VOLTAGE_THRESHOLD_4_0) {
                batteryLevel = 2;
            } else if (voltage > VOLTAGE_THRESHOLD_4_0 && lastVoltage > VOLTAGE_THRESHOLD_4_0
                    && voltage <= VOLTAGE_THRESHOLD_4_1 && lastVoltage <= VOLTAGE_THRESHOLD_4_1) {
                batteryLevel = 3;
            } else if (voltage > VOLTAGE_THRESHOLD_4_1 && lastVoltage > VOLTAGE_THRESHOLD_4_1) {  // Also requires two readings in a row - ensures no fluctuations
                // If this reading and the previous one fall in different bands, no branch matches
                // and the level is left unchanged.
                batteryLevel = 4;
            }

        }

        // The last voltage is updated and the level reported on every call, even when the level
        // did not change.
        lastVoltage = voltage;
        callback.BACtrackBatteryLevel(batteryLevel);
    }

    @Override
    public UUID getServiceUuid() {
        return DeviceInfoServiceUuids.SERVICE;
    }

    @Override
    public UUID getSecondaryServiceUuid() {
        return MainServiceUuids.SECONDARY_SERVICE;
    }

    @Override
    public UUID getResponseUuid() {
        return CharacteristicUuids.RESPONSE;
    }

    @Override
    public boolean setUnit(BACtrackUnit unit) {
        return false;
    }

    @Override
    public boolean reportUseCount() {
        // Reports the parser's cached count without contacting the device. It is -1 until a status
        // packet with a use count has been parsed.
        callback.BACtrackUseCount(messageParser.getUseCount());
        return true;
    }

    @Override
    public boolean readState() {
        byte[] command = ControlServiceUuids.READ_STATE_COMMAND;
        UUID serviceID = MainServiceUuids.MAIN_SERVICE;
        UUID stateID = CharacteristicUuids.STATE;
        // Reading state is done as a write of READ_STATE_COMMAND to the STATE characteristic. Any
        // answer arrives through the read or notification path.
        return writeCharacteristic(command, serviceID, stateID);
    }

    @Override
    public boolean isCalibrationSupported() {
        return false;
    }

    @Override
    public boolean writeOptionFlag(boolean option) {
        // True writes 159 (0x9F), which Java stores as the signed byte -97; false writes 0.
        byte data = (byte) (option ? 159 : 0x00);
        byte[] dataArray = new byte[1];
        dataArray[0] = data;
        return writeCharacteristic(dataArray, MainServiceUuids.MAIN_SERVICE, CharacteristicUuids.OPTION);
    }

    @Override
    public boolean setSecondaryFlag(boolean extended) {
        this.extended = extended;
        return writeFlags();
    }

    @Override
    public boolean writeOptionByte(int byte_option) {
        // Only the low 8 bits are kept; 0x1FF writes 0xFF.
        byte data = (byte) (byte_option & 0xFF);
        byte[] dataArray = new byte[1];
        dataArray[0] = data;
        return writeCharacteristic(dataArray, MainServiceUuids.MAIN_SERVICE, CharacteristicUuids.OPTION);
    }

    @Override
    public boolean writeModeFlag(boolean mode) {
        byte data = (byte) (mode ? 159 : 0x00);
        byte[] dataArray = new byte[1];
        dataArray[0] = data;
        return writeCharacteristic(dataArray, MainServiceUuids.MAIN_SERVICE, CharacteristicUuids.MODE);
    }

    @Override
    public boolean writeModeByte(int byte_mode) {
        byte data = (byte) (byte_mode & 0xFF);
        byte[] dataArray = new byte[1];
        dataArray[0] = data;
        return writeCharacteristic(dataArray, MainServiceUuids.MAIN_SERVICE, CharacteristicUuids.MODE);
    }

    @Override
    public boolean setEnabledFlag(boolean enabled) {
        this.enabled = enabled;
        return writeFlags();
    }

    private boolean writeFlags() {
        // Bit 0 carries enabled and bit 1 extended. Both set gives 0x03, and extended alone gives
        // 0x02.
        byte data = (byte) (enabled ? 0x01 : 0x00);
        if (extended) {
            data += 0x02;
        }

        byte[] dataArray = new byte[1];
        dataArray[0] = data;
        return writeCharacteristic(dataArray, MainServiceUuids.MAIN_SERVICE, CharacteristicUuids.FLAGS);
    }

}
