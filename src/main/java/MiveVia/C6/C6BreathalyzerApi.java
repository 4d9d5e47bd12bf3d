/*
 * Drives a C6 or C8 breathalyzer over a Bluetooth GATT connection: requests go out as read or
 * write commands placed on a shared command queue, and replies come back through
 * processCharacteristicRead and processNotification. Most device commands are byte arrays written
 * to one command characteristic. The device answers with notifications on that same
 * characteristic, and handleNotification decodes them by their first byte into countdown, blow,
 * result, error, unit, use-count and battery events for the BACtrackApiCallbacks listener. After
 * service discovery the serial number is read first, and its leading character decides whether the
 * device is reported as connected as a C6 or a C8. During a blow a timer thread reports progress,
 * and error notifications stop it through the volatile aborted flag.
 */
package MiveVia.C6;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.API.BreathalyzerApi;
import MiveVia.C6.Constants.C6Characteristics;
import MiveVia.C6.Constants.C6Commands;
import MiveVia.C6.Constants.C6ServiceUuids;
import MiveVia.C6.Constants.C6Services;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCommand;
import MiveVia.Commands.WriteCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements both the device API and the command callback interface, but the commands it enqueues
 * report to the commandCallback given to the constructor, not to this object.
 */
public class C6BreathalyzerApi implements BreathalyzerApi, Command.CommandCallback {

    private static final String TAG = "BACtrackAPI_C6_C8";
    // Set on the notification thread, read by the blow timer's thread
    private volatile boolean aborted = false;

    /**
     * True while a blow timer is running. It keeps repeated blow notifications from starting a
     * second timer, and the timer thread clears it when it stops.
     */
    private volatile boolean blowing;
    public static final String FAMILY_NAME = "C_Family";

    /**
     * Compared with the first byte of the serial number read from the device: an ASCII '0' marks a
     * C6 and an ASCII '1' marks a C8.
     */
    private static final int C6_MARKER = '0';
    private static final int C8_MARKER = '1';

    ReentrantLock lock = new ReentrantLock();

    /**
     * Queue that carries every GATT read and write this class issues; this class only enqueues and
     * never waits for a result.
     */
    private final CommandQueue commandQueue;
    /**
     * Callback attached to each queued read or write command.
     */
    private Command.CommandCallback commandCallback;
    private BluetoothGatt gatt;
    /**
     * Receives each decoded reading, state change and error.
     */
    private final BACtrackApiCallbacks callbacks;
    /**
     * Set true by the constructor and not cleared anywhere in this class; readCharacteristic
     * checks it.
     */
    private boolean connected;
    /**
     * Stays false until processServicesDiscovered runs, and until then readCharacteristic refuses
     * every read.
     */
    private boolean servicesDiscovered;
    /**
     * Previous battery voltage, or -1 before the first reading; the banding logic compares each
     * new reading with it.
     */
    private float lastVoltage;
    /**
     * Bars from 0 to 4, or -1 until the first voltage reading is processed.
     */
    private int batteryLevel;


    /**
     * Assumes the given GATT is already connected, so connected starts true, while both battery
     * fields start at -1 to mark that no voltage has been seen yet.
     */
    public C6BreathalyzerApi(Context context, CommandQueue commandQueue, Command.CommandCallback commandCallback, BluetoothGatt gatt, BACtrackApiCallbacks callbacks) {
        this.commandQueue = commandQueue;
        this.commandCallback = commandCallback;
        this.callbacks = callbacks;
        this.gatt = gatt;
        connected = true;
        Log.d(TAG, "BACtrackAPI created successfully.");
        lastVoltage = -1;
        batteryLevel = -1;
        blowing = false;
    }

