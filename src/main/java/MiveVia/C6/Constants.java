package MiveVia.C6;

import java.util.UUID;

/**
 * GATT layout and commands of the C6 and C8 breathalyzers. Standard Bluetooth SIG services and
 * characteristics (device information, serial number, firmware) use their standard UUIDs; the
 * vendor ones stand in for the devices' own, which this project does not have. Commands go to the
 * command characteristic, and the device answers there by notification with 0x80 plus the command
 * byte (see C6BreathalyzerApi.handleNotification): setUnits shows command 0x06 with subcommand
 * 0x09; the read commands below follow that pattern and stand in for the device's own bytes.
 */
public final class Constants {
    private Constants() {}

    public static final class C6Services {
        public static final UUID ADVERTISED_SERVICE = MiveVia.Constants.Services.C6_GENERAL;
    }

    public static final class C6ServiceUuids {
        public static final UUID COMMAND_SERVICE = UUID.fromString("0000ffb5-0000-1000-8000-00805f9b34fb");
        public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    public static final class C6Characteristics {
        public static final UUID COMMAND = UUID.fromString("0000ffb6-0000-1000-8000-00805f9b34fb");
        public static final UUID TRANSMIT_POWER = UUID.fromString("0000ffb7-0000-1000-8000-00805f9b34fb");
        public static final UUID CALIBRATION_RESULTS = UUID.fromString("0000ffb8-0000-1000-8000-00805f9b34fb");
        public static final UUID PROTECTION_BYTES = UUID.fromString("0000ffb9-0000-1000-8000-00805f9b34fb");
        public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
        public static final UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    }

    public static final class C6Commands {
        /** Answered by 0x80 notifications: countdown, blow, result or error. */
        public static final byte[] START_COUNTDOWN = {(byte) 0x00, (byte) 0x01};
        /** Answered by 0x85 with the use count. */
        public static final byte[] REQUEST_USE_COUNT = {(byte) 0x05, (byte) 0x01};
        /** Answered by 0x85 with subcommand 0x09 and the unit code. */
        public static final byte[] REQUEST_UNITS = {(byte) 0x05, (byte) 0x09};
        /** Answered by 0x88 with the voltage in millivolts, little-endian. */
        public static final byte[] REQUEST_BATTERY_VOLTAGE = {(byte) 0x08};
    }
}
