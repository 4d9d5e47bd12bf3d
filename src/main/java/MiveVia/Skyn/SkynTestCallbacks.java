/*
 * Listener for a self-test of the Skyn sync path. The check methods throw AssertionError when the
 * reported values differ from fixed expectations, and every other callback does nothing.
 * runSelfTest hands this object to SkynSelfTest and runs it.
 */
package MiveVia.Skyn;

import MiveVia.API.BACtrackAPI;
import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;

public class SkynTestCallbacks implements BACtrackApiCallbacks {

    static final int checkSampleLimit = 20;

    /**
     * completeSync passes true here right before it reports the sync result.
     */
    @Override
    public void checkTrue(boolean success) {
        if (!success) {
            throw new AssertionError("Assertion failed");
        }
    }

    /**
     * Expects the record count from the 0x93 packet to be exactly 6.
     */
    @Override
    public void checkRecordCount(long actual) {
        if (actual != 6L) {
            throw new AssertionError("Assertion failed");
        }
    }

    /**
     * Expects exactly two sensor records, each holding two samples, with timestamps 1572286332 and
     * 1572286372, which are 40 apart. Each record's type is checked before its cast, so a wrong
     * type fails the assertion instead of throwing ClassCastException.
     */
    @Override
    public void checkSyncResult(SkynRecords.CalibrationData actual) {
        if (actual.records.size() != 2) {
            throw new AssertionError("Assertion failed");
        }

        if (!(actual.records.get(0) instanceof SkynRecords.SensorRecord)) {
            throw new AssertionError("Assertion failed");
        }
        SkynRecords.SensorRecord started = (SkynRecords.SensorRecord)actual.records.get(0);
        if (started.samplePoints.size() != 2) {
            throw new AssertionError("Assertion failed");
        }
        if (started.timestamp != 1572286332L) {
            throw new AssertionError("Assertion failed");
        }

        if (!(actual.records.get(1) instanceof SkynRecords.SensorRecord)) {
            throw new AssertionError("Assertion failed");
        }

        SkynRecords.SensorRecord ended = (SkynRecords.SensorRecord)actual.records.get(1);
        if (ended.samplePoints.size() != 2) {
            throw new AssertionError("Assertion failed");
        }
        if (ended.timestamp != 1572286372L) {
            throw new AssertionError("Assertion failed");
        }
    }

    /**
     * Progress, raw bytes and the remaining notifications are accepted and ignored.
     */
    @Override
    public void onLong(long value) {
    }

    @Override
    public void onInt(int value) {
    }

    @Override
    public void onByte(byte value) {
    }

    @Override
    public void onBytes(byte[] value) {
    }

    @Override
    public void onByteValue(byte value) {
    }

    @Override
    public void onBytesValue(byte[] value) {
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onBytesDone(byte[] value) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void BACtrackConnected(BACTrackDeviceType serviceType) {
    }

    @Override
    public void BACtrackDidConnect(String serialNumber) {
    }

    @Override
    public void BACtrackStart() {

    }

    @Override
    public void onStarted() { }

    @Override
    public void BACtrackAnalyzing() {

    }

    @Override
    public void BACtrackCountdown(int secondsRemaining) {

    }

    @Override
    public void BACtrackBlow(float breathTime) {

    }

    @Override
    public void BACtrackResults(float result) {

    }

    @Override
    public void BACtrackFirmwareVersion(String firmwareVersion) {

    }

    @Override
    public void BACtrackUseCount(int useCount) {

    }

    @Override
    public void BACtrackSerial(String serialNumber) {

    }

    @Override
    public void BACtrackUnits(BACtrackUnit units) {

    }

    @Override
    public void BACtrackBatteryLevel(int percent) {

    }

    @Override
    public void BACtrackError(int cmd) {

    }

    @Override
    public void BACtrackDisconnected() {

    }

    @Override
    public void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice newBreathalyzerDevice) {

    }

    @Override
    public void BACtrackConnectionTimeout() {

    }

    @Override
    public void BACtrackAPIKeyDeclined(String message) {

    }

    @Override
    public void BACtrackAPIKeyAuthorized() {

    }

    @Override
    public void onStopped() {
    }


    @Override
    public void onLongInt(long unixTimestampSeconds, int intervalMilliseconds) {
    }

    @Override
    public void onEventMarker(SkynRecords.EventRecord event) {
    }

    @Override
    public void onSample(SkynRecords.SamplePoint sample) {
    }

    /**
     * Builds SkynSelfTest with null for its first four arguments and this object as the last.
     */
    public void runSelfTest() {
        new SkynSelfTest(null, null, null, null, this).run();
    }
}