    // The battery reads 3.0 V when empty and 4.2 V when full (see handleNotification)
    private static final float LEVEL_4_MIN_VOLTS = 4.1f;
    /**
     * On a first reading these thresholds give five levels: below 3.7 V is 0 bars, 3.7 up to 3.8
     * is 1, 3.8 up to 4.0 is 2, 4.0 up to 4.1 is 3, and 4.1 or more is 4.
     */
    private static final float LEVEL_3_MIN_VOLTS = 4.0f;
    private static final float LEVEL_2_MIN_VOLTS = 3.8f;
    private static final float LEVEL_1_MIN_VOLTS = 3.7f;

    /**
     * Maps a voltage to 0–4 bars using the thresholds above, reports the level, and records the
     * voltage for the next call; on later calls the level changes only when this reading and the
     * previous one fall in the same band.
     */
    public void updateBatteryLevel(float batVoltage) {
        int newBatteryLevel = 0;
        // A negative level means there is no earlier reading to smooth against, so the raw band is
        // taken directly.
        if (this.batteryLevel < 0) {
            // we think it's the first reading...
            if (batVoltage >= LEVEL_1_MIN_VOLTS) {
                // It's good, more than zero bars
                if (batVoltage >= LEVEL_2_MIN_VOLTS) {
                    // It's good, more than 1 bars
                    if (batVoltage >= LEVEL_3_MIN_VOLTS) {
                        // It's good, more than 2 bars
                        if (batVoltage >= LEVEL_4_MIN_VOLTS) {
                            // It's good, 4 bars
                            newBatteryLevel = 4;
                        } else {
                            // 3 bars
                            newBatteryLevel = 3;
                        }
                    } else {
                        newBatteryLevel = 2;
                    }
                } else {
                    newBatteryLevel = 1;
                }
            } else {
                newBatteryLevel = 0;
            }
            this.batteryLevel = newBatteryLevel;
        } else {
            // we've had at least one reading before, so keep track of history and avoid jitter...
            if (batVoltage <= LEVEL_1_MIN_VOLTS && lastVoltage <= LEVEL_1_MIN_VOLTS) {
                // bars = 0
                this.batteryLevel = newBatteryLevel;
            } else if (batVoltage > LEVEL_1_MIN_VOLTS && lastVoltage > LEVEL_1_MIN_VOLTS &&
                    batVoltage <= LEVEL_2_MIN_VOLTS && lastVoltage <= LEVEL_2_MIN_VOLTS) {
                // bars = 1
                this.batteryLevel = newBatteryLevel = 1;
            } else if (batVoltage > LEVEL_2_MIN_VOLTS && lastVoltage > LEVEL_2_MIN_VOLTS &&
                    batVoltage <= LEVEL_3_MIN_VOLTS && lastVoltage <= LEVEL_3_MIN_VOLTS) {
                // bars = 2
                this.batteryLevel = newBatteryLevel = 2;
            } else if (batVoltage > LEVEL_3_MIN_VOLTS && lastVoltage > LEVEL_3_MIN_VOLTS &&
                    batVoltage <= LEVEL_4_MIN_VOLTS && lastVoltage <= LEVEL_4_MIN_VOLTS) {
                // bars = 3
                this.batteryLevel = newBatteryLevel = 3;
            } else if (batVoltage > LEVEL_4_MIN_VOLTS && lastVoltage > LEVEL_4_MIN_VOLTS) {
                // bars = 4
                this.batteryLevel = newBatteryLevel = 4;
            }
            // inconsistent readings keep the previous level
        }
        // Stored after the level is chosen, so the next call compares against this reading.
        lastVoltage = batVoltage;
        // Reported on every call, even when the level did not change.
        callbacks.BACtrackBatteryLevel(this.batteryLevel);
    }

    /**
     * Handles values returned by queued reads. The status is not checked, so a value is processed
     * whenever the characteristic holds one.
     */
    @Override
    public void processCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();

