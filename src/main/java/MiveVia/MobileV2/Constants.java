package MiveVia.MobileV2;

import java.util.UUID;

/**
 * GATT layout of the second mobile breathalyzer. Standard Bluetooth SIG services, characteristics
 * and the client configuration descriptor use their standard UUIDs; the vendor ones stand in for
 * the device's own, which this project does not have.
 */
public final class Constants {
    private Constants() {}

    public static final class Services {
        public static final UUID BREATHALYZER = MiveVia.Constants.Services.MOBILEV2_BREATH;
        public static final UUID SETTINGS = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    public static final class Characteristics {
        public static final UUID COMMAND = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
        public static final UUID EVENT_MESSAGE = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_VOLTAGE = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
        public static final UUID SETTINGS = UUID.fromString("0000ffd6-0000-1000-8000-00805f9b34fb");
        public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
        public static final UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    }

    public static final class Descriptors {
        public static final UUID CLIENT_CONFIG = MiveVia.Constants.Services.CLIENT_CONFIG;
    }
}
