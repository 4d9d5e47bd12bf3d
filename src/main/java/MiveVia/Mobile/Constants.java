package MiveVia.Mobile;

import java.util.UUID;

/**
 * GATT layout and commands of the mobile breathalyzer. Standard Bluetooth SIG services and
 * characteristics (device information, battery, serial number, firmware) use their standard UUIDs;
 * the vendor ones stand in for the device's own, which this project does not have. The command
 * bytes are taken from the protocol the drivers show: STATUS_REQUEST is the body that
 * MobileV2Api.sendStartCommand frames (0x72 0x03), the request that starts a test's status
 * packets; READ_STATE_COMMAND stands in.
 */
public final class Constants {
    private Constants() {}

    public static final class MainServiceUuids {
        public static final UUID MAIN_SERVICE = MiveVia.Constants.Services.MOBILE_GENERAL;
        public static final UUID SECONDARY_SERVICE = MiveVia.Constants.Services.MOBILE_SERIAL;
        public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    public static final class DeviceInfoServiceUuids {
        public static final UUID SERVICE = MainServiceUuids.DEVICE_INFO_SERVICE;
    }

    public static final class CharacteristicUuids {
        public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
        public static final UUID FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_VOLTAGE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
        public static final UUID TRANSMIT_POWER = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
        public static final UUID CALIBRATION = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
        public static final UUID PROTECTION = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
        public static final UUID COMMAND = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
        public static final UUID RESPONSE = UUID.fromString("0000ffe7-0000-1000-8000-00805f9b34fb");
        public static final UUID STATE = UUID.fromString("0000ffe8-0000-1000-8000-00805f9b34fb");
        public static final UUID OPTION = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
        public static final UUID MODE = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");
        public static final UUID FLAGS = UUID.fromString("0000ffeb-0000-1000-8000-00805f9b34fb");
    }

    public static final class CommandConstants {
        public static final byte[] STATUS_REQUEST = {(byte) 0x72, (byte) 0x03};
    }

    public static final class ControlServiceUuids {
        public static final byte[] READ_STATE_COMMAND = {(byte) 0x01};
    }
}