        if (valueRead == null) {
            Log.e(TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        if (characteristicUuid.equals(C6Characteristics.FIRMWARE_VERSION)) {
            // The bytes are decoded with the platform default charset.
            String firmwareVersion= new String(valueRead);
            Log.d(TAG, String.format("Firmware version read: %s", firmwareVersion));
            callbacks.BACtrackFirmwareVersion(firmwareVersion);
        } else if (characteristicUuid.equals(C6Characteristics.SERIAL_NUMBER)) {
            // The raw serial bytes are first reported as a hex string; the serial-number branch
            // below may report them again as text.
            String hexSerialNumber = HexUtils.toHex(valueRead);
            Log.d(TAG, String.format("Serial Hex read: %s", hexSerialNumber));
            callbacks.BACtrackSerial(hexSerialNumber);
        } else if (characteristicUuid.equals(C6Characteristics.TRANSMIT_POWER)) {
            byte transmitPower;
            // Maps device codes 0 to 3 to -23, -6, 0 and 4; any other code reports 0.
            switch (valueRead[0]) {
                case 0:
                    transmitPower = (byte) -23;
                    break;
                case 1:
                    transmitPower = (byte) -6;
                    break;
                case 2:
                    transmitPower = 0;
                    break;
                case 3:
                    transmitPower = (byte) 4;
                    break;
                default:
                    transmitPower = 0;
                    break;
            }
            Log.d(TAG, String.format("Transmit power read: %s", transmitPower));
            callbacks.BACtrackTransmitPower(transmitPower);
        } else if (characteristicUuid.equals(C6Characteristics.CALIBRATION_RESULTS)) {
            Log.d(TAG, String.format("Calibration results read: %s", HexUtils.toSpacedHex(valueRead)));
            callbacks.BACtrackCalibrationResults(valueRead);
        } else if (characteristicUuid.equals(C6Characteristics.PROTECTION_BYTES)) {
            Log.d(TAG, String.format("Protection bytes read: %s", HexUtils.toSpacedHex(valueRead)));
            callbacks.BACtrackProtectionBytes(valueRead);
        }

        // A serial number read also identifies the model, because its first byte decides which
        // device type is reported as connected. A first byte other than '0' or '1' reports no
        // connection.
        if (characteristicUuid.equals(C6Characteristics.SERIAL_NUMBER)) {
            if (valueRead[0] == C6_MARKER) {
                Log.d(TAG, "C6");
                callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C6);
                String serialNumber = new String(valueRead);
                Log.d(TAG, String.format("Serial number read: %s", serialNumber));
                callbacks.BACtrackSerial(serialNumber);
            } else if (valueRead[0] == C8_MARKER) {
                callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C8);
                String serialNumber = new String(valueRead);
                Log.d(TAG, String.format("Serial number read: %s", serialNumber));
                callbacks.BACtrackSerial(serialNumber);
            }
        } else {
            // Reads of every other characteristic, including the ones handled above, are logged as
            // spaced hex.
            Log.d(TAG, String.format("Characteristic read: %s is %s", characteristicUuid, HexUtils.toSpacedHex(valueRead)));
        }
    }

    /**
     * Decodes a packet by its first byte: 0x80 carries test-flow events, 0x85 carries unit or
     * use-count replies, and 0x88 carries battery voltage. Packets with any other first byte are
     * ignored. The array is indexed without length checks, so each packet must be at least as long
     * as its branch reads.
     */
    public void handleNotification(byte[] valueRead) {
        if (valueRead[0] == -128) {
            // notification 0x80 = -128
            byte notificationCommand = valueRead[1];
            // Countdown: the third byte is passed on as the value.
            if (notificationCommand == 1) {
                callbacks.BACtrackCountdown(valueRead[2]);
            } else if (notificationCommand == 2) {
                // A new start clears any abort left over from an earlier error, so the coming blow
                // timer is not stopped at once.
                aborted = false;
                callbacks.BACtrackStart();
            } else if (notificationCommand == 3) {
                // The device may send this more than once per blow; only the first one starts a
                // timer.
                if (!blowing) {
                    blowing = true;
                    final Timer blowTimer = new Timer("blowTimer");
                    final long startTime = System.currentTimeMillis();
                    // Runs every 100 ms, starting now, on the timer's own thread, so the callbacks
                    // below are invoked off the notification thread. Progress falls from 1 to 0
                    // over 4000 ms: at 1000 ms elapsed it reports 1 - 1000/4000 = 0.75.
                    blowTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            long timeElapsed = System.currentTimeMillis() - startTime;
                            if (!aborted) {
                                if (timeElapsed < 4000) {
                                    callbacks.BACtrackBlow(1 - (float) timeElapsed / 4000);
                                } else {
                                    // After 4 s the timer stops itself, reports zero remaining and
                                    // moves the listener to the analyzing state.
                                    blowTimer.cancel();
                                    blowing = false;
                                    callbacks.BACtrackBlow(0);
                                    callbacks.BACtrackAnalyzing();
                                }
                            } else {
                                // An error during the blow set aborted, so the timer clears the
                                // flag and stops without reporting analysis.
                                aborted = false;
                                blowing = false;
                                blowTimer.cancel();
                            }
                        }
                    }, 0, 100);
                }
            } else if (notificationCommand == 0x000d) {
                // ignored
            } else if (notificationCommand == 6) {
                // The result is big-endian in bytes 3 and 4, in thousandths: bytes 0x00 0x50 give
                // 80 / 1000 = 0.080.
                int resultLow = valueRead[4] & 0xff;
                int resultHi = valueRead[3] & 0xff;
                float breathResult = (resultHi * 256 + resultLow) / 1000f;
                callbacks.BACtrackResults(breathResult);
            } else if (notificationCommand == 7) {
                // Notification codes 7 through 0x0f map to the listener's error codes and also
                // abort a running blow timer.
                handleError((byte) 1);
            } else if (notificationCommand == 8) {
                handleError((byte) 2);
            } else if (notificationCommand == 9) {
                handleError((byte) 11);
            } else if (notificationCommand == 0x0a) {
                handleError((byte) 4);
            } else if (notificationCommand == 0x0b || notificationCommand == 0x0c) {
                handleError((byte) 3);
            } else if (notificationCommand == 0x0e) {
                handleError((byte) 6);
            } else if (notificationCommand == 0x0f) {
                handleError((byte) 10);
            }
        } else if (valueRead[0] == -123) {
            // command 0x85 = -123
            int subcommand1 = valueRead[2] & 0xff;
            // Byte 2 selects the reply: 0x09, the same subcommand that setUnits writes, carries a
            // unit index, and anything else is treated as a use count.
            if (subcommand1 == 0x09) {
                int unitIndex = valueRead[3] & 0xff;
                // The byte indexes BACtrackUnit in declaration order, so an index past the last
                // constant throws ArrayIndexOutOfBoundsException.
                BACtrackUnit unit = BACtrackUnit.values()[unitIndex];
                callbacks.BACtrackUnits(unit);
            } else {
                // Use Count
                int useCount = valueRead[3] & 0xff;
                // Little-endian in bytes 2 and 3: 0x2C then 0x01 give (0x01 << 8) + 0x2C = 300.
                useCount <<= 8;
                useCount += valueRead[2] & 0xff;
                callbacks.BACtrackUseCount(useCount);
            }
        } else if (valueRead[0] == -120) {
            // Battery Voltage...
            float batVoltageLow = valueRead[1] & 0xff;
            // Voltage is little-endian millivolts in bytes 1 and 2: 0x68 then 0x10 give 0x1068 =
            // 4200, or 4.2 V.
            float batVoltageHi = valueRead[2] & 0xff;
            float batVoltage = (batVoltageHi * 256 + batVoltageLow) / 1000f;
            Log.d(TAG, "volts " + Float.toString(batVoltage));
            processBatteryVoltage(batVoltage);
            // the input voltage is 3.0 for no battery and 4.2 for full batter.
            byte batteryPercentage = (byte) ((batVoltage - 3.0f) / 1.1999998f / 0.01f);
            callbacks.BACtrackBatteryPercentage(batteryPercentage);
        }
    }

    /**
     * Sets aborted before reporting, so a running blow timer stops at its next tick, at most 100
     * ms later.
     */
    private void handleError(Byte errorCode) {
        aborted = true;
        callbacks.BACtrackError(errorCode);
    }

    /**
     * The first reading takes its band straight from the thresholds; later readings move the level
     * only when both this voltage and the previous one sit in the same band. Example: at 3 bars
     * with a previous 4.05 V, a reading of 3.95 V matches no band pair and keeps 3 bars, and a
     * second 3.95 V then sets 2.
     */
    public void processBatteryVoltage(float batVoltage) {
        int newBatteryLevel = 0;
        if (this.batteryLevel < 0) {
            // we think it's the first reading...
            if (batVoltage >= LEVEL_1_MIN_VOLTS) {
                // It's good, more than zero bars
                if (batVoltage >= LEVEL_2_MIN_VOLTS) {
                    // It's good, more than 1 bars
                    if (batVoltage >= LEVEL_3_MIN_VOLTS) {
                        // It's good, more than 2 bars
                        if (batVoltage >= LEVEL_4_MIN_VOLTS) {
                            // It's good, 4 bars
                            newBatteryLevel = 4;
                        } else {
                            // 3 bars
                            newBatteryLevel = 3;
                        }
                    } else {
                        newBatteryLevel = 2;
                    }
                } else {
                    newBatteryLevel = 1;
                }
            } else {
                newBatteryLevel = 0;
            }
            this.batteryLevel = newBatteryLevel;
        } else {
            // we've had at least one reading before, so keep track of history and avoid jitter...
            if (batVoltage <= LEVEL_1_MIN_VOLTS && lastVoltage <= LEVEL_1_MIN_VOLTS) {
                // bars = 0
                this.batteryLevel = newBatteryLevel;
            } else if (batVoltage > LEVEL_1_MIN_VOLTS && lastVoltage > LEVEL_1_MIN_VOLTS &&
                    batVoltage <= LEVEL_2_MIN_VOLTS && lastVoltage <= LEVEL_2_MIN_VOLTS) {
                // bars = 1
                this.batteryLevel = newBatteryLevel = 1;
            } else if (batVoltage > LEVEL_2_MIN_VOLTS && lastVoltage > LEVEL_2_MIN_VOLTS &&
                    batVoltage <= LEVEL_3_MIN_VOLTS && lastVoltage <= LEVEL_3_MIN_VOLTS) {
                // bars = 2
                this.batteryLevel = newBatteryLevel = 2;
            } else if (batVoltage > LEVEL_3_MIN_VOLTS && lastVoltage > LEVEL_3_MIN_VOLTS &&
                    batVoltage <= LEVEL_4_MIN_VOLTS && lastVoltage <= LEVEL_4_MIN_VOLTS) {
                // bars = 3
                this.batteryLevel = newBatteryLevel = 3;
            } else if (batVoltage > LEVEL_4_MIN_VOLTS && lastVoltage > LEVEL_4_MIN_VOLTS) {
                // bars = 4
                this.batteryLevel = newBatteryLevel = 4;
            }
            // inconsistent readings keep the previous level
        }
        // Recorded only after the comparison above, which needs the previous value.
        lastVoltage = batVoltage;
        callbacks.BACtrackBatteryLevel(this.batteryLevel);
    }

    /**
     * Every device command goes to the command characteristic of the command service, and the
     * reply arrives later as a notification.
     */
    private boolean sendCommand(byte[] command) {
        return writeCharacteristic(command, C6ServiceUuids.COMMAND_SERVICE, C6Characteristics.COMMAND);
    }

    /**
     * Only notifications on the command characteristic are decoded; others are logged and dropped.
     */
    @Override
    public void processNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();

        if (valueRead == null) {
            Log.e(TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        if (characteristicUuid.equals(C6Characteristics.COMMAND)) {
            handleNotification(valueRead);
        } else {
            Log.d(TAG, String.format("Unrecognized Characteristic read: %s is %s", characteristicUuid, HexUtils.toSpacedHex(valueRead)));
        }
    }

    /**
     * Not available for this device family; it throws instead of returning false.
     */
    @Override
    public boolean setConfirmReceivedPackets(boolean shouldConfirmReceivedPackets) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns false and sends nothing.
     */
    @Override
    public boolean setAdvertisingInterval(boolean shouldSetAdvertisingInterval) throws UnsupportedOperationException {
        return false;
    }

    /**
     * Returns false and sends nothing.
     */
    @Override
    public boolean resetUseCount() {
        return false;
    }

    /**
     * The count arrives later through handleNotification and BACtrackUseCount; the return value
     * only says whether the write was queued.
     */
    @Override
    public boolean getUseCount() {
        return sendCommand(C6Commands.REQUEST_USE_COUNT);
    }

    /**
     * Countdown and start events follow as 0x80 notifications.
     */
    @Override
    public boolean startCountdown() {
        Log.d(TAG, "startcountdown: about to send bytes");
        return sendCommand(C6Commands.START_COUNTDOWN);
    }

    private boolean notSupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * The voltage arrives as a 0x88 notification, which updates both the bar level and the
     * percentage.
     */
    @Override
    public boolean getBatteryVoltage() {
        return sendCommand(C6Commands.REQUEST_BATTERY_VOLTAGE);
    }

    @Override
    public boolean getProtectionBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setUnits(BACtrackUnit units) {
        // The packet is 0x06, 0x09, then the unit code; for per mille it is 06 09 04.
        byte bytesToSend[] = new byte[3];
        bytesToSend[0] = 0x06;
        bytesToSend[1] = 0x09;
        byte unitAsInt = 0;
        if (units == BACtrackUnit.BACtrackUnit_bac) {
            unitAsInt = 0;
        } else if (units == BACtrackUnit.BACtrackUnit_mgL) {
            unitAsInt = 1;
        } else if (units == BACtrackUnit.BACtrackUnit_permille) {
            unitAsInt = 4;
        } else if (units == BACtrackUnit.BACtrackUnit_permilleByMass) {
            unitAsInt = 11;
        } else if (units == BACtrackUnit.BACtrackUnit_mg) {
            unitAsInt = 12;
        } else {
            // unsupported unit, fall back to % BAC
            unitAsInt = 0;
        }
        bytesToSend[2] = unitAsInt;
        return sendCommand(bytesToSend);
    }

    @Override
    public boolean setTimeout(int milliseconds) {
        return false;
    }

    @Override
    public boolean setVoltage(int voltsInMillivolts) {
        return false;
    }

    @Override
    public boolean setLongAdvertisingInterval(boolean shouldSetAdvertisingInterval) {
        return false;
    }

    @Override
    public boolean refreshDevice(boolean refresh) {
        return false;
    }

    @Override
    public boolean getUnits() {
        // Also queues a use-count request ahead of the units request; the return value reflects
        // only the units write.
        getUseCount();
        return sendCommand(C6Commands.REQUEST_UNITS);
    }

    @Override
    public boolean getSerialNumber() {
        Log.d(TAG, "Requesting getSerialNumber");
        // Returns false until service discovery has finished.
        return readCharacteristic(C6ServiceUuids.DEVICE_INFO_SERVICE, C6Characteristics.SERIAL_NUMBER);
    }

    @Override
    public boolean getFirmwareVersion() {
        return readCharacteristic(C6ServiceUuids.DEVICE_INFO_SERVICE, C6Characteristics.FIRMWARE_VERSION);
    }

    /**
     * Nothing is released here; the blow timer cancels itself after 4 s or on abort.
     */
    @Override
    public void cleanup() {
        // NO-OP
    }

    /**
     * Checks connection, discovery, service and characteristic in that order and logs the first
     * failure. On success the read is only queued, and the value arrives later in
     * processCharacteristicRead.
     */
    private boolean readCharacteristic(UUID service, UUID characteristic) {
        String errString = null;
        if (!connected) {
            errString = "Cannot request characteristic read: mBreathalyzerIsConnected is false";
        } else if (!servicesDiscovered) {
            errString = "Cannot request characteristic read: mServicesDiscovered is false";
        } else {

            BluetoothGattService bgService = gatt.getService(service);
            if (bgService == null) {
                errString = "Cannot request characteristic read: service is null";
            } else {
                BluetoothGattCharacteristic bgChar = bgService.getCharacteristic(characteristic);
                if (bgChar == null) {
                    errString = "Cannot request characteristic read: characteristic is null";
                } else {
                    ReadCommand read = new ReadCommand(commandCallback, gatt, bgChar);
                    commandQueue.enqueue(read);
                    return true;
                }
            }
        }
        Log.e(TAG, errString);
        return false;
    }

    /**
     * Unlike reads, writes do not check the connected or discovery flags; a missing service or
     * characteristic yields false.
     */
    private boolean writeCharacteristic(byte[] value, UUID service, UUID characteristic) {
        String errString = null;
        Log.d(TAG, "sending bytes");
        BluetoothGattService bgService = gatt.getService(service);
        BluetoothGattCharacteristic bgChar = null;
        if (bgService != null) {
            bgChar = bgService.getCharacteristic(characteristic);
        }
        if (bgChar == null) {
            errString = String.format("Characteristic (UUID: %s) is null", characteristic);
        } else {
            // The value is stored locally first, and if that fails nothing is queued.
            if (bgChar.setValue(value)) {
                Log.d(TAG, String.format("Sending bytes %s to characteristic (UUID: %s)", HexUtils.toSpacedHex(value), characteristic));
                // The default write type requests a write with response.
                bgChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                WriteCommand write = new WriteCommand(commandCallback, gatt, bgChar, value);
                commandQueue.enqueue(write);
                return true;
            } else {
                errString = String.format("Could not set local value of characteristic (UUID: %s)", characteristic);
            }
        }
        Log.e(TAG, errString);
        return false;
    }

    /**
     * Not available for this device family; it throws.
     */
    @Override
    public boolean getCalibrationResults() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not available for this device family; it throws.
     */
    @Override
    public boolean getTransmitPower() {
        throw new UnsupportedOperationException();
    }

    /**
     * Queue outcomes are ignored here; replies are handled through the notification and read
     * paths.
     */
    @Override
    public void commandComplete(Command command) {

    }

    @Override
    public void commandFailed(Command command) {

    }

    @Override
    public void commandTimedOut(Command command) {

    }

    @Override
    public void commandCancelled(Command command) {

    }

    /**
     * No state is reset here.
     */
    @Override
    public void onDisconnect() {

    }

    /**
     * Names the command service, the same one sendCommand writes to.
     */
    @Override
    public UUID getServiceUuid() {
        return C6ServiceUuids.COMMAND_SERVICE;
    }

    @Override
    public UUID getCharacteristicUuid() {
        return C6Characteristics.COMMAND;
    }

    /**
     * Returns the advertised-service UUID from C6Services, which is distinct from the command
     * service above.
     */
    @Override
    public UUID getAdvertisedServiceUuid() {
        return C6Services.ADVERTISED_SERVICE;
    }

    /**
     * Uses the constructor's GATT rather than the one passed in, and ignores status. The serial
     * read is enqueued directly, before servicesDiscovered is set, so it bypasses
     * readCharacteristic's checks; its reply is what reports the device as connected.
     */
    @Override
    public void processServicesDiscovered(BluetoothGatt gatt, int status) {
        // Request the serial number once services are known
        Log.d(TAG, "Service discovery completed successfully");
        BluetoothGattService s = this.gatt.getService(C6ServiceUuids.DEVICE_INFO_SERVICE);
        if (s != null) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(C6Characteristics.SERIAL_NUMBER);
            Command c = new ReadCommand(commandCallback, this.gatt, ch);
            commandQueue.enqueue(c);
        }
        servicesDiscovered = true;
    }

    /**
     * Write completions are not tracked here.
     */
    @Override
    public void processCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void processDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }
}
