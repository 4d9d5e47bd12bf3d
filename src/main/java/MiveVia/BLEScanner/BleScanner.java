/*
 * Runs a Bluetooth LE scan through the adapter's LE scanner, turns each scan result into a typed
 * BACtrackDevice and reports every newly seen address to the ScanListener. Each result's raw
 * advertisement bytes are parsed into service UUIDs, and classifyDevice picks a device type from
 * those UUIDs or, failing that, from the advertised name. The scanning flag and the device map are
 * shared with the scan callback and guarded by one lock. A timeout posted on the main looper ends
 * the scan unless stopScan, a scan failure or an unavailable scanner cancels it first; retryScan
 * repeats the arguments of the last startScan.
 */
package MiveVia.BLEScanner;

import MiveVia.API.BACtrackAPI.BACtrackDevice;
import MiveVia.API.BACtrackAPI.BACtrackLogger;
import MiveVia.Constants.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static MiveVia.Constants.BACTrackDeviceType.BACTrackDeviceType_C6;
import static MiveVia.Constants.BACTrackDeviceType.BACTrackDeviceType_MOBILE;
import static MiveVia.Constants.BACTrackDeviceType.BACTrackDeviceType_MOBILEV2;
import static MiveVia.Constants.BACTrackDeviceType.BACTrackDeviceType_SKYN;
import static MiveVia.Constants.BACTrackDeviceType.BACTrackDeviceType_VIO;

public class BleScanner {

    /**
     * Receives foundDevice once per new address, scanTimedOut after the timeout stops the scan,
     * and scanFailed with the platform error code.
     */
    final ScanListener listener;
    private final BluetoothResetListener resetListener;

    public interface ScanListener {
        void foundDevice(BACtrackDevice device);

        void scanTimedOut();

        void scanFailed(int errorCode);
    }

    public interface BluetoothResetListener {
        void ScannerRequestsBluetoothReset();
    }

    public static class ScanAlreadyStartedException extends Exception {}

    public static class ScannerUnavailableException extends Exception {}

    /**
     * Guarded by lock; set only by startScan and cleared by stopScan, onScanFailed or a missing LE
     * scanner, so at most one scan runs at a time.
     */
    Boolean scanning = false;

    private final Object lock = new Object();

    BluetoothAdapter bluetoothAdapter;

    /**
     * Keyed by device address and emptied at each startScan; a later result for a known address
     * replaces the entry, so its rssi stays current.
     */
    private final Map<String, BACtrackDevice> devices = new HashMap<>();

    protected String logTag = "BACtrackAPI";
    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread whichever
     * thread started the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These three hold the last startScan arguments for retryScan; before any startScan they are
     * null and 0, and a timeout of 0 posts no timeout.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private long scanTimeout;

    /**
     * The default writes to Android Log under logTag; setLogger replaces it for every later
     * message except the debug line in classifyDevice, which calls Log directly.
     */
    private BACtrackLogger logger = new BACtrackLogger() {
        @Override
        public void logError(String logString) {
            Log.e(logTag, logString);
        }

        @Override
        public void logInfo(String logString) {
            Log.i(logTag, logString);
        }

        @Override
        public void logWarning(String logString) {
            Log.w(logTag, logString);
        }
    };

    public void setLogger(BACtrackLogger logger) {
        this.logger = logger;
    }

    /**
     * Runs on the main looper after scanTimeout ms. It stops the scan before notifying the
     * listener, who is told even when the scanner has gone.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                stopScan();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
            }
            listener.scanTimedOut();
        }
    };

    public boolean isScanning() {
        synchronized (lock) {
            return scanning;
        }
    }

    public void retryScan() throws ScanAlreadyStartedException, ScannerUnavailableException {
        logger.logInfo("Retrying scan with filters: " + scanFilters);
        startScan(scanFilters, scanSettings, scanTimeout);
    }

    /**
     * The flag is checked and set under the lock before the scanner is fetched, so a second caller
     * gets ScanAlreadyStartedException instead of starting a duplicate scan.
     */
    public void startScan(List<ScanFilter> filters, ScanSettings scanSettings, long scanTimeout) throws ScanAlreadyStartedException, ScannerUnavailableException {
        logger.logInfo("startScan with filters " + filters + " timeout=" + scanTimeout);

        synchronized (lock) {
            if (scanning) {
                throw new ScanAlreadyStartedException();
            }

            scanning = true;
            devices.clear();
            this.scanFilters = filters;
            this.scanSettings = scanSettings;
            this.scanTimeout = scanTimeout;
        }

        // A zero or negative timeout posts nothing, so the scan runs until stopScan or a failure.
        if (scanTimeout > 0) {
            // Posted before the scanner is fetched, which is why the null branch below must remove
            // it again.
            handler.postDelayed(scanTimeoutRunnable, scanTimeout);
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null) {
            // No scan started, so none is running and none can time out
            synchronized (lock) {
                scanning = false;
                handler.removeCallbacks(scanTimeoutRunnable);
            }
            throw new ScannerUnavailableException();
        }

        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
    }

