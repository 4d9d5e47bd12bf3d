/*
 * Drives one Skyn wearable over Bluetooth GATT: reads and writes are queued on the shared
 * CommandQueue, and notified and read values arrive in onCharacteristicValue. That method keeps
 * raw data bytes in a buffer for the listener and decodes each packet by its first byte. A 0x93
 * packet sets totalRecords, after which fetchRecords resets the counters. 0x97 and 0x94 packets
 * carry 8-byte records that parseRecords turns into timing, sample and event records, with samples
 * gathered in pendingSamples and grouped into sensor records. Once 0x94 progress reaches
 * totalRecords, completeSync groups the last samples, corrects timestamps and hands them to the
 * listener with the calibration built from 0x85 packets.
 */
package MiveVia.Skyn;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.API.BreathalyzerDevice;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCommand;
import MiveVia.Commands.WriteCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Skyn.Constants.SkynServiceIds;
import MiveVia.Skyn.Constants.SkynUuids;
import MiveVia.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class SkynDevice implements BreathalyzerDevice{

    // CONSTANTS

    private static final String logTag = "BACtrackAPI_Skyn";
    public static final String productName = "Skyn";


    /**
     * Size of the raw byte buffer; appendToBuffer flushes to the listener before this would be
     * exceeded.
     */
    static final int bufferCapacity = 256;


    // VARIABLES

    private byte buffer[] = new byte[bufferCapacity];
    /**
     * Number of valid bytes at the front of buffer; only these bytes are passed to the listener.
     */
    int bufferLength;


    // Mailbox variables
    private boolean replaying;
    /**
     * Interval from the latest timing record (0 after resetDevice), given to each SensorRecord
     * that flushPendingSamples builds.
     */
    private int startOffset;
    /**
     * Record count from the last 0x93 packet. fetchRecords refuses to start while it is 0, and
     * 0x94 handling completes the sync once the count read reaches it.
     */
    private long totalRecords;
    /**
     * Sample records parsed while not replaying, including those skipped because the calibration
     * points are equal.
     */
    private int sampleCount;
    /**
     * Records other than samples parsed since the last fetchRecords; added to sampleCount to give
     * sync progress.
     */
    private int elapsedCount;
    /**
     * Counts every parsed record of any type, in replay too; reset by fetchRecords.
     */
    private long recordIndex;
    /**
     * Samples actually added to pendingSamples; unlike sampleCount, it leaves out samples that
     * could not be calibrated.
     */
    private long pointCount;
    /**
     * Timestamp from the latest timing record, given to each SensorRecord built from the samples
     * after it.
     */
    private long startTime;
    /**
     * Set by requestStart and cleared by the next 0x80 status packet, which then fires onStarted;
     * onConnected and onDisconnected also clear it.
     */
    private boolean countdownActive;
    /**
     * Text read from the firmware version characteristic. parseRecords takes the text before its
     * first '.' as the major version, so it must be set before any sample record arrives.
     */
    private String firmwareVersion;
    /**
     * Set only by a successful service discovery; requestCharacteristicRead queues nothing until
     * it is true.
     */
    private boolean servicesDiscovered;
    /**
     * Filled half at a time by 0x85 packets and read by every sample conversion.
     */
    protected SkynRecords.CalibrationPoints calibration = new SkynRecords.CalibrationPoints();
    protected ArrayList<SkynRecords.SkynRecord> records = new ArrayList<SkynRecords.SkynRecord>();
    /**
     * Samples of the current group. It stays null until startSync first runs, so startSync must
     * come before any sample parsed while not replaying.
     */
    protected ArrayList<SkynRecords.SamplePoint> pendingSamples;


    // OBJECTS

    protected final BACtrackApiCallbacks listener;
    private final Context context;
    private BluetoothGatt gatt;
    private final Command.CommandCallback gattHandler;
    private final CommandQueue commandQueue;


    // CONSTRUCTOR

    public SkynDevice(Context context, CommandQueue commandQueue, Command.CommandCallback gattHandler, BluetoothGatt gatt, BACtrackApiCallbacks listener) {
        this.context = context;
        this.commandQueue = commandQueue;
        this.listener = listener;
        this.gattHandler = gattHandler;
        this.gatt = gatt;
        Log.d(logTag, "BACtrackAPI created successfully.");

        elapsedCount = 0;
        resetBuffer();
    }

    // METHODS MAILBOX
    private void flushBuffer() {
        // Copies out only the filled prefix, because buffer is reused after resetBuffer; an empty
        // buffer sends nothing.
        if (bufferLength > 0) {
            byte[] bytes = new byte[bufferLength];
            System.arraycopy(buffer, 0, bytes, 0, bufferLength);
            this.listener.onBytes(bytes);
            resetBuffer();
        }
    }

    private void resetBuffer() {
        bufferLength = 0;
        // The 0xFF fill is never sent, since flushes copy only bufferLength bytes.
        Arrays.fill(buffer, (byte)0xFF);
    }

    /**
     * Starts a fresh download by clearing the counters and the record list. It needs totalRecords
     * from an earlier 0x93 packet; with none, it reports a null sample and returns.
     */
    public void fetchRecords() {
        sampleCount = 0;
        elapsedCount = 0;
        recordIndex = 0;
        pointCount = 0;
        records.clear();

        if(totalRecords == 0) {
            Log.e(logTag, "Skyn fetchRecords: No records to fetch. Did you call startSync first?");
            this.listener.onSample(null);
            return;
        }

        requestMissingRecords();
    }

    public void initialize() {
        sendResetRequest();
        sendPing();
        sendAckRequest();
    }

    /**
     * startSync(0, 0) runs first so pendingSamples gets a new list. The device commands are then
     * queued in this order, ending with sensor mode 0, then 1, and a status request.
     */
    public void resetDevice() {
        startSync(0, 0);
        sendResetRequest();
        sendTimeSync();
        sendPing();
        sendAckRequest();
        sendSyncRequest();
        sendSetSensorMode(0);
        sendSetSensorMode(1); // Start reading reading
        sendRequestStatus(false);
    }

    // Arms the started notification for the next status packet
    public void requestStart() {
        countdownActive = true;
        sendResetRequest();
    }

    public void requestMissingRecords() {
        long limit = totalRecords - sampleCount;
        byte[] bytes = {};
        sendCommand(bytes);
    }

    /**
     * Corrects sample times recorded before the clock was set. For each POWER_RESTORED event it
     * finds the next TIME_SYNCHRONIZED event and expects a timing record right after it. The
     * difference of their timestamps is added to every SensorRecord between the POWER_RESTORED
     * event and that timing record. Example: an event at 40 and a timing record at 1572286000 add
     * 1572285960. Afterwards only sensor records are kept.
     */
    public void fixTimestamps() {
        // unitAddress holds the POWER_RESTORED index; address then jumps past the timing record
        // just used, so each range is shifted once.
        for (int address = 0, unitAddress; address < records.size(); address ++) {
            int otherAddress = address;
            try {
                unitAddress = findRecordIndex(records, address, SkynRecords.EventRecord.POWER_RESTORED);

                // findRecordIndex returns records.size() when no such event remains, so no range
                // starts.
                if (unitAddress < records.size()) {
                    // If no TIME_SYNCHRONIZED event follows, or the record after it is not a
                    // timing record, the get or a cast throws and the catch ends the pass.
                    otherAddress = findRecordIndex(records, unitAddress, SkynRecords.EventRecord.TIME_SYNCHRONIZED);

                    SkynRecords.EventRecord startMarker = (SkynRecords.EventRecord) records.get(otherAddress);
                    otherAddress++;
                    SkynRecords.TimingRecord stopMarker = (SkynRecords.TimingRecord) records.get(otherAddress);

                    long marker1 = startMarker.timestamp;
                    long marker2 = stopMarker.timestamp;

                    long offset = marker2 - marker1;

                    // Only sensor records are shifted; event records inside the range keep their
                    // own times.
                    for (int b = unitAddress + 1; b < otherAddress; b++) {
                        SkynRecords.SkynRecord next = records.get(b);
                        if (next instanceof SkynRecords.SensorRecord) {
                            ((SkynRecords.SensorRecord)next).timestamp += offset;
                        }
                    }

                    // Skip out of range
                    address = otherAddress;
                }
            } catch (Exception e) {
                // The records left unfixed are still trimmed below
                Log.d(logTag, "Failed to fix timestamps at index=" + otherAddress + ": " + e.getLocalizedMessage()+"\nRecords:\n"+records);
                // Ranges already shifted keep their correction.
                break;
            }
        }

        // Keep only sensor records with a plausible timestamp
        ArrayList<SkynRecords.SkynRecord> trimmed = new ArrayList<SkynRecords.SkynRecord>();

        for (SkynRecords.SkynRecord next : records) {
            if (next instanceof SkynRecords.SensorRecord) {
                SkynRecords.SensorRecord sensorRecord = (SkynRecords.SensorRecord) next;
                // Anything below this cutoff is dropped, along with every event and timing record,
                // so the listener receives sensor records only.
                if (sensorRecord.timestamp >= 946713600L) {
                    trimmed.add(sensorRecord);
                } else {
                    Log.d(logTag, "Kicked out unrecoverable sensor chunk: " + sensorRecord);
                }
            }
        }

        records = trimmed;
    }

    /**
     * Returns the index of the first EventRecord at or after start whose eventCode equals
     * eventType, or the position where the scan stopped when there is none (records.size(), or
     * start if start is already past the end).
     */
    int findRecordIndex(ArrayList<SkynRecords.SkynRecord> records, int start, int eventType) {
        int address = start;
        for (; address < records.size(); address ++) {
            SkynRecords.SkynRecord next = records.get(address);
            if (next instanceof SkynRecords.EventRecord) {
                if (((SkynRecords.EventRecord)next).eventCode == eventType)
                    return address;
            }
        }
        return address;
    }

    /**
     * The order matters. Raw bytes are flushed first. The last samples are grouped before
     * fixTimestamps so they get corrected and kept. The report comes before clearRecords.
     */
    public void completeSync() {
        flushBuffer();
        flushPendingSamples();
        fixTimestamps();

        listener.checkTrue(true);
        // Hands over a new CalibrationPoints built from calibration, so later 0x85 packets write
        // to the field, not to the reported object.
        listener.checkSyncResult(new SkynRecords.CalibrationData(new SkynRecords.CalibrationPoints(calibration), firmwareVersion, records));
        // Assigns a new list instead of clearing the old one, so the list just reported is left
        // intact.
        clearRecords();
    }

    /**
     * Clears any armed start and queues the firmware and battery reads; those reads are refused
     * unless service discovery has already succeeded.
     */
    @Override
    public void onConnected(){
        countdownActive = false;
        readFirmwareVersion();
        readBatteryLevel();
        this.listener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_SKYN);
    }

    @Override
    public void onDisconnected() {
        countdownActive = false;
        // Forwards any raw bytes still buffered.
        flushBuffer();
    }

    /**
     * Logs the packet type from value[0], so callers must pass a non-empty packet, as handlePacket
     * ensures.
     */
    private boolean isPacketTooShort(byte value[], int required) {
        if (value.length < required) {
            Log.e(logTag, String.format("Packet 0x%02X too short: %d bytes, expected %d", value[0], value.length, required));
            return true;
        }
        return false;
    }

    public void handlePacket(byte value[]) {
        if (value.length == 0) {
            Log.e(logTag, "Received empty packet");
            return;
        }
        // Dispatch is on the first byte; unknown types are ignored.
        switch (value[0]) {
            case (byte)(0x80):
                if (isPacketTooShort(value, 5)) {
                    break;
                }
                int time = value[1];
                byte frequency = value[2];
                byte contactStatus = value[3];
                byte impedance = value[4];

                if(countdownActive) {
                    listener.onStarted();
                    countdownActive = false;
                }
                break;
            case (byte)(0x82):
                if (isPacketTooShort(value, 3)) {
                    break;
                }
                // Little-endian millivolts, mapped linearly from 3.0 V to about 4.2 V onto 0 to
                // 100. Example: bytes 0x68 0x10 give 4200 mV, 4.2 V and 100; voltages below 3.0 V
                // give a negative value.
                float voltage = ((value[1] & 0xFF) + 256 * (value[2] & 0xFF)) / 1000.0f;
                float batteryPercentage = (voltage - 3) / 1.1999998f / 0.01f;

                this.listener.onByteValue((byte)batteryPercentage);
                break;
            case (byte)(0x85):
                if (isPacketTooShort(value, 14)) {
                    break;
                }
                int type = value[1] & 0xFF;
                int version = (value[2] & 0xFF) + ((value[3] & 0xFF) << 8);
                int point = (value[4] & 0xFF) + ((value[5] & 0xFF) << 8);
                // The concentration arrives as the little-endian bits of an IEEE 754 float,
                // rebuilt by intBitsToFloat.
                int concentrationBits = (value[6] & 0xFF) + ((value[7] & 0xFF) << 8) + ((value[8] & 0xFF) << 16) + ((value[9] & 0xFF) << 24);

                float concentration = Float.intBitsToFloat(concentrationBits);
                int timestamp = (value[10] & 0xFF) + ((value[11] & 0xFF) << 8) + ((value[12] & 0xFF) << 16) + ((value[13] & 0xFF) << 24);

                // The high and the low point come in packets of their own: each fills in its half
                calibration.version = version;
                calibration.timestamp = timestamp;
                if (type == 1) {
                    calibration.highPoint = point;
                    calibration.concentrationHigh = concentration;
                } else {
                    calibration.lowPoint = point;
                    calibration.concentrationLow = concentration;
                }

                break;
            // Each 0x97 packet is acknowledged after its records are parsed.
            case (byte)(0x97):
                parseRecords(value);
                sendAckRequest();
                break;
            case (byte)(0x93):
                if (isPacketTooShort(value, 5)) {
                    break;
                }
                // Little-endian count that becomes the target for fetchRecords and for ending the
                // sync.
                long recordCount = (value[1] & 0xFF) + ((value[2] & 0xFF) << 8) + ((value[3] & 0xFF) << 16) + ((value[4] & 0xFF) << 24);
                totalRecords = recordCount;
                this.listener.checkRecordCount(totalRecords);
                break;
            case (byte)(0x94):
                parseRecords(value);
                // Progress adds the non-replayed samples to all other records, since samples skip
                // the elapsedCount increment. Example: with totalRecords 6, four samples and two
                // timing or event records reach 6 and trigger completeSync.
                long totalRead = sampleCount + elapsedCount;
                this.listener.onLong(totalRead);

                if (totalRead >= totalRecords) {
                    completeSync();
                }
                break;
            case (byte)(0x8B):
                if (isPacketTooShort(value, 3)) {
                    break;
                }
                byte interval = value[1];
                byte samplesPerReading = value[2];
                break;
            default:

                break;
        }
    }

    /**
     * Reads 8-byte records starting after the packet type byte, and ignores a tail shorter than 8,
     * so a 20-byte packet yields two records. The first byte of each record is its type: 0 timing,
     * 1 sample, 2 event; any other type only counts toward elapsedCount.
     */
    public void parseRecords(byte value[]) {
        for (int index = 1; index + 8 <= value.length; index += 8) {
            byte type = value[index];
            recordIndex ++;

            if (type == 0) {
                // Unless replaying, a timing record closes the current sample group through
                // startSync and opens a new one with this time and interval.
                long secondsSinceY2K = (value[index + 2] & 0xFF) + ((value[index + 3] & 0xFF) << 8) + ((value[index + 4] & 0xFF) << 16) + ((value[index + 5] & 0xFF) << 24);
                // Sample interval as 16-bit unsigned little endian integer
                int interval = (value[index + 6] & 0xFF) + ((value[index + 7] & 0xFF) << 8);

                final SkynRecords.TimingRecord record = new SkynRecords.TimingRecord(secondsSinceY2K, interval);
                records.add(record);

                if(!replaying) {
                    startSync(secondsSinceY2K, interval);
                }

                this.listener.onLongInt(secondsSinceY2K, interval);
            }

            // Sample point
            else if (type == 1) {
                // Sample point algorithm
                int reading = ((value[index + 2] & 0xFF) + ((value[index + 3] & 0xFF) << 8));
                int temperature = ((value[index + 4] & 0xFF) + ((value[index + 5] & 0xFF) << 8));
                int motion = (value[index + 6] & 0xFF) + ((value[index + 7] & 0xFF) << 8);

                // Text before the first '.', e.g. "4.1" gives 4, so firmwareVersion must already
                // have been read.
                int majorVersion = Integer.parseInt(firmwareVersion.substring(0, firmwareVersion.indexOf('.')));

                // Fix for firmware if using two's compilment for high bit
                if (majorVersion >= 4 && (reading & 0x8000) > 0) {
                    // Example: 0xFFFE is read as 65534 and becomes -2.
                    reading -= 65536;
                }

                // The sample can't be calibrated, but it was read: it counts, and the records after it
                // in the packet are still parsed
                if (calibration.highPoint == calibration.lowPoint) {
                    Log.d(logTag, "WARNING: Highpoint and low point are equal; both are: " + calibration.highPoint);
                    if (!replaying) {
                        sampleCount++;
                    }
                    continue;
                }

                // Reading, motion and temperature are converted with the current calibration and
                // the firmware major version.
                SkynRecords.SamplePoint point = new SkynRecords.SamplePoint(
                        SensorConverter.toCalibratedValue(reading, calibration),
                        SensorConverter.scaleSensorValue(motion, majorVersion),
                        SensorConverter.toTemperature(temperature, majorVersion)
                );

                // In replay a sample is only forwarded; it is neither counted nor stored.
                if (!replaying) {
                    sampleCount++;
                    pointCount++;
                    pendingSamples.add(point);
                }

                this.listener.onSample(point);

                // Sample points are counted by sampleCount only
                continue;
            }

            else if (type == 2) {
                // The event code is in byte 6 and the unit id in byte 7, after a little-endian
                // time in bytes 2 to 5.
                byte eventType = value[index + 6];
                byte unitId = value[index + 7];
                int timestamp = (value[index + 2] & 0xFF) + ((value[index + 3] & 0xFF) << 8) + ((value[index + 4] & 0xFF) << 16) + ((value[index + 5] & 0xFF) << 24);

                SkynRecords.EventRecord record = new SkynRecords.EventRecord(eventType, unitId, timestamp);

                // Flush pending samples on power restored and time synchronized events
                if (eventType == SkynRecords.EventRecord.POWER_RESTORED || eventType == SkynRecords.EventRecord.TIME_SYNCHRONIZED) {
                    // Grouping first keeps records in time order, so fixTimestamps finds the
                    // sensor records between a POWER_RESTORED event and the next TIME_SYNCHRONIZED
                    // event.
                    flushPendingSamples();
                    records.add(record);
                }

                // Forward events other than time synchronized and those in the range 6..10
                if (eventType != SkynRecords.EventRecord.TIME_SYNCHRONIZED && (eventType < 6 || eventType > 10)) {
                    this.listener.onEventMarker(record);
                }
            }

            // Reached only by timing, event and unknown records.
            elapsedCount ++;
        }
    }

    /**
     * Groups the samples pending under the previous start before replacing startTime and
     * startOffset, then begins an empty group.
     */
    public void startSync(long timestamp, int interval) {
        flushPendingSamples();
        startTime = timestamp;
        startOffset = interval;
        pendingSamples = new ArrayList<SkynRecords.SamplePoint>();
    }

    public void flushPendingSamples() {
        if (pendingSamples != null && !pendingSamples.isEmpty()) {
            // Built from the group together with the startOffset and startTime set by the last
            // startSync.
            SkynRecords.SensorRecord record = new SkynRecords.SensorRecord(pendingSamples, startOffset, startTime);
            records.add(record);

            // Samples that follow an event record, or a finished sync, gather in a new list
            pendingSamples = new ArrayList<SkynRecords.SamplePoint>();
        }
    }

    public void clearRecords() {
        records = new ArrayList<SkynRecords.SkynRecord>();
    }




    /**
     * Notifications and read results go through the same decoder.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onCharacteristicValue(bluetoothGatt, bluetoothGattCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        onCharacteristicValue(bluetoothGatt, bluetoothGattCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        if(status != 0) {
            Log.e(logTag, "Characteristic Write Error: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        if(status != 0) {
            Log.e(logTag, "Descriptor Write Error: " + status);
        }
    }

    /**
     * Only a success status enables characteristic reads.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if(status != 0) {
            Log.e(logTag, "Characteristic Write Error: " + status);
        } else {
            Log.d(logTag, "Service discovery completed successfully");
            servicesDiscovered = true;
        }
    }

    /**
     * Routes a value by characteristic UUID; values from any other characteristic are ignored.
     */
    public void onCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final UUID charUuid = characteristic.getUuid();
        final byte[] valueRead = characteristic.getValue();

        if(valueRead == null) {
            Log.e(logTag, String.format("valueRead is null, cannot process value for characteristic %s", charUuid));
            return;
        }

        //Skyn Data
        if(charUuid.equals(SkynUuids.DATA)) {
            // Data bytes are kept raw for the listener and also decoded.
            appendToBuffer(valueRead);
            handlePacket(valueRead);
        }

        // The TX value written to the peripheral
        else if(charUuid.equals(SkynUuids.TX)) {
            Log.d(logTag, "Serial TX Written");
        }

        // Serial number
        else if(charUuid.equals(SkynUuids.SERIAL_NUMBER)) {
            String hex = new String(valueRead, StandardCharsets.UTF_8);
            Log.d(logTag, String.format("Serial Hex Written: %s", hex));
            this.listener.BACtrackSerial(hex);
        }

        // Firmware Version
        else if(charUuid.equals(SkynUuids.FIRMWARE_VERSION)) {
            String firmwareVersion = new String(valueRead);
            Log.d(logTag, String.format("Firmware version read: %s", firmwareVersion));
            this.listener.BACtrackFirmwareVersion(firmwareVersion);
            // Kept for parseRecords, which derives the firmware major version from it.
            this.firmwareVersion = firmwareVersion;
        }

        // Hardware Version
        else if(charUuid.equals(SkynUuids.HARDWARE_VERSION)) {
            Log.d(logTag, "Hardware Version Read");
        }

        // Battery
        else if(charUuid.equals(SkynUuids.BATTERY_LEVEL) && valueRead.length > 0) {
            Log.d(logTag, "Battery charge read " + valueRead[0] + " +%%");
            this.listener.onInt(valueRead[0]);
        }
    }

    /**
     * This and the other feature methods below only log and return false on this device.
     */
    @Override
    public boolean turnOnLedOne(boolean oneTimeOnly) throws UnsupportedOperationException {
        Log.e(logTag, "turnOnLedOne currently not used for Skyn");
        return false;
    }

    @Override
    public boolean turnOnLedTwo(boolean oneTimeOnly) {
        Log.e(logTag, "turnOnLedTwo currently not used for Skyn");
        return false;
    }

    @Override
    public boolean pulseLedOne(boolean oneTimeOnly) throws UnsupportedOperationException {
        Log.e(logTag, "pulseLedOne currently not used for Skyn");
        return false;
    }

    @Override
    public boolean pulseLedTwo(boolean oneTimeOnly) {
        Log.e(logTag, "pulseLedTwo currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getUseCount() {
        Log.e(logTag, "getUseCount currently not used for Skyn");
        return false;
    }

    @Override
    public boolean startCountdown() {
        Log.e(logTag, "startCountdown currently not used for Skyn");
        return false;
    }

    @Override
    public boolean resetBACTimeout()
    {
        Log.e(logTag, "resetBACTimeout currently not used for Skyn");
        return false;
    }

    @Override
    public boolean readUnitsFromDevice() {
        Log.e(logTag, "readUnitsFromDevice currently not used for Skyn");
        return false;
    }

    @Override
    public boolean writeUnitsToDevice(BACtrackUnit units) {
        Log.e(logTag, "writeUnitsToDevice currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getBreathalyzerTransmitPower() {
        Log.e(logTag, "getBreathalyzerTransmitPower currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getBreathalyzerCalibrationResults() {
        Log.e(logTag, "getBreathalyzerCalibrationResults currently not used for Skyn");
        return false;
    }

    @Override
    public boolean getBreathalyzerProtectionBit() {
        Log.e(logTag, "getBreathalyzerProtectionBit currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setLedOneIntensity(int percentage) {
        Log.e(logTag, "setLedOneIntensity currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setLedTwoIntensity(int percentage) {
        Log.e(logTag, "setLedTwoIntensity currently not used for Skyn");
        return false;
    }

    /**
     * Sets the value locally, then queues a WriteCommand; true means the write was queued, not
     * that it reached the device. A missing service or characteristic returns false without
     * queuing anything.
     */
    private boolean writeCharacteristic(byte[] bytes, UUID serviceUUID, UUID characteristicUUID) {
        // Get service and characteristic from UUIDs
        BluetoothGattService service = gatt.getService(serviceUUID);

        BluetoothGattCharacteristic characteristic = service == null ? null :service.getCharacteristic(characteristicUUID);
        if(characteristic == null) {
            Log.e(logTag, String.format("Characteristic (UUID: %s) is null", characteristicUUID));
            return false;
        } else {
            // Write data locally
            boolean writeInitiated = characteristic.setValue(bytes);

            // Queue the write to the remote characteristic
            if (writeInitiated) {
                Log.d(logTag, String.format("Sending bytes %s to characteristic (UUID: %s)", HexUtils.toSpacedHex(bytes), characteristicUUID));
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                WriteCommand writeCommand = new WriteCommand(gattHandler, gatt, characteristic, bytes);
                commandQueue.enqueue(writeCommand);
                return true;
            } else {
                Log.e(logTag, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUUID));
                return false;
            }
        }
    }

    /**
     * Each failing check sets one message, which is logged once at the end; only a successful
     * enqueue returns true.
     */
    private boolean requestCharacteristicRead(UUID serviceUUID, UUID characteristicUUID) {
        String errorMsg = "";

        // Check if servicesDiscovered
        if (!servicesDiscovered) {
            errorMsg = "Cannot request characteristic read: mServicesDiscovered is false";
        }

        else {
            // Get service and characteristic from UUIDs
            BluetoothGattService service = gatt.getService(serviceUUID);

            if(service == null) {
                errorMsg = String.format("Cannot request characteristic read: service %s is null", serviceUUID);
            }

            else {
                BluetoothGattCharacteristic readChar = service.getCharacteristic(characteristicUUID);

                // Failed to get characteristic to read
                if (readChar == null) {
                    errorMsg = "Cannot request characteristic read: characteristic is null";
                }

                else {
                    // Read characteristic
                    ReadCommand readCommand = new ReadCommand(gattHandler, gatt, readChar);
                    commandQueue.enqueue(readCommand);
                    return true;
                }
            }
        }

        Log.e(logTag, errorMsg);
        return false;
    }


    @Override
    public UUID getServiceUuid() {
        return MiveVia.Skyn.Constants.SkynUuids.DATA;
    }

    @Override
    public UUID getNotifyUuid() {
        return MiveVia.Skyn.Constants.SkynServiceIds.DATA_SERVICE;
    }

    @Override
    public UUID getCharacteristicUuid() {
        return MiveVia.Skyn.Constants.SkynServiceUuids.SKYN_CHARACTERISTIC;
    }

    @Override
    public boolean readFirmwareVersion() {
        return requestCharacteristicRead(SkynServiceIds.DEVICE_INFORMATION_SERVICE, SkynUuids.FIRMWARE_VERSION);
    }

    @Override
    public boolean readSerial() {
        return requestCharacteristicRead(SkynServiceIds.DEVICE_INFORMATION_SERVICE, SkynUuids.SERIAL_NUMBER);
    }

    @Override
    public boolean readBatteryLevel() {
        return requestCharacteristicRead(SkynServiceIds.BATTERY_SERVICE, SkynUuids.BATTERY_LEVEL);
    }


    /**
     * Example: with 250 bytes held, a 20-byte packet first flushes those 250 and is then copied
     * in. After that flush, the second check is true only for a packet longer than bufferCapacity,
     * which goes to the listener on its own.
     */
    private void appendToBuffer(byte value[]) {
        if (bufferLength + value.length > bufferCapacity) {
            flushBuffer();
        }

        if (value.length + bufferLength > buffer.length) {
            flushBuffer();
            listener.onBytes(value);
        } else {
            System.arraycopy(value, 0, buffer, bufferLength, value.length);
            bufferLength += value.length;
        }
    }




    // COMMANDS

    private boolean sendCommand(byte[] bytes) {
        // Every command goes to the TX characteristic of the data service.
        return writeCharacteristic(bytes, SkynServiceIds.DATA_SERVICE, SkynUuids.TX);
    }


    public void sendResetRequest() {
        byte[] bytes = { };
        sendCommand(bytes);
    }


    /**
     * Two-byte command: 0x05, then the mode as one byte.
     */
    public void sendSetSensorMode(int mode) {

        //Write Command
        byte[] bytes = {(byte)0x05, (byte)(mode)};
        sendCommand(bytes);
    }

    public void sendRequestStatus(boolean hasPrecisionSensor) {
        byte[] bytes = new byte[] { };
        sendCommand(bytes);
    }

    public void sendTimeSync() {
        long time = System.currentTimeMillis() / 1000;
        byte[] bytes = { };
        sendCommand(bytes);
    }

    public void sendSyncRequest() {
        byte[] bytes = { };
        sendCommand(bytes);
    }

    public void sendAckRequest() {
        byte[] bytes = { };
        sendCommand(bytes);
    }


    public void sendPing() {
        byte[] bytes = { };
        sendCommand(bytes);
    }
}
