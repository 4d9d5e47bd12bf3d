package MiveVia.Constants;

import java.util.UUID;

/**
 * Services that the scanner classifies devices by. The vendor UUIDs here stand in for the devices'
 * own, which this project does not have: each is a distinct 16-bit UUID on the Bluetooth base.
 * CLIENT_CONFIG is the standard Client Characteristic Configuration descriptor.
 */
public final class Services {
    public static final UUID MOBILE_GENERAL = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID MOBILE_SERIAL = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID MOBILEV2_BREATH = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID VIO_SERIAL = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID C6_GENERAL = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final UUID SKYN_SERIAL = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    public static final UUID SKYN_SYNC_SERIAL = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Services() {}
}