    /**
     * Returns quietly when no scan is running, so calling it twice or after a failure is harmless.
     */
    public void stopScan() throws ScannerUnavailableException {
        synchronized (lock) {
            if (!scanning) {
                return;
            }
            // The flag and timeout are cleared before the scanner is fetched, so even when
            // ScannerUnavailableException is thrown the object is already in the stopped state and
            // startScan can run again.
            scanning = false;
            handler.removeCallbacks(scanTimeoutRunnable);
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null) {
            throw new ScannerUnavailableException();
        }

        bluetoothLeScanner.stopScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (lock) {
                // Clearing the flag and the timeout lets a later startScan or retryScan go ahead
                // with a timeout of its own. The listener is told about every error code,
                // including those not logged.
                scanning = false;
                handler.removeCallbacks(scanTimeoutRunnable);
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    logger.logError("Scan already started.");
                } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    // Do nothing
                } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    logger.logError("Scan feature unsupported error.");
                } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                    logger.logError("Scan internal error.");
                }
            }
            // The listener is called outside the lock, after the state has been reset.
            super.onScanFailed(errorCode);
            listener.scanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // Results that arrive after stopScan, a failure or the timeout are dropped here rather
            // than added to the cleared scan.
            if (isScanning()) {
                synchronized (lock) {
                    // MATCH_LOST results are ignored, and a result with no scan record is not
                    // classified, so neither ever reaches the device map.
                    if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                        logger.logInfo("scan result: " + result.getDevice().getName() + " " + result.getDevice().getAddress());
                        ArrayList<UUID> services;
                        ScanRecord scanRecord = result.getScanRecord();
                        if (scanRecord != null) {
                            byte[] advBytes = scanRecord.getBytes();
                            services = parseServiceUuids(advBytes);
                            classifyDevice(result.getDevice(), result.getRssi(), services);
                        }
                    }
                }
            } else {
                logger.logInfo("Scan result came in after stopScan. Ignored.");
            }

            super.onScanResult(callbackType, result);
        }
    };


    public BleScanner(BluetoothAdapter bluetoothAdapter, ScanListener listener, BluetoothResetListener resetListener) {
        super();
        this.bluetoothAdapter = bluetoothAdapter;
        this.listener = listener;
        this.resetListener = resetListener;
    }

    /**
     * The order of checks decides the type: known service UUIDs are tested first, so a device
     * advertising both MOBILEV2_BREATH and VIO_SERIAL becomes MOBILEV2. MOBILE by services also
     * needs the exact name "SmartBreathalyzer".
     */
    void classifyDevice(BluetoothDevice bluetoothDevice, int rssi, ArrayList<UUID> services) {
        logger.logInfo("deviceObservedInScan: " + bluetoothDevice);

        if (services.contains(Services.MOBILE_GENERAL)
                && services.contains(Services.MOBILE_SERIAL)
                && bluetoothDevice.getName() != null
                && bluetoothDevice.getName().equals("SmartBreathalyzer")) {
            addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_MOBILE));
        } else if (services.contains(Services.MOBILEV2_BREATH)) {
            addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_MOBILEV2));
        } else if (services.contains(Services.VIO_SERIAL)) {
            addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_VIO));
        } else if (services.contains(Services.C6_GENERAL)) {
            addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_C6));
        } else if (services.contains(Services.SKYN_SYNC_SERIAL)
                || services.contains(Services.SKYN_SERIAL)) {
            addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_SKYN));
        } else {
            // Name matching is only a fallback when no known service was advertised; for example a
            // name "bacTrack_X" gives VIO, and a null name ends the method without adding or
            // logging anything.
            String deviceName = bluetoothDevice.getName();

            if (deviceName != null) {
                if (deviceName.equals("SmartBreathalyzer")) {
                    addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_MOBILE));
                } else if (deviceName.startsWith("bacTrack")) {
                    addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_VIO));
                } else if (deviceName.startsWith("C_Family")) {
                    addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_C6));
                } else if (deviceName.startsWith("Skyn")) {
                    addDevice(new BACtrackDevice(bluetoothDevice, rssi, services, BACTrackDeviceType_SKYN));
                } else {
                    Log.d(logTag, String.format("Non-breathalyzer BLE device found: '%s' (%s)", bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                }
            }
        }
    }

    /**
     * Returns a new list, so the caller may change it without touching the scanner's map.
     */
    public ArrayList<BACtrackDevice> getDevices() {
        return new ArrayList<BACtrackDevice>(devices.values());
    }

    /**
     * Linear search for the largest rssi; with values -70, -55 and -80 the device at -55 is
     * returned. On a tie the first one in HashMap iteration order wins, which has no fixed order.
     */
    public BACtrackDevice getDeviceWithHighestRssi() {
        if (devices.size() == 0) {
            return null;
        }

        Integer highestRSSI = null;
        BACtrackDevice deviceWithHighestRSSI = null;
        for (BACtrackDevice device : devices.values()) {
            if (highestRSSI == null || device.rssi > highestRSSI) {
                deviceWithHighestRSSI = device;
                highestRSSI = device.rssi;
            }
        }
        if (deviceWithHighestRSSI == null) {
            Log.e(logTag, "deviceWithHighestRSSI is null");
            return null;
        }

        return deviceWithHighestRSSI;
    }

    /**
     * Decodes advertisement packet, looking for list of services and returns the list of UUIDs
     */
    ArrayList<UUID> parseServiceUuids(byte[] advertisementPacket) {
        // Each advertising structure is a length byte that counts the type byte plus data, then
        // the type byte, then data; only the UUID-list types are decoded and others are skipped.
        ArrayList<UUID> advertisedServices = new ArrayList<>();

        byte[] advertisedData = Arrays.copyOf(advertisementPacket, advertisementPacket.length);
        int offset = 0;

        // Stops when fewer than three bytes remain or at a zero length byte, which marks the
        // padding after the last structure.
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++] & 0xFF;
            if (len == 0)
                break;

            int type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so len > 1 means two data bytes remain; len
                    // 5 gives two UUIDs (5, then 3, then 1).
                    while (len > 1) {
                        try {
                            // The two bytes are little-endian and placed into the Bluetooth base
                            // UUID, so bytes 0x0F 0x18 give 0x180F and
                            // "0000180f-0000-1000-8000-00805f9b34fb".
                            int uuid16 = advertisedData[offset++] & 0xFF;
                            uuid16 |= ((advertisedData[offset++] & 0xFF) << 8);
                            len -= 2;
                            advertisedServices.add(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                        } catch (IndexOutOfBoundsException e) {
                            logger.logError("parseAdvertisementPacket: " + e.toString());
                            // Leaves only the inner loop; the offset is then past the array end,
                            // so the outer loop condition ends parsing.
                            break;
                        }
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer serviceIdBuffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = serviceIdBuffer.getLong();
                            long mostSignificantBits = serviceIdBuffer.getLong();
                            advertisedServices.add(new UUID(mostSignificantBits,
                                    leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                            logger.logError("parseAdvertisementPacket: " + e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            // With len 17 (type byte plus one UUID) one UUID is read and len drops
                            // to 1, ending the loop with the offset at the next structure.
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte is already consumed, so len - 1 data bytes remain to skip.
                    offset += (len - 1);
                    break;
            }
        }
        return advertisedServices;
    }

    private void addDevice(BACtrackDevice device) {
        // put returns the previous entry for the address, so the listener hears only about the
        // first result per address in a scan while later results just refresh the stored device.
        if (devices.put(device.device.getAddress(), device) == null) {
            synchronized (lock) {
                // The lock is already held by onScanResult and Java monitors are reentrant; the
                // listener runs while holding it, so a slow foundDevice delays other threads in
                // startScan, stopScan and isScanning.
                listener.foundDevice(device);
            }
        }
    }
}
