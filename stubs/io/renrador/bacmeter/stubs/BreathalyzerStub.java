/*
 * Plays one BLE breathalyzer of a chosen family inside Robolectric's Bluetooth. inRange builds the
 * device and registers a scan result whose advertisement carries the family's service UUIDs and
 * name. It also installs a GATT interceptor, so the app's connect lands in accept, which publishes
 * the table from buildGattTable and puts relay in place of the app's callback. relay reposts each
 * callback it receives to the app through a main-looper Handler, so the app sees it only when that
 * looper runs. A write the family takes as a start command calls runTest, which queues countdown
 * frames followed by either the failWith error or the blow frames and the result() reading, and
 * play sends one every STEP_MS. generation rises on each connection change and every queued step
 * and heartbeat checks it, so a disconnect drops whatever was still pending.
 */
package io.renrador.bacmeter.stubs;

import static org.robolectric.Shadows.shadowOf;

import MiveVia.C6.Constants.C6Characteristics;
import MiveVia.C6.Constants.C6ServiceUuids;
import MiveVia.Constants.Services;
import MiveVia.Mobile.Constants.CharacteristicUuids;
import MiveVia.Mobile.Constants.MainServiceUuids;
import MiveVia.Mobile.MessageParser;
import MiveVia.MobileV2.Constants.Characteristics;
import MiveVia.Skyn.Constants.SkynServiceIds;
import MiveVia.Skyn.Constants.SkynUuids;
import MiveVia.VIO.Constants.VioCharacteristicUuids;
import MiveVia.VIO.Constants.VioGattUuids;
import MiveVia.VIO.MessageProtocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a breathalyzer (the device itself is not here): a plain BLE peripheral plugged into
 * Robolectric's Bluetooth for one device family. It advertises the family's services and name,
 * serves its GATT table (serial, firmware and battery reads), and when the family's start command
 * is written it sends what that family's driver parses: countdown, blow start, blow, analyzing and
 * the BAC result it is given, or the error it is given. Every event reaches the app later on the
 * main looper, as a real device's would. Mobile and C6/C8 drivers time the blow on the wall clock,
 * so those families wait that long before analyzing.
 */
public final class BreathalyzerStub {

    public enum Family { MOBILE, MOBILEV2, VIO, C6, C8, SKYN }

    private static final long STEP_MS = 300;
    private static final long HEARTBEAT_MS = 2000;

    public final Family family;
    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> notifying = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private boolean testRunning;
    private float bac = 0.042f;
    private Integer errorCode;
    private int generation;

