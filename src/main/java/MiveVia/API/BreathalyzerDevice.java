/*
 * Links BACtrackAPI to the mobile, mobile V2, VIO and Skyn drivers through chains of default
 * methods. Each operation BACtrackAPI calls forwards to the next family name for it, down to a
 * default that returns false, null or nothing. So a driver answers by overriding any one link, and
 * the link nearest BACtrackAPI that it overrides wins. A driver that overrides no link in a chain
 * gets that chain's end result.
 */
package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;
import MiveVia.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Driver of one device family (mobile, mobile V2, VIO, Skyn). The families name their operations
 * differently, and each driver overrides its own set. BACtrackAPI calls only the first group; there
 * the defaults hand each call on to the other names a family uses for it, so every driver answers
 * through its own override. The remaining operations are family-specific and do nothing unless
 * overridden.
 */
public interface BreathalyzerDevice {

    // ---- Called by BACtrackAPI ----

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * Events have one step each: a driver overrides either the on… or the handle… name, and with
     * neither the event is dropped.
     */
    default void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handleCharacteristicRead(gatt, characteristic, status);
    }

    default void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handleCharacteristicWrite(gatt, characteristic, status);
    }

    default void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        handleCharacteristicChanged(gatt, characteristic);
    }

    default void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handleDescriptorWrite(gatt, descriptor, status);
    }

    /** Notifications are on; the driver reports the connection. */
    default void onConnected() {
        // A driver that overrides neither onConnected nor notifyConnected reports nothing when
        // notifications are on.
        notifyConnected();
    }

    /**
     * Called before BACtrackAPI drops the driver; the default does nothing.
     */
    default void onDisconnected() {}

    default boolean startCountdown() {
        // Chain: startCountdown to sendStartCommand to sendStatusRequest, which returns false
        // unless overridden.
        return sendStartCommand();
    }

    default boolean readSerial() {
        // Chain: readSerial to readSerialNumber to getSerialNumber, which returns false unless
        // overridden.
        return readSerialNumber();
    }

    default boolean readBatteryLevel() {
        // Chain: readBatteryLevel to readBatteryVoltage to getBatteryVoltage, which returns false
        // unless overridden.
        return readBatteryVoltage();
    }

    default boolean readFirmwareVersion() {
        return getFirmwareVersion();
    }

    /** The service, characteristic and descriptor that turn on the driver's notifications. */
    default UUID getNotificationServiceUuid() {
        // Chain: getNotificationServiceUuid to getNotifyUuid to getSecondaryServiceUuid, which
        // returns null unless overridden.
        return getNotifyUuid();
    }

    default UUID getNotificationCharacteristicUuid() {
        // Chain: getNotificationCharacteristicUuid to getResponseUuid to getServiceUuid, so here
        // getServiceUuid supplies a characteristic UUID; it is null unless overridden.
        return getResponseUuid();
    }

    default UUID getNotificationDescriptorUuid() {
        // Chain: getNotificationDescriptorUuid to getCharacteristicUuid, whose default is the
        // standard Client Characteristic Configuration descriptor, so most drivers need not
        // override either.
        return getCharacteristicUuid();
    }

    // ---- The families' own names for those operations ----

    default void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    /**
     * Like the other handle… defaults, this ignores the event.
     */
    default void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    default void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}

    default void handleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    default void notifyConnected() {}

    /**
     * Middle link of the start chain; overriding it bypasses sendStatusRequest.
     */
    default boolean sendStartCommand() {
        return sendStatusRequest();
    }

    default boolean sendStatusRequest() {
        return false;
    }

    /**
     * Middle link of the serial chain; overriding it bypasses getSerialNumber.
     */
    default boolean readSerialNumber() {
        return getSerialNumber();
    }

    default boolean getSerialNumber() {
        return false;
    }

    /**
     * Middle link of the battery chain; overriding it bypasses getBatteryVoltage.
     */
    default boolean readBatteryVoltage() {
        return getBatteryVoltage();
    }

    default boolean getBatteryVoltage() {
        return false;
    }

    default boolean getFirmwareVersion() {
        return false;
    }

    /**
     * Middle link of the service chain; overriding it bypasses getSecondaryServiceUuid.
     */
    default UUID getNotifyUuid() {
        return getSecondaryServiceUuid();
    }

    default UUID getSecondaryServiceUuid() {
        return null;
    }

    /**
     * Middle link of the characteristic chain; overriding it bypasses getServiceUuid.
     */
    default UUID getResponseUuid() {
        return getServiceUuid();
    }

    default UUID getServiceUuid() {
        return null;
    }

    default UUID getCharacteristicUuid() {
        return Services.CLIENT_CONFIG;
    }

    // ---- Family-specific operations ----

    default void reset() {}

    default void resetSettings() {}

    /**
     * From here on, no method is reached by any of BACtrackAPI's chains; each does nothing, or
     * returns false, until a driver overrides it.
     */
    default boolean getUseCount() {
        return false;
    }

    default boolean reportUseCount() {
        return false;
    }

    default boolean getUnits() {
        return false;
    }

    default boolean setUnits(BACtrackUnit unit) {
        return false;
    }

    default boolean setUnit(BACtrackUnit unit) {
        return false;
    }

    default boolean readUnitsFromDevice() {
        return false;
    }

    default boolean writeUnitsToDevice(BACtrackUnit units) {
        return false;
    }

    default boolean readState() {
        return false;
    }

    default boolean readTransmitPower() {
        return false;
    }

    default boolean getTransmitPower() {
        return false;
    }

    default boolean getBreathalyzerTransmitPower() {
        return false;
    }

    default boolean readCalibration() {
        return false;
    }

    default boolean getCalibrationResults() {
        return false;
    }

    default boolean getBreathalyzerCalibrationResults() {
        return false;
    }

    default boolean requestCalibration() {
        return false;
    }

    default boolean isCalibrationSupported() {
        return false;
    }

    default boolean readProtectionBytes() {
        return false;
    }

    default boolean getBreathalyzerProtectionBit() {
        return false;
    }

    default boolean clearStoredResults() {
        return false;
    }

    default boolean resetBACTimeout() {
        return false;
    }

    default boolean writeOptionFlag(boolean option) {
        return false;
    }

    default boolean writeOptionByte(int option) {
        return false;
    }

    default boolean writeModeFlag(boolean mode) {
        return false;
    }

    default boolean writeModeByte(int mode) {
        return false;
    }

    default boolean setEnabledFlag(boolean enabled) {
        return false;
    }

    default boolean setSecondaryFlag(boolean extended) {
        return false;
    }

    default boolean setLightsAlwaysOn(boolean enabled) {
        return false;
    }

    default boolean setLcdAlwaysOn(boolean enabled) {
        return false;
    }

    default boolean setLightsEnabled(boolean enabled) {
        return false;
    }

    default boolean setLcdEnabled(boolean enabled) {
        return false;
    }

    default boolean setLightsTimeout(int timeout) {
        return false;
    }

    default boolean setLcdTimeout(int timeout) {
        return false;
    }

    default boolean turnOnLedOne(boolean enable) {
        return false;
    }

    default boolean turnOnLedTwo(boolean enable) {
        return false;
    }

    default boolean pulseLedOne(boolean enable) {
        return false;
    }

    default boolean pulseLedTwo(boolean enable) {
        return false;
    }

    default boolean setLedOneIntensity(int intensity) {
        return false;
    }

    default boolean setLedTwoIntensity(int intensity) {
        return false;
    }
}
