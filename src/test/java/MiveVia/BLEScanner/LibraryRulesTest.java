package MiveVia.BLEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import MiveVia.Skyn.SkynTestCallbacks;
import MiveVia.VIO.MessageProtocol;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import io.renrador.bacmeter.Waits;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the library's jobs rest on: scanning, the command queue, parsing and battery bands. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();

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
        ArrayList<UUID> none = new ArrayList<>();
        scanner.classifyDevice(device("00:00:00:00:00:01", "SmartBreathalyzer"), -70,
                new ArrayList<>(Arrays.asList(Services.MOBILE_GENERAL, Services.MOBILE_SERIAL)));
        scanner.classifyDevice(device("00:00:00:00:00:02", "Other"), -60, new ArrayList<>(Arrays.asList(Services.MOBILE_GENERAL)));
        scanner.classifyDevice(device("00:00:00:00:00:03", "bacTrack Trace"), -50, none);
        scanner.classifyDevice(device("00:00:00:00:00:04", "C_Family"), -40, none);
        scanner.classifyDevice(device("00:00:00:00:00:05", "Skyn 1"), -90, none);
        scanner.classifyDevice(device("00:00:00:00:00:06", "Headphones"), -10, none);
        scanner.classifyDevice(device("00:00:00:00:00:07", "x"), -80, new ArrayList<>(Arrays.asList(Services.SKYN_SYNC_SERIAL)));
        assertEquals(Arrays.asList(BACTrackDeviceType.BACTrackDeviceType_MOBILE, BACTrackDeviceType.BACTrackDeviceType_VIO,
                BACTrackDeviceType.BACTrackDeviceType_C6, BACTrackDeviceType.BACTrackDeviceType_SKYN, BACTrackDeviceType.BACTrackDeviceType_SKYN),
                found.stream().map(d -> d.type).toList());
        assertEquals("00:00:00:00:00:04", scanner.getDeviceWithHighestRssi().device.getAddress());

        // a repeated advertisement replaces the entry without a second report
        scanner.classifyDevice(device("00:00:00:00:00:05", "Skyn 1"), -5, none);
        assertEquals(5, found.size());
        assertEquals("00:00:00:00:00:05", scanner.getDeviceWithHighestRssi().device.getAddress());
    }

    @Test
    public void advertisementParsingReadsSixteenAndHundredTwentyEightBitLists() {
        BleScanner scanner = new BleScanner(adapter, null, null);
        UUID vendor = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        byte[] packet = new byte[3 + 6 + 18 + 4];
        int i = 0;
        for (byte b : new byte[] {2, 0x01, 0x06, 5, 0x03, (byte) 0xd0, (byte) 0xff, 0x0f, 0x18, 17, 0x07}) packet[i++] = b;
        byte[] big = new byte[16];
        java.nio.ByteBuffer.wrap(big).putLong(vendor.getMostSignificantBits()).putLong(vendor.getLeastSignificantBits());
        for (int k = 15; k >= 0; k--) packet[i++] = big[k];
        for (byte b : new byte[] {3, 0x09, 'A', 'B'}) packet[i++] = b;
        assertEquals(Arrays.asList(Services.MOBILEV2_BREATH, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), vendor),
                scanner.parseServiceUuids(packet));
        // a list cut short keeps what was read; a zero length ends parsing
        assertEquals(Arrays.asList(Services.MOBILEV2_BREATH), scanner.parseServiceUuids(new byte[] {5, 0x03, (byte) 0xd0, (byte) 0xff, 0x0f}));
        assertEquals(new ArrayList<UUID>(), scanner.parseServiceUuids(new byte[] {0, 0x03, (byte) 0xd0, (byte) 0xff}));
    }

    /** A peripheral whose reads answer only when told to, to see the queue hold and time out. */
    private static final class Recording implements Command.CommandCallback {
        final List<String> events = new ArrayList<>();
        @Override public void commandComplete(Command c) { events.add("complete"); }
        @Override public void commandFailed(Command c) { events.add("failed"); }
        @Override public void commandTimedOut(Command c) { events.add("timedOut"); }
        @Override public void commandCancelled(Command c) { events.add("cancelled"); }
    }

    /** A read whose start is recorded and whose completion comes when the test says. */
    private static final class PendingRead extends Command {
        final List<String> log;
        final BluetoothGattCharacteristic characteristic;

        PendingRead(Recording callback, List<String> log, String uuid) {
            super(callback, null);
            this.log = log;
            characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        }

        @Override protected boolean start() { log.add("start " + characteristic.getUuid().toString().substring(4, 8)); return true; }
        @Override protected void complete(int status) { gattCallback.onCharacteristicRead(null, characteristic, status); }
        void answer() { complete(BluetoothGatt.GATT_SUCCESS); }
    }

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
        assertEquals(Arrays.asList("start aa00"), log);

        first.answer();
        assertEquals(Arrays.asList("start aa00", "read aa00:0", "start aa01"), log);

        // the second read never answers: after its timeout it fails and the third starts
        Waits.idle(second.getTimeout() - 10);
        assertEquals(3, log.size());
        Waits.idle(20);
        assertEquals(Arrays.asList("timedOut"), callback.events);
        assertEquals(Arrays.asList("start aa00", "read aa00:0", "start aa01", "read aa01:" + BluetoothGatt.GATT_FAILURE, "start aa02"), log);
    }

    @Test
    public void batteryLevelsNeedTwoReadingsInABandToChange() {
        List<Integer> levels = new ArrayList<>();
        BACtrackAPITest.Recorder recorder = new BACtrackAPITest.Recorder() {
            @Override public void BACtrackBatteryLevel(int level) { levels.add(level); }
        };
        MobileBreathalyzer mobile = new MobileBreathalyzer(null, null, null, null, recorder);
        for (float volts : new float[] {4.5f, 3.9f, 3.9f, 3.7f, 3.75f, 6.0f, 6.0f}) {
            mobile.updateBatteryLevel(volts);
        }
        // the first reading maps straight to a band; later ones change the level only when this and
        // the previous reading share a band (3.9 twice: 2; 3.7 after 3.9 and 3.75 after 3.7 keep it)
        assertEquals(Arrays.asList(3, 3, 2, 2, 2, 2, 4), levels);

        levels.clear();
        C6BreathalyzerApi c6 = new C6BreathalyzerApi(null, null, null, null, recorder);
        c6.handleNotification(new byte[] {(byte) 0x88, (byte) 0xDC, 0x05}); // 1.5 V
        c6.handleNotification(new byte[] {(byte) 0x88, (byte) 0x40, 0x06}); // 1.6 V
        c6.handleNotification(new byte[] {(byte) 0x88, (byte) 0x40, 0x06});
        assertEquals(Arrays.asList(3, 3, 3), levels);
    }

    @Test
    public void packetsParseAndShortOnesAreDropped() {
        BACtrackAPITest.Recorder recorder = new BACtrackAPITest.Recorder();
        MessageParser parser = new MessageParser();
        parser.parsePacket(MessageParser.buildPacket(new byte[] {(byte) 0x81, 0x05, 0x00, 0x50}), recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        parser.parsePacket(new byte[] {0x02, (byte) 0x81, 0x05, (byte) 0xE0}, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        parser.parsePacket(new byte[] {0x02, (byte) 0x82, 0x07, 0x00, (byte) 0xE0}, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        parser.parsePacket(new byte[] {0x01, (byte) 0x81, 0x02}, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        assertEquals(Arrays.asList("result:0.008", "error:7"), recorder.events);

        recorder.events.clear();
        MessageProtocol.dispatchMessage(new byte[] {5, (byte) 0x81, 0x65, 0, 0x50, 0x00, 0}, recorder);
        MessageProtocol.dispatchMessage(new byte[] {3, (byte) 0x83, 0x01, 0x00, 0}, recorder);
        MessageProtocol.dispatchMessage(new byte[] {2, (byte) 0x82, 0}, recorder);
        assertEquals(Arrays.asList("analyzing", "result:0.008"), recorder.events);
        assertTrue(MessageProtocol.isValidMessage(Arrays.copyOfRange(MessageProtocol.buildPacket(new byte[] {(byte) 0x82, 4}), 2, 6)));

        recorder.events.clear();
        C6BreathalyzerApi c6 = new C6BreathalyzerApi(null, null, null, null, recorder);
        c6.handleNotification(new byte[] {(byte) 0x85, 0x02, 0x09, 0x04});
        c6.handleNotification(new byte[] {(byte) 0x85, 0x02, 0x2C, 0x01});
        c6.handleNotification(new byte[] {(byte) 0x80, 0x0b});
        assertEquals(Arrays.asList("units:" + BACtrackUnit.BACtrackUnit_permille, "useCount:300", "error:3"), recorder.events);
    }

    @Test
    public void skynSelfTestPasses() {
        new SkynTestCallbacks().runSelfTest();
    }
}
