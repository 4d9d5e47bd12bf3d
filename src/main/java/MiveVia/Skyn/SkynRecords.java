package MiveVia.Skyn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds all of the different records that can come from Skyn devices
 */
public class SkynRecords {

  /**
   * Represents the type of a record seen in Skyn device
   */
  public enum RecordType {
    SENSORCHUNK,
    EVENT,
    TIMINGINFO,
  }

  /**
   * A base record that all records from Skyn devices inherit from
   */
  public static class SkynRecord implements Serializable {
  }

  /**
   * Timing information for a Skyn sensor
   */
  public static class TimingRecord extends SkynRecord {
    public long timestamp;
    public int sampleRate;

    TimingRecord(long timestamp, int sampleRate) {
      this.timestamp = timestamp;
      this.sampleRate = sampleRate;
    }

    @Override
    public String toString() {
      return String.format("Timing Record: [Timestamp: %d, Sample Rate: %d]", timestamp, sampleRate);
    }
  }

  /**
   * Represents a single point of sensor data from a Skyn device
   */
  public static class SamplePoint implements Serializable {

    /**
     * The computed Transdermal Alcohol Concentration in ug/L
     */
    public double tac;

    /**
     * The computed motion value in G (gravity unit)
     */
    public double motion;

    /**
     * The computed temperature in C (celsius)
     */
    public double temperature;

    protected SamplePoint(double tac, double motion, double temp) {
      this.tac = tac;
      this.motion = motion;
      this.temperature = temp;
    }

    protected SamplePoint(SamplePoint other) {
      this.tac = other.tac;
      this.motion = other.motion;
      this.temperature = other.temperature;
    }

    @Override
    public String toString() {
      return String.format("Sample Point: [TAC (ug/l): %f, Motion (G): %f, Temp (C): %f]", tac,
          motion, temperature);
    }
  }

  /**
   * Holds a group of samples from a Skyn device
   */
  public static class SensorRecord extends SkynRecord {

    /**
     * List of sample points in this group
     */
    public ArrayList<SamplePoint> samplePoints;

    /**
     * The sample rate for sensor data
     */
    public int sampleRate;

    /**
     * The timestamp of this group of samples
     */
    public long timestamp;

    SensorRecord(ArrayList<SamplePoint> samplePoints, int sampleRate, long timestamp) {
      this.samplePoints = samplePoints;
      this.sampleRate = sampleRate;
      this.timestamp = timestamp;
    }

    @Override
    public String toString() {
      return String.format("Sensor Record: [Sample Points: %s, Sample Rate: %d, Timestamp: %d]",
          Arrays.toString(samplePoints.toArray()), sampleRate, timestamp);
    }
  }

  public static class EventRecord extends SkynRecord implements Serializable {

    public static final int SHORT_PRESS = 0;
    public static final int LONG_PRESS_1 = 1;
    public static final int LONG_PRESS_2 = 2;
    public static final int PLACED_ON_CHARGER = 3;
    public static final int REMOVED_FROM_CHARGER = 4;
    public static final int FULLY_CHARGED = 5;
    public static final int POWER_RESTORED = 11;
    public static final int TIME_SYNCHRONIZED = 12;

    public int eventCode;
    public byte argument;
    public long timestamp;

    EventRecord(int code, byte argument, long timestamp) {
      this.eventCode = code;
      this.argument = argument;
      this.timestamp = timestamp;
    }

    public String describeEvent() {
      switch (eventCode) {
        case SHORT_PRESS:
          return "Short button press";
        case LONG_PRESS_1:
          return "Long button press 1";
        case LONG_PRESS_2:
          return "Long button press 2";
        case PLACED_ON_CHARGER:
          return "Placed on charger";
        case REMOVED_FROM_CHARGER:
          return "Removed from charger";
        case FULLY_CHARGED:
          return "Fully charged";
        case POWER_RESTORED:
          return "Power restored";
        case TIME_SYNCHRONIZED:
          return "Time synchronized";
        default:
          return "Unknown event (0x" + Integer.toHexString(eventCode) + ")";
      }
    }

    @Override
    public String toString() {
      return String.format("Event Record: [Event: %s, Argument: 0x%02X, Timestamp: %d]",
          describeEvent(), argument, timestamp);
    }
  }

  /**
   * Holds the calibration data parsed from a Skyn device
   */
  public static class CalibrationData implements Serializable {

    public CalibrationPoints calibrationPoints;
    public String firmwareVersion;
    public ArrayList<SkynRecord> records;

    CalibrationData(CalibrationPoints calibrationPoints, String firmwareVersion, ArrayList<SkynRecord> records) {
      this.calibrationPoints = calibrationPoints;
      this.firmwareVersion = firmwareVersion;
      this.records = records;
    }

    @Override
    public String toString() {
      return String.format("Calibration Points: [%s], Firmware Version: %s, Records: [%s]", calibrationPoints,
          firmwareVersion, Arrays.toString(records.toArray()));
    }
  }

  public static class CalibrationPoints implements Serializable {

    /**
     * High calibration concentration
     */
    public double concentrationHigh;

    /**
     * Low calibration concentration
     */
    public double concentrationLow;

    /**
     * High calibration point
     */
    public int highPoint;

    /**
     * Low calibration point
     */
    public int lowPoint;

    /**
     * Timestamp of the calibration
     */
    public long timestamp;

    int version;

    CalibrationPoints() {

    }

    CalibrationPoints(CalibrationPoints other) {
      this.concentrationHigh = other.concentrationHigh;
      this.concentrationLow = other.concentrationLow;
      this.highPoint = other.highPoint;
      this.lowPoint = other.lowPoint;
      this.timestamp = other.timestamp;
      this.version = other.version;
    }

    @Override
    public String toString() {
      return String.format(
          "Concentration High: %f, Concentration Low: %f, High Point: %d, Low Point: %d, Timestamp: %d, Version: %d",
          concentrationHigh, concentrationLow, highPoint, lowPoint, timestamp, version);
    }
  }

  /**
   * Holds a raw, unparsed record that was fetched from the Skyn device
   */
  public static class RawRecord implements Serializable {

    public String transferDatetime;
    public byte[] rawBytes;

    public RawRecord(String transferDatetime, byte[] rawTransfer) {
      this.transferDatetime = transferDatetime;
      this.rawBytes = rawTransfer;
    }

    @Override
    public String toString() {
      return String.format("SkynRawRecord: Datetime Transferred: %s, Raw Records: [%s]",
          transferDatetime, Arrays.toString(rawBytes));
    }
  }
}
