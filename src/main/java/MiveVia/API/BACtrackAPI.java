/*
 * Runs the whole connection: connectToNearestBreathalyzer starts a BleScanner, and when its scan
 * times out, scanListener hands the strongest device to connectToDevice. That call builds a fresh
 * CommandQueue around gattEvents and queues the connect. Once connected, createDriver makes the
 * family driver and service discovery is queued. After discovery, enableNotifications queues the
 * descriptor write, and mobile-family drivers are then told they are connected. The fields gatt,
 * device and c6 are shared by every step, c6 is checked before device throughout, and
 * onDisconnected clears all three.
 */
package MiveVia.API;

import MiveVia.BLEScanner.BleScanner;
import MiveVia.C6.C6BreathalyzerApi;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.Services;
import MiveVia.Mobile.MobileBreathalyzer;
import MiveVia.MobileV2.MobileV2Api;
import MiveVia.Skyn.SkynDevice;
import MiveVia.VIO.VioBreathalyzer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The library's entry point: finds the nearest breathalyzer (or takes a given one), connects, runs
 * the driver of its family with every GATT event passed through one CommandQueue, turns on the
 * driver's notifications, and offers the test, serial, battery and disconnect calls. Everything it
 * and the drivers learn is reported through BACtrackApiCallbacks.
 */
public class BACtrackAPI implements Command.CommandCallback {

    public interface BACtrackLogger {
        void logError(String logString);

        void logInfo(String logString);

        void logWarning(String logString);
    }

    /** A breathalyzer seen in a scan, with the family its advertisement says. */
    public static class BACtrackDevice {
        public final BluetoothDevice device;
        /**
         * Signal strength at discovery; after a scan, the device with the highest value is the one
         * connected.
         */
        public final int rssi;
        public final ArrayList<UUID> services;
        /**
         * Selects the driver in createDriver.
         */
        public final BACTrackDeviceType type;

        public BACtrackDevice(BluetoothDevice device, int rssi, ArrayList<UUID> services, BACTrackDeviceType type) {
            this.device = device;
            this.rssi = rssi;
            this.services = services;
            this.type = type;
        }
    }

    private static final String TAG = "BACtrackAPI";
    /**
     * Passed to startScan as the length of the scan before scanTimedOut runs.
     */
    static final long SCAN_TIMEOUT_MS = 3000;
    /**
     * Extra scans allowed after an empty one: with 1, two empty scans in a row end in
     * BACtrackConnectionTimeout.
     */
    private static final int SCAN_RETRIES = 1;

    private final Context context;
    private final BACtrackApiCallbacks callbacks;
    private BleScanner scanner;
    /**
     * Reset by every connectToNearestBreathalyzer and counted down in scanTimedOut.
     */
    private int scanRetriesLeft;
    /**
     * Replaced on every connectToDevice; gattEvents is the callback this queue passes events on
     * to.
     */
    private CommandQueue commandQueue;
    /**
     * Set when connectGatt returns and again when the connection comes up; nulled in
     * onDisconnected, after which disconnect does nothing.
     */
    private BluetoothGatt gatt;
    /**
     * The device being connected; the connect command and createDriver both read it.
     */
    private BACtrackDevice target;
    /** The driver of a mobile, mobile V2, VIO or Skyn device; c6 holds a C6 or C8 driver instead. */
    private BreathalyzerDevice device;
    /**
     * Checked before device in every public operation and GATT event.
     */
    private BreathalyzerApi c6;