    /** Puts a breathalyzer of the given family in range: the next scan finds it. */
    public static BreathalyzerStub inRange(Context context, Family family, String address, int rssi) {
        BreathalyzerStub stub = new BreathalyzerStub(context, family, address);
        ScanRecord record = ScanRecord.parseFromBytes(stub.advertisement());
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(stub.device, record, rssi, 0L));
        return stub;
    }

    private BreathalyzerStub(Context context, Family family, String address) {
        this.family = family;
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name());
        buildGattTable();
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The BAC the next test ends with. */
    public BreathalyzerStub result(float bac) {
        this.bac = bac;
        this.errorCode = null;
        return this;
    }

    /** The next test ends after its countdown with this error, in the family's own code. */
    public BreathalyzerStub failWith(int deviceErrorCode) {
        this.errorCode = deviceErrorCode;
        return this;
    }

    public boolean isConnected() {
        return connected;
    }

    private String name() {
        switch (family) {
            case MOBILE: return "SmartBreathalyzer";
            case MOBILEV2: return "SmartBreathalyzerV2";
            case VIO: return "bacTrack VIO";
            case SKYN: return "Skyn";
            default: return "C_Family " + family;
        }
    }

    private String serial() {
        switch (family) {
            case C6: return "0C6-10042";
            case C8: return "1C8-20042";
            default: return family + "-30042";
        }
    }

    private List<UUID> advertisedServices() {
        switch (family) {
            case MOBILE: return Arrays.asList(Services.MOBILE_GENERAL, Services.MOBILE_SERIAL);
            case MOBILEV2: return Arrays.asList(Services.MOBILEV2_BREATH);
            case VIO: return Arrays.asList(Services.VIO_SERIAL);
            case SKYN: return Arrays.asList(Services.SKYN_SERIAL);
            default: return Arrays.asList(Services.C6_GENERAL);
        }
    }

    /** Flags, the complete list of 16-bit service UUIDs and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        List<UUID> uuids = advertisedServices();
        out.write(1 + 2 * uuids.size());
        out.write(0x03);
        for (UUID uuid : uuids) {
            int short16 = (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
            out.write(short16 & 0xFF);
            out.write(short16 >> 8);
        }
        byte[] name = name().getBytes(StandardCharsets.UTF_8);
        out.write(1 + name.length);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private void buildGattTable() {
        byte[] serial = serial().getBytes(StandardCharsets.US_ASCII);
        byte[] firmware = "4.1".getBytes(StandardCharsets.US_ASCII);
        byte[] rawVoltage = {(byte) 100}; // 3.0 V + 100 x 0.012 V = 4.2 V
        switch (family) {
            case MOBILE:
                service(MainServiceUuids.MAIN_SERVICE).characteristic(CharacteristicUuids.SERIAL_NUMBER, READ, serial);
                service(MainServiceUuids.BATTERY_SERVICE).characteristic(CharacteristicUuids.BATTERY_VOLTAGE, READ, rawVoltage);
                service(MainServiceUuids.DEVICE_INFO_SERVICE).characteristic(CharacteristicUuids.FIRMWARE_VERSION, READ, firmware);
                service(MainServiceUuids.SECONDARY_SERVICE)
                        .characteristic(CharacteristicUuids.COMMAND, WRITE, null)
                        .characteristic(CharacteristicUuids.RESPONSE, READ | NOTIFY, null);
                break;
            case MOBILEV2:
                service(MiveVia.MobileV2.Constants.Services.BREATHALYZER)
                        .characteristic(Characteristics.COMMAND, WRITE, null)
                        .characteristic(Characteristics.EVENT_MESSAGE, READ | NOTIFY, null);
                service(MiveVia.MobileV2.Constants.Services.BATTERY).characteristic(Characteristics.BATTERY_VOLTAGE, READ, rawVoltage);
                service(MiveVia.MobileV2.Constants.Services.DEVICE_INFORMATION)
                        .characteristic(Characteristics.SERIAL_NUMBER, READ, serial)
                        .characteristic(Characteristics.FIRMWARE_VERSION, READ, firmware);
                break;
            case VIO:
                service(VioCharacteristicUuids.SERIAL_SERVICE)
                        .characteristic(VioGattUuids.SERIAL_DATA_CHARACTERISTIC, NOTIFY, null)
                        .characteristic(VioGattUuids.SERIAL_WRITE_CHARACTERISTIC, WRITE, null);
                service(VioCharacteristicUuids.FIRMWARE_SERVICE).characteristic(VioGattUuids.FIRMWARE_VERSION_CHARACTERISTIC, READ, firmware);
                break;
            case SKYN:
                service(SkynServiceIds.DATA_SERVICE)
                        .characteristic(SkynUuids.DATA, NOTIFY, null)
                        .characteristic(SkynUuids.TX, WRITE, null);
                service(SkynServiceIds.DEVICE_INFORMATION_SERVICE)
                        .characteristic(SkynUuids.SERIAL_NUMBER, READ, serial)
                        .characteristic(SkynUuids.FIRMWARE_VERSION, READ, firmware);
                service(SkynServiceIds.BATTERY_SERVICE).characteristic(SkynUuids.BATTERY_LEVEL, READ, new byte[] {80});
                break;
            default:
                service(C6ServiceUuids.COMMAND_SERVICE).characteristic(C6Characteristics.COMMAND, WRITE | NOTIFY, null);
                service(C6ServiceUuids.DEVICE_INFO_SERVICE)
                        .characteristic(C6Characteristics.SERIAL_NUMBER, READ, serial)
                        .characteristic(C6Characteristics.FIRMWARE_VERSION, READ, firmware);
                break;
        }
    }

    private final class ServiceBuilder {
        final BluetoothGattService service;

        ServiceBuilder(UUID uuid) {
            service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
        }

        ServiceBuilder characteristic(UUID uuid, int properties, byte[] value) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(Services.CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                notifying.put(uuid, characteristic);
            }
            if (value != null) {
                characteristic.setValue(value);
            }
            service.addCharacteristic(characteristic);
            return this;
        }
    }

    private ServiceBuilder service(UUID uuid) {
        return new ServiceBuilder(uuid);
    }

    /** A new connection from the app: serve the GATT table and answer a moment later. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Hands each GATT event to the app on a later turn of the main looper and acts on writes. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            generation++;
            testRunning = false;
            if (connected && family == Family.VIO) {
                heartbeat(generation);
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            handler.post(() -> {
                app.onCharacteristicWrite(g, c, status);
                onWrite(c.getUuid(), written);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }
    };

    private void onWrite(UUID uuid, byte[] value) {
        switch (family) {
            case MOBILE:
                if (uuid.equals(CharacteristicUuids.COMMAND) && value.length > 2 && value[1] == 0x72) runTest();
                break;
            case MOBILEV2:
                if (uuid.equals(Characteristics.COMMAND) && value.length > 1 && value[1] == 0x72) runTest();
                break;
            case VIO:
                if (uuid.equals(VioGattUuids.SERIAL_WRITE_CHARACTERISTIC)) runTest();
                break;
            case SKYN:
                // status: time, frequency, contact, impedance
                send(SkynUuids.DATA, new byte[] {(byte) 0x80, 0, 10, 1, 0});
                break;
            default:
                if (value[0] == 0x00) {
                    runTest();
                } else if (value[0] == 0x08) {
                    send(C6Characteristics.COMMAND, new byte[] {(byte) 0x88, (byte) 0x3C, (byte) 0x0F}); // 3900 mV
                }
                break;
        }
    }

    private void send(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = notifying.get(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** VIO reports its status every two seconds while idle; its driver counts silence as a disconnect. */
    private void heartbeat(int connection) {
        handler.postDelayed(() -> {
            if (connected && connection == generation) {
                if (!testRunning) {
                    send(VioGattUuids.SERIAL_DATA_CHARACTERISTIC, MessageProtocol.buildPacket(new byte[] {(byte) 0x81, 0x60, 0}));
                }
                heartbeat(connection);
            }
        }, HEARTBEAT_MS);
    }

    private void runTest() {
        if (testRunning) return;
        testRunning = true;
        List<byte[]> steps = new ArrayList<>();
        for (int seconds = 3; seconds >= 1; seconds--) {
            steps.add(countdown(seconds));
        }
        long blowMs = 0;
        if (errorCode != null) {
            steps.add(error(errorCode));
        } else {
            steps.add(frame(0x02, 0));
            steps.addAll(blow());
            // the Mobile and C6/C8 drivers run the blow on their own wall-clock timers
            blowMs = family == Family.MOBILE ? 3900 : family == Family.C6 || family == Family.C8 ? 4200 : 0;
            steps.add(null);
            if (family != Family.C6 && family != Family.C8) {
                steps.add(frame(0x04, 0));
            }
            steps.add(result());
        }
        play(steps, 0, generation, blowMs);
    }

    private void play(List<byte[]> steps, int index, int connection, long blowMs) {
        if (index >= steps.size()) {
            testRunning = false;
            return;
        }
        long wallClockStart = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connection != generation) return;
                byte[] step = steps.get(index);
                if (step == null && System.currentTimeMillis() - wallClockStart < blowMs) {
                    handler.postDelayed(this, 50);
                    return;
                }
                if (step != null) {
                    send(dataCharacteristic(), step);
                }
                play(steps, index + 1, connection, blowMs);
            }
        }, STEP_MS);
    }

    private UUID dataCharacteristic() {
        switch (family) {
            case MOBILE: return CharacteristicUuids.RESPONSE;
            case MOBILEV2: return Characteristics.EVENT_MESSAGE;
            case VIO: return VioGattUuids.SERIAL_DATA_CHARACTERISTIC;
            default: return C6Characteristics.COMMAND;
        }
    }

    private byte[] countdown(int seconds) {
        if (family == Family.VIO) return vio(0x81, 0x61, seconds * 3 - 1);
        return frame(0x01, seconds);
    }

    private List<byte[]> blow() {
        List<byte[]> frames = new ArrayList<>();
        if (family == Family.MOBILEV2) {
            for (int left = 5; left >= 0; left--) {
                frames.add(frame(0x03, left));
            }
        } else {
            frames.add(frame(0x03, 0));
        }
        return frames;
    }

    /** A status frame of the family: mobile frames carry the value at offset 4, C6 at offset 2. */
    private byte[] frame(int type, int value) {
        switch (family) {
            case MOBILE:
            case MOBILEV2:
                return MessageParser.buildPacket(new byte[] {(byte) 0x81, (byte) type, 0, 0, (byte) value});
            case VIO:
                return vio(0x81, 0x60 | type, 0);
            default:
                return new byte[] {(byte) 0x80, (byte) type, (byte) value};
        }
    }

    private byte[] result() {
        switch (family) {
            case MOBILE:
            case MOBILEV2: {
                int tenThousandths = Math.round(bac * 10000);
                return MessageParser.buildPacket(new byte[] {(byte) 0x81, 0x05, (byte) (tenThousandths >> 8), (byte) tenThousandths});
            }
            case VIO: {
                int tenThousandths = Math.round(bac * 10000);
                return MessageProtocol.buildPacket(new byte[] {(byte) 0x81, 0x65, 0, (byte) tenThousandths, (byte) (tenThousandths >> 8)});
            }
            default: {
                int thousandths = Math.round(bac * 1000);
                return new byte[] {(byte) 0x80, 0x06, 0, (byte) (thousandths >> 8), (byte) thousandths};
            }
        }
    }

    private byte[] error(int code) {
        switch (family) {
            case MOBILE:
            case MOBILEV2: return MessageParser.buildPacket(new byte[] {(byte) 0x82, (byte) code});
            case VIO: return vio(0x82, code, 0);
            default: return new byte[] {(byte) 0x80, (byte) code};
        }
    }

    private static byte[] vio(int command, int status, int value) {
        return MessageProtocol.buildPacket(new byte[] {(byte) command, (byte) status, (byte) value});
    }
}
