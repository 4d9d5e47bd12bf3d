/*
 * Events delivered to the app. BACtrackAPI itself calls only BACtrackConnectionTimeout,
 * BACtrackFoundBreathalyzer and BACtrackDisconnected. The rest come from the drivers, which
 * receive this object when createDriver builds them.
 */
package MiveVia.API;

import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Skyn.SkynRecords;

/**
 * What BACtrackAPI and the device drivers report. The breathalyzer events are abstract; the rest
 * (driver-specific readings and the Skyn sync hooks) have empty bodies, so a caller overrides only
 * what it uses.
 */
public interface BACtrackApiCallbacks {

    void BACtrackConnected(BACTrackDeviceType deviceType);

    void BACtrackDidConnect(String serialNumber);

    /**
     * Sent after the driver has been told, the queue cleared and the gatt closed; a refused or
     * timed-out connect also ends here.
     */
    void BACtrackDisconnected();

    /**
     * Sent when there is no adapter, when the LE scanner is unavailable, when a scan fails, or
     * when the scan and its retry both find nothing.
     */
    void BACtrackConnectionTimeout();

    /**
     * Sent for each device the scanner reports, before the nearest one is chosen.
     */
    void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice device);

    void BACtrackCountdown(int secondsRemaining);

    void BACtrackStart();

    /** Fraction of the blow still to go, from 1 down to 0. */
    void BACtrackBlow(float breathTime);

    void BACtrackAnalyzing();

    void BACtrackResults(float result);

    void BACtrackFirmwareVersion(String firmwareVersion);

    void BACtrackSerial(String serialNumber);

    void BACtrackUseCount(int useCount);

    void BACtrackUnits(BACtrackUnit units);

    /** Battery level in bars, 0 to 4. */
    void BACtrackBatteryLevel(int level);

    void BACtrackError(int errorCode);

    default void BACtrackAPIKeyDeclined(String message) {}

    default void BACtrackAPIKeyAuthorized() {}

    default void BACtrackBatteryPercentage(byte percentage) {}

    default void BACtrackTransmitPower(byte transmitPower) {}

    default void BACtrackCalibrationResults(byte[] results) {}

    default void BACtrackProtectionBytes(byte[] bytes) {}

    default void batteryVoltageRead(byte rawVoltage) {}

    default void onBatteryVoltageRead(byte rawVoltage) {}

    default void onBatteryValue(byte value) {}

    default void transmitPowerRead(byte transmitPower) {}

    default void calibrationResultsRead(byte[] results) {}

    default void protectionBytesRead(byte[] bytes) {}

    default void onStatusUpdate() {}

    default void onStateChange() {}

    default void onStarted() {}

    default void onStopped() {}

    default void onLong(long value) {}

    default void onInt(int value) {}

    default void onByte(byte value) {}

    default void onBytes(byte[] value) {}

    default void onByteValue(byte value) {}

    default void onBytesValue(byte[] value) {}

    default void onDone() {}

    default void onBytesDone(byte[] value) {}

    default void onReset() {}

    default void onFinish() {}

    default void onLongInt(long unixTimestampSeconds, int intervalMilliseconds) {}

    default void onEventMarker(SkynRecords.EventRecord event) {}

    default void onSample(SkynRecords.SamplePoint sample) {}

    default void checkTrue(boolean success) {}

    default void checkRecordCount(long actual) {}

    default void checkSyncResult(SkynRecords.CalibrationData actual) {}
}