    public BACtrackAPI(Context context, BACtrackApiCallbacks callbacks) {
        // Keeps the application context, which outlives any activity or service that created this
        // API.
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    /**
     * Scans for breathalyzers and, when the scan times out, connects to the one with the highest
     * RSSI. With none found the scan is retried once, then BACtrackConnectionTimeout is reported.
     */
    public void connectToNearestBreathalyzer() {
        // Either the manager or its adapter can be null on a device without Bluetooth; both cases
        // end in BACtrackConnectionTimeout.
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            Log.e(TAG, "No Bluetooth adapter");
            callbacks.BACtrackConnectionTimeout();
            return;
        }
        // The scanner reports to scanListener; its request for a Bluetooth reset is only logged.
        scanner = new BleScanner(adapter, scanListener, () -> Log.w(TAG, "Scanner requests a Bluetooth reset"));
        scanRetriesLeft = SCAN_RETRIES;
        // Low-latency mode spends more power to find devices faster within the short scan window.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(null, settings, SCAN_TIMEOUT_MS);
        } catch (BleScanner.ScanAlreadyStartedException e) {
            // A scan already in progress keeps its listener, so its own timeout still leads to a
            // connection or a timeout report; nothing is reported here.
            Log.w(TAG, "Scan already running");
        } catch (BleScanner.ScannerUnavailableException e) {
            Log.e(TAG, "Bluetooth LE scanner unavailable");
            callbacks.BACtrackConnectionTimeout();
        }
    }

    /**
     * Each find is passed on to the app at once, but the choice of device waits for the timeout.
     */
    private final BleScanner.ScanListener scanListener = new BleScanner.ScanListener() {
        @Override
        public void foundDevice(BACtrackDevice found) {
            callbacks.BACtrackFoundBreathalyzer(found);
        }

        @Override
        public void scanTimedOut() {
            BACtrackDevice nearest = scanner.getDeviceWithHighestRssi();
            if (nearest != null) {
                connectToDevice(nearest);
                return;
            }
            // Post-decrement: with SCAN_RETRIES 1, the first empty timeout sees 1 > 0, rescans and
            // leaves 0; the second sees 0 > 0, which is false, and falls to the timeout report.
            if (scanRetriesLeft-- > 0) {
                try {
                    scanner.retryScan();
                    return;
                } catch (BleScanner.ScanAlreadyStartedException | BleScanner.ScannerUnavailableException e) {
                    // A retry that cannot start falls through to the timeout report below.
                    Log.e(TAG, "Scan retry failed", e);
                }
            }
            callbacks.BACtrackConnectionTimeout();
        }

        @Override
        public void scanFailed(int errorCode) {
            // A failed scan is not retried.
            Log.e(TAG, "Scan failed: " + errorCode);
            callbacks.BACtrackConnectionTimeout();
        }
    };

    /** Connects to the given breathalyzer and runs the driver of its family. */
    public void connectToDevice(BACtrackDevice breathalyzer) {
        // Set before queuing, because the connect command and createDriver both read it.
        target = breathalyzer;
        commandQueue = new CommandQueue(gattEvents);
        // Created with a null gatt, since none exists yet; start uses BACtrackAPI's field instead.
        commandQueue.enqueue(new Command(this, null) {
            @Override
            protected boolean start() {
                // connectGatt gets the queue's callback, so real GATT events pass through the
                // queue before reaching gattEvents; autoConnect false asks for a direct
                // connection.
                BACtrackAPI.this.gatt = target.device.connectGatt(context, false, gattCallback);
                return BACtrackAPI.this.gatt != null;
            }

            @Override
            protected void complete(int status) {
                // A refused connect or a timeout is reported as a disconnect, which gattEvents
                // turns into onDisconnected and BACtrackDisconnected. gatt may be null here, and
                // onDisconnected allows that.
                gattCallback.onConnectionStateChange(BACtrackAPI.this.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    public void disconnect() {
        // Only asks for the link to drop; cleanup waits for the STATE_DISCONNECTED event.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * False while no driver is attached, that is, before the connection is up or after a
     * disconnect; otherwise it returns the driver's answer.
     */
    public boolean startCountdown() {
        if (c6 != null) {
            return c6.startCountdown();
        }
        return device != null && device.startCountdown();
    }

    /**
     * Same dispatch as startCountdown; the serial number itself arrives through the callbacks.
     */
    public boolean getSerialNumber() {
        if (c6 != null) {
            return c6.getSerialNumber();
        }
        return device != null && device.readSerial();
    }

    /**
     * The C6 driver reads voltage, while the other families answer through their battery-level
     * chain.
     */
    public boolean getBreathalyzerBatteryVoltage() {
        if (c6 != null) {
            return c6.getBatteryVoltage();
        }
        return device != null && device.readBatteryLevel();
    }

    /**
     * Called on each successful connection before discovery is queued, so a driver exists when
     * discovery completes.
     */
    private void createDriver(BluetoothGatt connected) {
        // MOBILE, MOBILEV2, VIO and SKYN get a BreathalyzerDevice in device; the C6 and C8 values
        // reach default.
        switch (target.type) {
            case BACTrackDeviceType_MOBILE:
                device = new MobileBreathalyzer(context, commandQueue, this, connected, callbacks);
                break;
            case BACTrackDeviceType_MOBILEV2:
                device = new MobileV2Api(context, commandQueue, this, connected, callbacks);
                break;
            case BACTrackDeviceType_VIO:
                device = new VioBreathalyzer(context, commandQueue, this, connected, callbacks);
                break;
            case BACTrackDeviceType_SKYN:
                device = new SkynDevice(context, commandQueue, this, connected, callbacks);
                break;
            default:
                // C6 and C8 share one driver, which tells them apart by the serial number
                c6 = new C6BreathalyzerApi(context, commandQueue, this, connected, callbacks);
                break;
        }
    }

    /** Enables notifications on the driver's characteristic; the descriptor write is queued. */
    private void enableNotifications() {
        // Each UUID comes from whichever driver is set; for C6 and C8 the descriptor is always the
        // standard Client Characteristic Configuration one.
        UUID serviceUuid = c6 != null ? c6.getServiceUuid() : device.getNotificationServiceUuid();
        UUID characteristicUuid = c6 != null ? c6.getCharacteristicUuid() : device.getNotificationCharacteristicUuid();
        UUID descriptorUuid = c6 != null ? Services.CLIENT_CONFIG : device.getNotificationDescriptorUuid();
        // A missing service or characteristic turns the rest of the chain to null instead of
        // throwing.
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUuid);
        // Without the descriptor no notifications are turned on, yet mobile-family drivers are
        // still told they are connected; a C6 or C8 gets no report from here.
        if (descriptor == null) {
            Log.e(TAG, "Notification characteristic " + characteristicUuid + " not found");
            reportConnected();
            return;
        }
        // Enables delivery on the Android side; the descriptor write below tells the device itself
        // to start notifying.
        gatt.setCharacteristicNotification(characteristic, true);
        // Queued, because Android runs one GATT operation at a time per connection.
        commandQueue.enqueue(new Command(this, gatt) {
            @Override
            protected boolean start() {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            protected void complete(int status) {
                // A refused or timed-out write still reaches onDescriptorWrite with GATT_FAILURE,
                // so the connected report for mobile families follows even then.
                gattCallback.onDescriptorWrite(gatt, descriptor, status);
            }
        });
    }

    /** C6 and C8 report the connection themselves, once their serial number is read. */
    private void reportConnected() {
        // Does nothing for C6 and C8, whose driver leaves device null.
        if (device != null) {
            device.onConnected();
        }
    }

    private void onDisconnected(BluetoothGatt disconnected) {
        // Drivers hear of the disconnect before their references are dropped; the C6 driver also
        // gets cleanup, after onDisconnect.
        if (device != null) {
            device.onDisconnected();
        }
        if (c6 != null) {
            c6.onDisconnect();
            c6.cleanup();
        }
        device = null;
        c6 = null;
        gatt = null;
        commandQueue.clear();
        if (disconnected != null) {
            // Releases the Android GATT client; disconnected is null when connectGatt itself
            // returned null.
            disconnected.close();
        }
        // Reported after all state is reset, so a connect started from this callback begins with
        // no driver and no gatt.
        callbacks.BACtrackDisconnected();
    }

    /** Every GATT event, after the CommandQueue has seen it. */
    private final BluetoothGattCallback gattEvents = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connected state with a failing status is ignored; only STATE_DISCONNECTED leads to
            // cleanup.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Takes the handle the event carries in place of the one connectGatt returned.
                gatt = g;
                createDriver(g);
                // Discovery is queued only after the driver exists.
                commandQueue.enqueue(new Command(BACtrackAPI.this, g) {
                    @Override
                    protected boolean start() {
                        // gatt here is the command's own field, the g it was built with, which
                        // hides BACtrackAPI's field of the same name.
                        return gatt.discoverServices();
                    }

                    @Override
                    protected void complete(int status) {
                        // A refused or timed-out discovery arrives as GATT_FAILURE, which logs and
                        // ends the setup.
                        gattCallback.onServicesDiscovered(gatt, status);
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // On failure the link stays up, but with no notifications and no connected report.
            if (status != BluetoothGatt.GATT_SUCCESS || (device == null && c6 == null)) {
                Log.e(TAG, "Service discovery failed: " + status);
                return;
            }
            if (c6 != null) {
                c6.processServicesDiscovered(g, status);
            } else {
                device.onServicesDiscovered(g, status);
            }
            // Runs after the driver has seen the services, so the driver's UUID getters are asked
            // only then.
            enableNotifications();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are only logged and are not passed to any driver.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Read of " + characteristic.getUuid() + " failed: " + status);
            } else if (c6 != null) {
                c6.processCharacteristicRead(g, characteristic, status);
            } else if (device != null) {
                device.onCharacteristicRead(g, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Writes, unlike reads, reach the driver whatever their status.
            if (c6 != null) {
                c6.processCharacteristicWrite(g, characteristic, status);
            } else if (device != null) {
                device.onCharacteristicWrite(g, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (c6 != null) {
                c6.processNotification(g, characteristic);
            } else if (device != null) {
                device.onCharacteristicChanged(g, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // C6 and C8 drivers decide for themselves when to report the connection; for the other
            // families it is reported right after the driver sees the write, whether or not the
            // write succeeded.
            if (c6 != null) {
                c6.processDescriptorWrite(g, descriptor, status);
            } else if (device != null) {
                device.onDescriptorWrite(g, descriptor, status);
                reportConnected();
            }
        }
    };

    /**
     * Nothing to do: the queue moves on through the GATT event itself.
     */
    @Override
    public void commandComplete(Command command) {
    }

    @Override
    public void commandFailed(Command command) {
        // Command.run follows this with complete(GATT_FAILURE), so the matching GATT event still
        // reaches gattEvents.
        Log.e(TAG, "GATT command could not start: " + command.getClass().getSimpleName());
    }

    @Override
    public void commandTimedOut(Command command) {
        // Command.onTimeout also calls complete(GATT_FAILURE) afterwards, so the setup step sees a
        // failed event rather than waiting.
        Log.e(TAG, "GATT command timed out: " + command.getClass().getSimpleName());
    }

    @Override
    public void commandCancelled(Command command) {
    }
}
