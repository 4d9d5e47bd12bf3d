package MiveVia.VIO;

import java.util.UUID;

/**
 * GATT layout of the VIO breathalyzer: a serial service whose data characteristic notifies framed
 * messages and whose write characteristic takes them. The firmware characteristic, its device
 * information service and the client configuration descriptor (VioServiceUuids.CHARACTERISTIC,
 * which enables the data notifications) use their standard UUIDs; the vendor ones stand in for the
 * device's own, which this project does not have.
 */
public final class Constants {
    private Constants() {}

    public static final class VioCharacteristicUuids {
        public static final UUID SERIAL_SERVICE = MiveVia.Constants.Services.VIO_SERIAL;
        public static final UUID FIRMWARE_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    public static final class VioGattUuids {
        public static final UUID SERIAL_DATA_CHARACTERISTIC = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
        public static final UUID SERIAL_WRITE_CHARACTERISTIC = UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb");
        public static final UUID FIRMWARE_VERSION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    }

    public static final class VioServiceUuids {
        public static final UUID CHARACTERISTIC = MiveVia.Constants.Services.CLIENT_CONFIG;
    }
}
