/*
 * Unit tests for the breathalyzer library's internals, driven directly rather than through
 * BACtrackAPI. BleScanner is checked for device classification, advertisement parsing and its scan
 * lifecycle; CommandQueue for running one command at a time and moving on after a timeout;
 * MobileBreathalyzer and C6BreathalyzerApi for battery smoothing; the Mobile, VIO and C6 parsers
 * for accepted and dropped packets; SkynDevice for calibration and sync; VioBreathalyzer for split
 * frames. Most devices are built with null Bluetooth arguments, fed bytes by hand and report into
 * BACtrackAPITest.Recorder, while Waits.idle lets time pass for timeouts.
 */
package MiveVia.BLEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import MiveVia.API.BACtrackAPI;
import MiveVia.BACtrackAPITest;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Constants.Services;
import MiveVia.C6.C6BreathalyzerApi;
import MiveVia.Mobile.MessageParser;
import MiveVia.Mobile.MobileBreathalyzer;
import MiveVia.Skyn.Constants.SkynUuids;
import MiveVia.Skyn.SkynDevice;
import MiveVia.Skyn.SkynRecords;
import MiveVia.Skyn.SkynTestCallbacks;
import MiveVia.VIO.Constants.VioGattUuids;
import MiveVia.VIO.MessageProtocol;
import MiveVia.VIO.VioBreathalyzer;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import io.renrador.bacmeter.Waits;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The rules the library's jobs rest on: scanning, the command queue, parsing and battery bands. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Robolectric's adapter; tests switch it on and off through the adapter and its shadow.
     */
    private final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();

    /**
     * Gives the device a name, which classifyDevice falls back on when the service list does not
     * decide.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scannerClassifiesByServicesThenNameAndKeepsStrongest() {
        List<BACtrackAPI.BACtrackDevice> found = new ArrayList<>();
        BleScanner scanner = new BleScanner(adapter, new BleScanner.ScanListener() {
            @Override public void foundDevice(BACtrackAPI.BACtrackDevice device) { found.add(device); }
            @Override public void scanTimedOut() {}
            @Override public void scanFailed(int errorCode) {}
        }, () -> {});
        // An empty service list leaves classification to the name.
        ArrayList<UUID> none = new ArrayList<>();
        scanner.classifyDevice(device("00:00:00:00:00:01", "SmartBreathalyzer"), -70,
                new ArrayList<>(Arrays.asList(Services.MOBILE_GENERAL, Services.MOBILE_SERIAL)));
        // MOBILE_GENERAL alone under an unknown name is not reported, while device 01 with both
        // mobile services is.
        scanner.classifyDevice(device("00:00:00:00:00:02", "Other"), -60, new ArrayList<>(Arrays.asList(Services.MOBILE_GENERAL)));
        scanner.classifyDevice(device("00:00:00:00:00:03", "bacTrack Trace"), -50, none);
        scanner.classifyDevice(device("00:00:00:00:00:04", "C_Family"), -40, none);
        scanner.classifyDevice(device("00:00:00:00:00:05", "Skyn 1"), -90, none);
        // -10 is the strongest signal of all, but an unclassified device is not kept and cannot
        // win the check below.
        scanner.classifyDevice(device("00:00:00:00:00:06", "Headphones"), -10, none);
        // The name x matches nothing; SKYN_SYNC_SERIAL alone makes it SKYN.
        scanner.classifyDevice(device("00:00:00:00:00:07", "x"), -80, new ArrayList<>(Arrays.asList(Services.SKYN_SYNC_SERIAL)));
        assertEquals(Arrays.asList(BACTrackDeviceType.BACTrackDeviceType_MOBILE, BACTrackDeviceType.BACTrackDeviceType_VIO,
                BACTrackDeviceType.BACTrackDeviceType_C6, BACTrackDeviceType.BACTrackDeviceType_SKYN, BACTrackDeviceType.BACTrackDeviceType_SKYN),
                found.stream().map(d -> d.type).toList());
        // Of the five kept devices, 04 at -40 is the strongest.
        assertEquals("00:00:00:00:00:04", scanner.getDeviceWithHighestRssi().device.getAddress());

        // a repeated advertisement replaces the entry without a second report
        scanner.classifyDevice(device("00:00:00:00:00:05", "Skyn 1"), -5, none);
        assertEquals(5, found.size());
        // The repeat at -5 now beats 04's -40.
        assertEquals("00:00:00:00:00:05", scanner.getDeviceWithHighestRssi().device.getAddress());
    }

    @Test
    public void advertisementParsingReadsSixteenAndHundredTwentyEightBitLists() {
        BleScanner scanner = new BleScanner(adapter, null, null);
        UUID vendor = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        // Sized for four advertising structures, each a length byte counting the type byte and
        // data: flags 3, a 16-bit list 6, a 128-bit list 18 and a name 4, 31 bytes in all.
        byte[] packet = new byte[3 + 6 + 18 + 4];
        int i = 0;
        // The 16-bit list holds two UUIDs with the low byte first, which the expected list reads
        // as MOBILEV2_BREATH and 0x180f.
        for (byte b : new byte[] {2, 0x01, 0x06, 5, 0x03, (byte) 0xd0, (byte) 0xff, 0x0f, 0x18, 17, 0x07}) packet[i++] = b;
        byte[] big = new byte[16];
        java.nio.ByteBuffer.wrap(big).putLong(vendor.getMostSignificantBits()).putLong(vendor.getLeastSignificantBits());
        // Written from the last byte back, so the 128-bit UUID goes in least significant byte
        // first.
        for (int k = 15; k >= 0; k--) packet[i++] = big[k];
        for (byte b : new byte[] {3, 0x09, 'A', 'B'}) packet[i++] = b;
        // Only UUIDs come back, in packet order; the flags and name structures add nothing.
        assertEquals(Arrays.asList(Services.MOBILEV2_BREATH, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), vendor),
                scanner.parseServiceUuids(packet));
        // a list cut short keeps what was read; a zero length ends parsing
        assertEquals(Arrays.asList(Services.MOBILEV2_BREATH), scanner.parseServiceUuids(new byte[] {5, 0x03, (byte) 0xd0, (byte) 0xff, 0x0f}));
        assertEquals(new ArrayList<UUID>(), scanner.parseServiceUuids(new byte[] {0, 0x03, (byte) 0xd0, (byte) 0xff}));
    }

    /**
     * Three phases share one scanner and one event list, so each later assertion also checks that
     * earlier phases added nothing.
     */
    @Test
    public void scanEndsOnceWithoutAScannerAndARetryAfterAFailureKeepsItsTimeout() throws Exception {
        List<String> events = new ArrayList<>();
        BleScanner scanner = new BleScanner(adapter, new BleScanner.ScanListener() {
            @Override public void foundDevice(BACtrackAPI.BACtrackDevice device) {}
            @Override public void scanTimedOut() { events.add("timedOut"); }
            @Override public void scanFailed(int errorCode) { events.add("failed:" + errorCode); }
        }, () -> {});
        ScanSettings settings = new ScanSettings.Builder().build();

        // Bluetooth turned off during a scan: its timeout still tells the listener
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.enable();
        scanner.startScan(null, settings, 1000);
        // Disabling mid-scan must not swallow the 1000 ms timeout: after 1100 ms exactly one
        // timedOut is expected.
        adapter.disable();
        Waits.idle(1100);
        assertEquals(Arrays.asList("timedOut"), events);

        // with Bluetooth off no scan starts, none is left running and none times out
        for (int i = 0; i < 2; i++) {
            // Two tries in a row: the first refused start must leave no scan behind to trip the
            // second.
            try {
                scanner.startScan(null, settings, 1000);
                fail();
            } catch (BleScanner.ScannerUnavailableException expected) {
                assertFalse(scanner.isScanning());
            }
        }
        // 1100 ms later nothing new: the refused starts set no timeout.
        Waits.idle(1100);
        assertEquals(Arrays.asList("timedOut"), events);

        // a scan that fails halfway and is retried runs the retry's whole timeout
        adapter.enable();
        scanner.startScan(null, settings, 1000);
        Waits.idle(500);
        // The private scanCallback is fetched by reflection so the scanner's own failure handling
        // runs, as if the platform had reported SCAN_FAILED_INTERNAL_ERROR, which the listener
        // records as failed:3.
        java.lang.reflect.Field callback = BleScanner.class.getDeclaredField("scanCallback");
        callback.setAccessible(true);
        ((ScanCallback) callback.get(scanner)).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // Retry at about 500 ms into the first scan; its own 1000 ms timeout runs to about 1500
        // ms.
        scanner.retryScan();
        Waits.idle(600);
        // At 1100 ms the first scan's timeout would have fired; still scanning shows the retry
        // restarted the timer.
        assertTrue(scanner.isScanning());
        Waits.idle(500);
        // The retry times out by 1600 ms, once.
        assertEquals(Arrays.asList("timedOut", "failed:3", "timedOut"), events);
    }

    /** A peripheral whose reads answer only when told to, to see the queue hold and time out. */
    private static final class Recording implements Command.CommandCallback {
        /**
         * Outcomes in the order the queue reports them; in the queue test only timedOut, for the
         * read never answered, is expected.
         */
        final List<String> events = new ArrayList<>();
        @Override public void commandComplete(Command c) { events.add("complete"); }
        @Override public void commandFailed(Command c) { events.add("failed"); }
        @Override public void commandTimedOut(Command c) { events.add("timedOut"); }
        @Override public void commandCancelled(Command c) { events.add("cancelled"); }
    }

    /** A read whose start is recorded and whose completion comes when the test says. */
    private static final class PendingRead extends Command {
        /**
         * Shared with the test, so starts from several reads land in one ordered list.
         */
        final List<String> log;
        final BluetoothGattCharacteristic characteristic;

        /**
         * Each read names its own characteristic; the log shows the four hex digits at positions 4
         * to 7 of its UUID, e.g. aa00.
         */
        PendingRead(Recording callback, List<String> log, String uuid) {
            super(callback, null);
            this.log = log;
            characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        }

        /**
         * Returns true, telling the queue the read is under way.
         */
        @Override protected boolean start() { log.add("start " + characteristic.getUuid().toString().substring(4, 8)); return true; }
        /**
         * Delivers the completion through gattCallback's onCharacteristicRead; the queue's test
         * callback then logs it as read, UUID digits and status.
         */
        @Override protected void complete(int status) { gattCallback.onCharacteristicRead(null, characteristic, status); }
        void answer() { complete(BluetoothGatt.GATT_SUCCESS); }
        /**
         * Fires a connected state change through the same gattCallback; called after answer, no
         * command is running.
         */
        void linkUp() { gattCallback.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED); }
    }

    /**
     * The queue's callback logs each read with its status next to the reads' own start entries, so
     * one list shows the order of starts and completions.
     */
    @Test
    public void commandQueueRunsOneAtATimeAndMovesOnAfterATimeout() {
        List<String> log = new ArrayList<>();
        CommandQueue queue = new CommandQueue(new BluetoothGattCallback() {
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                log.add("read " + c.getUuid().toString().substring(4, 8) + ":" + status);
            }
        });
        Recording callback = new Recording();
        PendingRead first = new PendingRead(callback, log, "0000aa00-0000-1000-8000-00805f9b34fb");
        PendingRead second = new PendingRead(callback, log, "0000aa01-0000-1000-8000-00805f9b34fb");
        PendingRead third = new PendingRead(callback, log, "0000aa02-0000-1000-8000-00805f9b34fb");
        queue.enqueue(first);
        queue.enqueue(second);
        queue.enqueue(third);
        // Three enqueued, one started: the others wait for it.
        assertEquals(Arrays.asList("start aa00"), log);

        first.answer();
        // The first read's completion is logged before the second starts.
        assertEquals(Arrays.asList("start aa00", "read aa00:0", "start aa01"), log);

        // the second read never answers: after its timeout it fails and the third starts
        Waits.idle(second.getTimeout() - 10);
        assertEquals(3, log.size());
        Waits.idle(20);
        assertEquals(Arrays.asList("timedOut"), callback.events);
        // On timeout the queue reports the read with GATT_FAILURE to its callback, then starts the
        // third.
        assertEquals(Arrays.asList("start aa00", "read aa00:0", "start aa01", "read aa01:" + BluetoothGatt.GATT_FAILURE, "start aa02"), log);

        // the link comes up with nothing in flight: what its callback queues still runs one at a time
        List<String> linkLog = new ArrayList<>();
        PendingRead probe = new PendingRead(callback, linkLog, "0000bb00-0000-1000-8000-00805f9b34fb");
        PendingRead serial = new PendingRead(callback, linkLog, "0000bb01-0000-1000-8000-00805f9b34fb");
        PendingRead battery = new PendingRead(callback, linkLog, "0000bb02-0000-1000-8000-00805f9b34fb");
        // A one-slot array lets the anonymous callback reach the queue it is passed to, which does
        // not exist yet when the callback is created.
        CommandQueue[] linked = new CommandQueue[1];
        linked[0] = new CommandQueue(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                linked[0].enqueue(serial);
                linked[0].enqueue(battery);
            }
        });
        linked[0].enqueue(probe);
        // Answered before linkUp, so the queue is idle when the connection callback enqueues two
        // reads.
        probe.answer();
        probe.linkUp();
        // Only serial has started; battery waits behind it.
        assertEquals(Arrays.asList("start bb00", "start bb01"), linkLog);
        serial.answer();
        // Answering serial starts battery.
        assertEquals(Arrays.asList("start bb00", "start bb01", "start bb02"), linkLog);
    }

    @Test
    public void batteryLevelsNeedTwoReadingsInABandToChange() {
        List<Integer> levels = new ArrayList<>();
        BACtrackAPITest.Recorder recorder = new BACtrackAPITest.Recorder() {
            @Override public void BACtrackBatteryLevel(int level) { levels.add(level); }
        };
        // Only the callbacks argument is given; the battery path is driven directly.
        MobileBreathalyzer mobile = new MobileBreathalyzer(null, null, null, null, recorder);
        // Seven readings give seven reports: each reading reports the current level, changed or
        // not.
        for (float volts : new float[] {4.2f, 3.9f, 3.9f, 3.7f, 3.75f, 4.05f, 4.05f}) {
            mobile.updateBatteryLevel(volts);
        }
        // the first reading maps straight to a band, a full battery's to the top one; later ones
        // change the level only when this and the previous reading share a band (3.9 twice: 2;
        // 3.7 after 3.9 and 3.75 after 3.7 keep it)
        assertEquals(Arrays.asList(4, 4, 2, 2, 2, 2, 3), levels);

        levels.clear();
        // A new C6 device, so 3.9 V is again a first reading and maps straight to 2.
        C6BreathalyzerApi c6 = new C6BreathalyzerApi(null, null, null, null, recorder);
        c6.handleNotification(new byte[] {(byte) 0x88, (byte) 0x3C, 0x0F}); // 3.9 V
        c6.handleNotification(new byte[] {(byte) 0x88, (byte) 0xD2, 0x0F}); // 4.05 V
        c6.handleNotification(new byte[] {(byte) 0x88, (byte) 0xD2, 0x0F});
        // 4.05 V once keeps 2 and twice gives 3, as for the mobile device.
        assertEquals(Arrays.asList(2, 2, 3), levels);
    }

    /**
     * Each block feeds one parser and checks only what reaches the recorder, so a dropped packet
     * shows up as a missing event.
     */
    @Test
    public void packetsParseAndShortOnesAreDropped() {
        BACtrackAPITest.Recorder recorder = new BACtrackAPITest.Recorder();
        MessageParser parser = new MessageParser();
        parser.parsePacket(MessageParser.buildPacket(new byte[] {(byte) 0x81, 0x05, 0x00, 0x50}), recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        parser.parsePacket(new byte[] {0x02, (byte) 0x81, 0x05, (byte) 0xE0}, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        parser.parsePacket(new byte[] {0x02, (byte) 0x82, 0x07, 0x00, (byte) 0xE0}, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        parser.parsePacket(new byte[] {0x01, (byte) 0x81, 0x02}, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        // Four packets in, two events out; the other two produce no callback at all.
        assertEquals(Arrays.asList("result:0.008", "error:7"), recorder.events);

        recorder.events.clear();
        // Each VIO message is dispatched on its own; three go in and two events come out.
        MessageProtocol.dispatchMessage(new byte[] {5, (byte) 0x81, 0x65, 0, 0x50, 0x00, 0}, recorder);
        MessageProtocol.dispatchMessage(new byte[] {3, (byte) 0x83, 0x01, 0x00, 0}, recorder);
        MessageProtocol.dispatchMessage(new byte[] {2, (byte) 0x82, 0}, recorder);
        assertEquals(Arrays.asList("analyzing", "result:0.008"), recorder.events);
        // Bytes 2 to 5 of a packet built around a two-byte payload must pass isValidMessage.
        assertTrue(MessageProtocol.isValidMessage(Arrays.copyOfRange(MessageProtocol.buildPacket(new byte[] {(byte) 0x82, 4}), 2, 6)));

        recorder.events.clear();
        C6BreathalyzerApi c6 = new C6BreathalyzerApi(null, null, null, null, recorder);
        // The three notifications give units, use count and error in that order; the count 300
        // equals 0x2C + 0x01 × 256, so it is read low byte first.
        c6.handleNotification(new byte[] {(byte) 0x85, 0x02, 0x09, 0x04});
        c6.handleNotification(new byte[] {(byte) 0x85, 0x02, 0x2C, 0x01});
        c6.handleNotification(new byte[] {(byte) 0x80, 0x0b});
        assertEquals(Arrays.asList("units:" + BACtrackUnit.BACtrackUnit_permille, "useCount:300", "error:3"), recorder.events);
    }

    /** A Skyn records packet: 0x94, then eight bytes a record. */
    private static byte[] skynRecords(long... records) {
        // Capacity 1 + 8 × n, so three records give 25 bytes; little-endian order applies to every
        // putLong.
        ByteBuffer packet = ByteBuffer.allocate(1 + 8 * records.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x94);
        for (long record : records) {
            packet.putLong(record);
        }
        // Returns the buffer's whole backing array, header included.
        return packet.array();
    }

    /**
     * Two SkynDevice instances share one recorder, so synced and samples collect across both; that
     * is why the second part expects two syncs and reads the second.
     */
    @Test
    public void skynKeepsBothCalibrationPointsAndEveryRecordOfASync() {
        List<SkynRecords.CalibrationData> synced = new ArrayList<>();
        List<Double> samples = new ArrayList<>();
        BACtrackAPITest.Recorder recorder = new BACtrackAPITest.Recorder() {
            @Override public void checkSyncResult(SkynRecords.CalibrationData actual) { synced.add(actual); }
            @Override public void onSample(SkynRecords.SamplePoint sample) { samples.add(sample.tac); }
        };
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(SkynUuids.FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Both devices get this firmware value before any packet.
        firmware.setValue("4.1".getBytes());
        // records as little-endian longs: type in the low byte; a timing record's seconds from
        // byte 2, a sample's reading from byte 2, an event's code in byte 6
        long timing = 1572286332L << 16, secondTiming = 1572286372L << 16;
        // Record types differ only in the low byte: 0 for a timing, 1 for a sample, 2 for an
        // event.
        long sample = 1 | 6000L << 16, eventStart = 2 | 100L << 16 | 11L << 48, eventEnd = 2 | 200L << 16 | 12L << 48;

        // before any calibration the points are equal: samples are skipped, the rest still counts
        SkynDevice uncalibrated = new SkynDevice(null, null, null, null, recorder);
        uncalibrated.onCharacteristicValue(null, firmware);
        // The 3 matches the three records in the next packet; the calibrated run sends 7 before
        // seven records.
        uncalibrated.handlePacket(new byte[] {(byte) 0x93, 3, 0, 0, 0});
        uncalibrated.handlePacket(skynRecords(timing, sample, secondTiming));
        // The sync still completes once although its one sample is skipped.
        assertEquals(1, synced.size());
        assertTrue(samples.isEmpty());

        SkynDevice skyn = new SkynDevice(null, null, null, null, recorder);
        skyn.onCharacteristicValue(null, firmware);
        // high point 10000 at 0.08 g/L, then low point 2000 at 0
        skyn.handlePacket(ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x85).put((byte) 1).putShort((short) 1)
                .putShort((short) 10000).putFloat(0.08f).putInt(0).array());
        // 14 bytes: 1 + 1 + 2 + 2 + 4 + 4. The second byte, 1 above and 0 here, picks the high
        // point and then the low one, and the low one must be added beside the high one, not
        // replace it.
        skyn.handlePacket(ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x85).put((byte) 0).putShort((short) 1)
                .putShort((short) 2000).putFloat(0f).putInt(0).array());
        // Seven records follow: two timings, three samples and two events.
        skyn.handlePacket(new byte[] {(byte) 0x93, 7, 0, 0, 0});
        // a sample also comes between the events 11 and 12
        skyn.handlePacket(skynRecords(timing, sample, eventStart, sample, eventEnd, secondTiming, sample));
        assertEquals(2, synced.size());
        // Index 1, since index 0 is the uncalibrated device's sync.
        SkynRecords.CalibrationData result = synced.get(1);
        assertEquals(10000, result.calibrationPoints.highPoint);
        assertEquals(2000, result.calibrationPoints.lowPoint);
        assertEquals(3, result.records.size());
        // 6000 lies halfway between the points 2000 and 10000, and the expected value is half of
        // 0.08, i.e. 0.04 scaled by 1,000,000, within 1.
        assertEquals(0.04 * 1000000, samples.get(0), 1);
    }

    @Test
    public void vioDropsOnlyStrayBytesAndWritesNothingBeforeDiscovery() {
        BACtrackAPITest.Recorder recorder = new BACtrackAPITest.Recorder();
        // The gatt comes from Robolectric's shadow for a named device; no services were ever
        // discovered on it.
        VioBreathalyzer vio = new VioBreathalyzer(null, null, null, ShadowBluetoothGatt.newInstance(device("00:00:00:00:00:08", "bacTrack VIO")), recorder);
        // Before discovery the start command is refused and returns false.
        assertFalse(vio.startCountdown());

        // a stray STX, then a frame split over two notifications
        byte[] frame = MessageProtocol.buildPacket(new byte[] {(byte) 0x81, 0x65, 0, 0x50, 0x00});
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(VioGattUuids.SERIAL_DATA_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The first notification is 5 bytes and the second carries the frame from byte 4 on, so
        // neither holds a whole frame.
        byte[] first = new byte[5];
        first[0] = MessageProtocol.STX_BYTE;
        System.arraycopy(frame, 0, first, 1, 4);
        data.setValue(first);
        vio.onCharacteristicChanged(null, data);
        data.setValue(Arrays.copyOfRange(frame, 4, frame.length));
        vio.onCharacteristicChanged(null, data);
        // The result shows the stray byte was dropped and the two halves joined; the event list is
        // printed on failure.
        assertTrue(recorder.events.toString(), recorder.events.contains("result:0.008"));
    }

    /**
     * Passes when runSelfTest returns without throwing.
     */
    @Test
    public void skynSelfTestPasses() {
        new SkynTestCallbacks().runSelfTest();
    }
}
