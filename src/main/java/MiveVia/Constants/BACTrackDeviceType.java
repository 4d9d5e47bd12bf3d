/*
 * Families a scanned breathalyzer is sorted into; createDriver picks each driver by them.
 */
package MiveVia.Constants;

public enum BACTrackDeviceType {
    BACTrackDeviceType_MOBILE,
    BACTrackDeviceType_MOBILEV2,
    BACTrackDeviceType_VIO,
    BACTrackDeviceType_C6,
    BACTrackDeviceType_C8,
    BACTrackDeviceType_SKYN
}
