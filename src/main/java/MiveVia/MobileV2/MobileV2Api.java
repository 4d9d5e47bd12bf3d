package MiveVia.MobileV2;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.API.BreathalyzerDevice;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCommand;
import MiveVia.Commands.WriteCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Mobile.MessageParser;
import MiveVia.MobileV2.Constants.Characteristics;
import MiveVia.MobileV2.Constants.Descriptors;
import MiveVia.MobileV2.Constants.Services;
import MiveVia.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class MobileV2Api implements BreathalyzerDevice{
    public static final String deviceName = "SmartBreathalyzerV2";

    private static final String logTag = "BACtrackAPI_MobileV2";

    private final BACtrackApiCallbacks callback;
    private final Context context;
    private final CommandQueue commandQueue;
    private final Command.CommandCallback connection;
    private BluetoothGatt gatt;
    private boolean servicesDiscovered;
    private boolean connected;
    private int batteryLevel;
    private float lastVoltage;
    private int lightsTimeout = 0;
    private int lcdTimeout = 0;
    MessageParser messageParser = new MessageParser();



    /**
     * Maps a voltage to a level from 0 to 4. The first reading sets the level straight from its
     * band. After that, the level changes only when this voltage and the previous one fall in the
     * same band. Otherwise the old level is kept, so a reading that wobbles across a threshold
     * does not flip the level.
     */
    public void updateBatteryLevel(float voltage) {
        // -1 means no reading has been taken yet (set in the constructor), so there is no previous
        // voltage to compare against.
        if(batteryLevel < 0) {
            if(voltage < voltageLevel1Threshold) {
                batteryLevel = 0;
            } else if(voltage < voltageLevel2Threshold) {
                batteryLevel = 1;
            } else if(voltage < voltageLevel3Threshold) {
                batteryLevel = 2;
            } else if(voltage < voltageLevel4Threshold) {
                batteryLevel = 3;
            } else {
                batteryLevel = 4;
            }
        } else {
            // For example, if the last reading was 3.75 and this one is 3.65, they straddle 3.7,
            // so no branch matches and the level stays unchanged.
            if(voltage <= voltageLevel1Threshold && lastVoltage <= voltageLevel1Threshold) {
                batteryLevel = 0;
            } else if(voltage > voltageLevel1Threshold && lastVoltage > voltageLevel1Threshold && voltage <= voltageLevel2Threshold && lastVoltage <= voltageLevel2Threshold) {
                batteryLevel = 1;
            } else if(voltage > voltageLevel2Threshold && lastVoltage > voltageLevel2Threshold && voltage <= voltageLevel3Threshold && lastVoltage <= voltageLevel3Threshold) {
                batteryLevel = 2;
            } else if(voltage > voltageLevel3Threshold && lastVoltage > voltageLevel3Threshold && voltage <= voltageLevel4Threshold && lastVoltage <= voltageLevel4Threshold) {
                batteryLevel = 3;
            } else if(voltage > voltageLevel4Threshold && lastVoltage > voltageLevel4Threshold) {
                batteryLevel = 4;
            }
        }
        // Must be updated after the comparison above, because that comparison needs the previous
        // voltage.
        lastVoltage = voltage;
        callback.BACtrackBatteryLevel(batteryLevel);
    }

    //region Constants
    // Battery Voltage Level Constants
    private static final float voltageLevel1Threshold = 3.7f;
    private static final float voltageLevel2Threshold = 3.8f;
    private static final float voltageLevel3Threshold = 4.0f;
    private static final float voltageLevel4Threshold = 4.1f; // a full battery reads about 4.2 V
    //endregion

    public MobileV2Api(Context context, CommandQueue commandQueue, Command.CommandCallback connection, BluetoothGatt gatt, BACtrackApiCallbacks callback) {
        this.context = context;
        this.commandQueue = commandQueue;
        this.callback = callback;
        this.connection = connection;
        this.gatt = gatt;
        // connected is assigned only here. The instance is built for an already connected gatt.
        this.connected = true;
        Log.d(logTag, "BACtrackAPI created successfully.");

        // -1 marks "no reading yet" for updateBatteryLevel.
        this.lastVoltage = -1;
        this.batteryLevel = -1;
    }

    public boolean testCall() {
        Log.e(logTag, "testCall currently not used for Mobile");
        return false;
    }


    public void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID charUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();

        if(valueRead == null)
        {
            Log.e(logTag, String.format("valueRead is null, cannot process value for characteristic %s", charUuid));
            return;
        }


        // check to see if the value was a result of a FIRMWARE_VERSION read
        if(charUuid.equals(Characteristics.FIRMWARE_VERSION)){
            // Decoded with the platform default charset.
            String strValue = new String(valueRead);
            Log.d(logTag, String.format("Firmware version read: %s", strValue));
            callback.BACtrackFirmwareVersion(strValue);
        }
        // battery level read
        else if(charUuid.equals(Characteristics.BATTERY_VOLTAGE)){
            byte batteryByte = valueRead[0];
            Log.d(logTag, String.format("Battery voltage read: %s", batteryByte));
            // Java bytes are signed, so the mask makes the raw reading 0..255 before scaling. For
            // example, raw 50 gives 50 * 0.012 + 3.0 = 3.6 V and raw 100 gives 4.2 V. The callback
            // below gets the raw byte, not the voltage.
            updateBatteryLevel((batteryByte & 0xFF) * 0.01f * 1.1999998f + 3.0f);
            callback.onBatteryVoltageRead(batteryByte);
        }
        // event message read
        else if(charUuid.equals(Characteristics.EVENT_MESSAGE)) {
            // The parser keeps state from these packets. getUseCount reports that stored value.
            messageParser.parsePacket(valueRead, this.callback, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        }
        // serial number
        else if(charUuid.equals(Characteristics.SERIAL_NUMBER)){
            callback.BACtrackSerial(new String(valueRead));
        }
        // unknown characteristic
        else{
            Log.d(logTag, String.format("Unknown characteristic read: %s is %s", charUuid, HexUtils.toSpacedHex(valueRead)));
        }
    }


    /**
     * Calibration, transmit power and clearing results throw for this device, while unit get and
     * set quietly return false.
     */
    @Override
    public boolean getCalibrationResults() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID getNotificationCharacteristicUuid() {
        return Characteristics.EVENT_MESSAGE;
    }

    @Override
    public void notifyConnected() {
        callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
    }

    @Override
    public void resetSettings() {
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Log that the services were discovered and update our flag
        Log.d(logTag, "Service discovery completed successfully");
        // Set whatever the status is. readCharacteristic refuses to read until this flag is true.
        servicesDiscovered = true;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications and one-off reads go through the same dispatcher by characteristic UUID.
        handleCharacteristicRead(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handleCharacteristicRead(gatt, characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public boolean getUseCount() {
        // Reports the count cached by the parser without reading the device, and always returns
        // true.
        callback.BACtrackUseCount(messageParser.getUseCount());
        return true;
    }


    @Override
    public boolean getUnits() {
        return false;
    }

    @Override
    public UUID getNotificationServiceUuid() {
        return Services.BREATHALYZER;
    }

    @Override
    public boolean setUnits(BACtrackUnit unit) {
        return false;
    }


    @Override
    public UUID getNotificationDescriptorUuid() {
        return Descriptors.CLIENT_CONFIG;
    }

    /**
     * Sets the lights timeout to 0xFF or to 0
     *
     * @param alwaysOn true for 0xFF, false for 0
     * @return true if write succeeded, false otherwise
     */
    @Override
    public boolean setLightsAlwaysOn(boolean alwaysOn){
        // 0xFF selects the always-on timeout and 0 the other setting. Both go through
        // setLightsTimeout, so lightsTimeout is updated too.
        return setLightsTimeout(alwaysOn ? 0xFF : 0);
    }

    /**
     * Sets the LCD timeout to 0xFF or to 0
     *
     * @param alwaysOn true for 0xFF, false for 0
     * @return true if write succeeded, false otherwise
     */
    @Override
    public boolean setLcdAlwaysOn(boolean alwaysOn){
        // This also updates lcdTimeout through setLcdTimeout.
        return setLcdTimeout(alwaysOn ? 0xFF : 0);
    }

    /**
     * Enables/disables lights
     *
     * @param lightsEnabled boolean value (true == lights on)
     * @return true if write succeeded, false otherwise
     */
    @Override
    public boolean setLightsEnabled(boolean lightsEnabled){
        if(lightsEnabled) {
            return(writeCharacteristic(new byte[]{(byte) 0x1, (byte) 0x1}, Services.SETTINGS, Characteristics.SETTINGS));
        }
        else {
            // Disabling rewrites the last lights timeout passed to setLightsTimeout, or 0 if none
            // was set.
            return setLightsTimeout(lightsTimeout);
        }
    }

    /**
     * Enables/disables LCD
     *
     * @param lcdEnabled boolean value (true == lcd on)
     * @return true if write succeeded, false otherwise
     */
    @Override
    public boolean setLcdEnabled(boolean lcdEnabled){
        if(lcdEnabled) {
            return(writeCharacteristic(new byte[]{(byte) 0x1, (byte) 0x2}, Services.SETTINGS, Characteristics.SETTINGS));
        }
        else {
            // Disabling rewrites the last LCD timeout passed to setLcdTimeout, or 0 if none was
            // set.
            return setLcdTimeout(lcdTimeout);
        }
    }


    //region Android API Write and Read Methods

    /**
     * Initiates a characteristic read operation.
     *
     * @param serviceUuid        the UUID of the desired service
     * @param characteristicUuid the UUID of the desired characteristic
     * @return true if request succeeded, false otherwise
     */
    private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        //region Precondition Checking
        String errorMessage = "";
        // Only the first failed check is logged.
        if(!connected) errorMessage = "Cannot request characteristic read: mBreathalyzerIsConnected is false";
        else if(!servicesDiscovered) errorMessage = "Cannot request characteristic read: mServicesDiscovered is false";
        else {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if(service == null) errorMessage = "Cannot request characteristic read: service is null";
            else if(service.getCharacteristic(characteristicUuid) == null) errorMessage = "Cannot request characteristic read: characteristic is null";
        }
        if(!errorMessage.isEmpty()) {
            Log.e(logTag, errorMessage);
            return false;
        }
        //endregion

        // We simply request a read of the characteristic. There is no need to turn on notifications
        // as it is simply a read of a one-time value and not a stream of ongoing values.
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        ReadCommand readCommand = new ReadCommand(this.connection, gatt, characteristic);
        // true means the read was queued, not completed. The value arrives later through
        // onCharacteristicRead.
        commandQueue.enqueue(readCommand);
        return true;
    }

    /**
     * Initiates a characteristic write operation
     *
     * @param valueToWrite       a byte array defining the data to write
     * @param serviceUuid        the UUID of the desired service
     * @param characteristicUuid the UUID of the desired characteristic
     * @return true if request succeeded, false otherwise
     */
    private boolean writeCharacteristic(byte[] valueToWrite, UUID serviceUuid, UUID characteristicUuid) {
        // Obtain a reference to the service specified by serviceUuid
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = (service != null) ? service.getCharacteristic(characteristicUuid) : null;

        // Characteristic could not be found.
        if(characteristic == null){
            Log.e(logTag, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
            return false;
        }

        // If the characteristic could not be updated, log and return false
        if(!characteristic.setValue(valueToWrite)){
            Log.e(logTag, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
            return false;
        }

        // To apply the change to the ble device, we simply write the characteristic back
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // Queue up the characteristic write
        WriteCommand writeCommand = new WriteCommand(this.connection, gatt, characteristic, valueToWrite);
        // true means the write was queued, not acknowledged by the device.
        commandQueue.enqueue(writeCommand);
        return true;
    }

    //endregion

    //region BACtrack API Methods

    @Override
    public boolean sendStartCommand() {
        // A fixed four-byte packet written to the command characteristic of the breathalyzer
        // service.
        final byte[] r2GValue = {(byte) 0x02, (byte) 0x72, (byte) 0x03, (byte) 0xE0};
        return writeCharacteristic(r2GValue, Services.BREATHALYZER, Characteristics.COMMAND);
    }

    @Override
    public boolean setLightsTimeout(int timeout){
        lightsTimeout = timeout;
        // Settings packets: byte 0 is 0 for a timeout write and 1 for an enable write. Byte 1 is 1
        // for lights and 2 for the LCD. The cast keeps only the low 8 bits, so 300 is sent as 44.
        // lightsTimeout is stored even if the write fails.
        return writeCharacteristic(new byte[]{(byte) 0x0, (byte) 0x1, (byte) timeout}, Services.SETTINGS, Characteristics.SETTINGS);

    }

    @Override
    public boolean setLcdTimeout(int timeout){
        // The value is stored before the write, so setLcdEnabled(false) resends it even if this
        // write failed.
        lcdTimeout = timeout;
        return writeCharacteristic(new byte[]{(byte) 0x0, (byte) 0x2, (byte) timeout}, Services.SETTINGS, Characteristics.SETTINGS);
    }

    @Override
    public boolean requestCalibration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getTransmitPower() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean clearStoredResults() {
        throw new UnsupportedOperationException();
    }

    //endregion

    //region Battery Level Methods

    /**
     * Requests a read of the battery voltage characteristic on the BLE device.
     *
     * @return true if request succeeded, false otherwise
     */
    @Override
    public boolean getBatteryVoltage() {
        return readCharacteristic(Services.BATTERY, Characteristics.BATTERY_VOLTAGE);
    }

    //endregion

    //region Device Information Service Characteristic Methods


    @Override
    public boolean getSerialNumber() {
        Log.d(logTag, "Requesting getSerialNumber");
        return readCharacteristic(Services.DEVICE_INFORMATION, Characteristics.SERIAL_NUMBER);
    }



    @Override
    public boolean getFirmwareVersion() {
        return readCharacteristic(Services.DEVICE_INFORMATION, Characteristics.FIRMWARE_VERSION);
    }


}
