package MiveVia.Skyn;

import java.util.UUID;

/**
 * GATT layout of the Skyn wearable: a data service with a notifying DATA characteristic and a TX
 * characteristic for commands. Device information and battery services and characteristics and the
 * client configuration descriptor (SkynServiceUuids.SKYN_CHARACTERISTIC, which enables the DATA
 * notifications) use their standard UUIDs; the vendor ones stand in for the device's own, which
 * this project does not have.
 */
public final class Constants {
    private Constants() {}

    public static final class SkynServiceIds {
        public static final UUID DATA_SERVICE = MiveVia.Constants.Services.SKYN_SERIAL;
        public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    }

    public static final class SkynUuids {
        public static final UUID DATA = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
        public static final UUID TX = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
        public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
        public static final UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        public static final UUID HARDWARE_VERSION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }

    public static final class SkynServiceUuids {
        public static final UUID SKYN_CHARACTERISTIC = MiveVia.Constants.Services.CLIENT_CONFIG;
    }
}
