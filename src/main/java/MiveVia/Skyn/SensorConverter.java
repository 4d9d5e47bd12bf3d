/*
 * Turns raw integer sensor readings into physical values with stateless static methods.
 * Temperature and motion each use a formula picked by the firmware major version. The reading goes
 * through a two-point linear calibration, is clipped at zero and is multiplied by one million.
 */
package MiveVia.Skyn;

public class SensorConverter {
    public static double toTemperature(int value, int majorVersion) {
        if (majorVersion >= 4) {
            // Firmware 4 and later: Steinhart-Hart thermistor equation
            double reading = (65535.0 / value - 1.0) * 75000.0;
            reading = 1.0 / (Math.log(reading) * 2.1976186e-4 + 8.07443675e-4 + Math.pow(Math.log(reading), 2.0) * (-1.23602784e-6)
                    + Math.pow(Math.log(reading), 3.0) * 1.18151526e-7) - 273.15;
            return reading;
        } else {
            // Earlier firmware: quadratic fit of the sensor voltage
            double temperature = value * 1000.0;

            temperature = temperature * 0.6 / 2048.0;
            return -7.857923e-6 * temperature * temperature + temperature * (-0.1777501e0) + 204.6398e0;
        }
    }

    public static double scaleSensorValue(int value, int majorVersion) {
        // Versions below 3 scale by 0.064 and the rest by 0.001, so a raw 1000 gives 64.0 or 1.0.
        return value * (majorVersion < 3 ? 0.064 : 0.001);
    }

    public static double toCalibratedValue(int value, SkynRecords.CalibrationPoints calibration) {
        // The line runs through (lowPoint, concentrationLow) and (highPoint, concentrationHigh),
        // so callers must keep the two points different. Example: points 100 and 200 with 0 and
        // 0.0002 give slope 0.000002 and offset -0.0002, so a value of 150 becomes 100.
        double slope = (calibration.concentrationHigh - calibration.concentrationLow) / (calibration.highPoint - calibration.lowPoint);
        double offset = calibration.concentrationHigh - slope * calibration.highPoint;

        // Clip to zero, then convert to parts per million
        double result = value * slope + offset;

        result = Math.max(result, 0);
        result *= 1000000;

        return result;
    }
}
