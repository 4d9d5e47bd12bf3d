package MiveVia.Constants;

/**
 * Measurement units. The declaration order is the device's unit code: C6BreathalyzerApi reads a
 * unit reply as values()[code] and sends codes 0, 1, 4, 11 and 12. The codes between them name
 * units this library does not use; they hold their places.
 */
public enum BACtrackUnit {
    BACtrackUnit_bac,
    BACtrackUnit_mgL,
    BACtrackUnit_code2,
    BACtrackUnit_code3,
    BACtrackUnit_permille,
    BACtrackUnit_code5,
    BACtrackUnit_code6,
    BACtrackUnit_code7,
    BACtrackUnit_code8,
    BACtrackUnit_code9,
    BACtrackUnit_code10,
    BACtrackUnit_permilleByMass,
    BACtrackUnit_mg
}
