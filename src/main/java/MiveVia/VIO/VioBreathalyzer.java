/*
 * Drives a VIO breathalyzer over a BluetoothGatt connection as a BreathalyzerDevice. Notifications
 * on the serial data characteristic go into a pending buffer, are cut into messages by
 * parseNextMessage, and are then checked and dispatched through MessageProtocol. Each status
 * result also becomes a voltage estimate for updateBatteryLevel, which smooths it into a battery
 * level from 0 to 4. Outgoing messages are framed by MessageProtocol.buildPacket and, like
 * characteristic reads, only queued on the CommandQueue, so true means queued, not done. Many
 * feature methods only log a warning and return false.
 */
package MiveVia.VIO;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.API.BreathalyzerDevice;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCommand;
import MiveVia.Commands.WriteCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Utilities.HexUtils;
import MiveVia.VIO.Constants.VioServiceUuids;
import MiveVia.VIO.Constants.VioCharacteristicUuids;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class VioBreathalyzer implements BreathalyzerDevice {

  public static final String BRAND_NAME = "bacTrack";
  private static final String LOG_TAG = "BACtrackAPI_VIO";
  private final Context context;
  private final CommandQueue commandQueue;
  private final Command.CommandCallback commandContext;
  private final BACtrackApiCallbacks callbacks;
  private BluetoothGatt gatt;
  /**
   * Bytes received but not yet consumed. A partial frame stays here between notifications until
   * the rest of it arrives.
   */
  private List<Byte> pendingBytes;
  /**
   * Set only by a successful onServicesDiscovered; requestCharacteristicRead refuses to queue a
   * read until it is true.
   */
  private boolean servicesDiscovered;
  private boolean connected;
  /**
   * The last status result from MessageProtocol, -1 until the first status message;
   * readBatteryLevel reports it unchanged.
   */
  private byte lastResultCode = (byte) -1;

  private int batteryLevel;
  private float previousVoltage;

  private static final float VOLTAGE_LEVEL_0_MAX = 3.7f;
  private static final float VOLTAGE_LEVEL_1_MAX = 3.8f;
  private static final float VOLTAGE_LEVEL_2_MAX = 4.0f;
  private static final float VOLTAGE_LEVEL_3_MAX = 4.1f; // a full battery reads about 4.2 V

  /**
   * The first reading, while batteryLevel is still -1, maps straight to a band. After that, any
   * reading at or below 3.7 V drops to level 0 at once, but a move into another band needs two
   * readings in a row inside that band; otherwise the level is kept. For example, at level 1 with
   * a previous reading of 3.75 V, a reading of 3.9 V keeps level 1 and a following 3.95 V sets
   * level 2. The level is reported on every call.
   */
  public void updateBatteryLevel(float voltage) {
    // This first-call mapping uses strict less-than, so exactly 3.8 V lands in level 2.
    if (batteryLevel < 0) {
      if (voltage < VOLTAGE_LEVEL_0_MAX) {
        batteryLevel = 0;
      } else if (voltage < VOLTAGE_LEVEL_1_MAX) {
        batteryLevel = 1;
      } else if (voltage < VOLTAGE_LEVEL_2_MAX) {
        batteryLevel = 2;
      } else if (voltage < VOLTAGE_LEVEL_3_MAX) {
        batteryLevel = 3;
      } else {
        batteryLevel = 4;
      }
    } else if (voltage <= VOLTAGE_LEVEL_0_MAX) {
      // If voltage is super low
      batteryLevel = 0;
    } else if (voltage > VOLTAGE_LEVEL_0_MAX && previousVoltage > VOLTAGE_LEVEL_0_MAX && voltage <= VOLTAGE_LEVEL_1_MAX && previousVoltage <= VOLTAGE_LEVEL_1_MAX) {
      batteryLevel = 1;
    } else if (voltage > VOLTAGE_LEVEL_1_MAX && previousVoltage > VOLTAGE_LEVEL_1_MAX && voltage <= VOLTAGE_LEVEL_2_MAX && previousVoltage <= VOLTAGE_LEVEL_2_MAX) {
      batteryLevel = 2;
    } else if (voltage > VOLTAGE_LEVEL_2_MAX && previousVoltage > VOLTAGE_LEVEL_2_MAX && voltage <= VOLTAGE_LEVEL_3_MAX && previousVoltage <= VOLTAGE_LEVEL_3_MAX) {
      batteryLevel = 3;
    } else if (voltage > VOLTAGE_LEVEL_3_MAX && previousVoltage > VOLTAGE_LEVEL_3_MAX) {
      // If it's higher than the max designated for level 3
      batteryLevel = 4;
    }
    // Saved after the decision, so the next call compares against this reading.
    previousVoltage = voltage;
    callbacks.BACtrackBatteryLevel(batteryLevel);
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic,
                                   int status) {
    UUID uuid = characteristic.getUuid();
    byte[] valueRead = characteristic.getValue();
    if (valueRead == null) {
      Log.e(LOG_TAG,
          String.format("valueRead is null, cannot process value for characteristic %s",
              uuid));
      return;
    }
    if (uuid.equals(
        MiveVia.VIO.Constants.VioGattUuids.FIRMWARE_VERSION_CHARACTERISTIC)) { // firmware version
      // Decoded with the platform default charset.
      String firmwareVersion = new String(valueRead);
      Log.d(LOG_TAG,
          String.format("Firmware version read: %s", firmwareVersion));
      callbacks.BACtrackFirmwareVersion(firmwareVersion);
    } else {
      Log.d(LOG_TAG,
          String.format("Characteristic read: %s is %s", uuid,
              HexUtils.toSpacedHex(valueRead)));
    }
  }

  @Override
  public boolean getBreathalyzerTransmitPower() {
    Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerTransmitPower()");
    return false;
  }

  @Override
  public UUID getServiceUuid() {
    return MiveVia.VIO.Constants.VioGattUuids.SERIAL_DATA_CHARACTERISTIC;
  }

  /**
   * Appends the given bytes to the pending buffer and extracts the next complete
   * DLE STX framed message from it.
   *
   * @param bytes newly received bytes
   * @return the length byte, body and checksum of the next message, or an empty array if none is complete
   */
  private byte[] parseNextMessage(byte[] bytes) {
    // New bytes are buffered first, so a frame split across notifications is completed on a later
    // call.
    for (byte b : bytes) {
      pendingBytes.add(b);
    }
    int bytesIndex = 0;
    ListIterator<Byte> iterator = pendingBytes.listIterator();
    boolean hasDLESTX = false;
    int numMessageBytes = 0;
    List<Byte> messageBytes = new LinkedList<>();
    // Stops two bytes short of the end so that the byte after STX, the length, exists. The search
    // always starts again at index 0 of the buffer.
    for (int i = 0; i < pendingBytes.size() - 2; i++) {
      if (pendingBytes.get(i) == MessageProtocol.DLE_BYTE &&
          pendingBytes.get(i + 1) == MessageProtocol.STX_BYTE) {
        bytesIndex = i + 2;
        hasDLESTX = true;
        break;
      }
    }
    if (hasDLESTX) {
      byte length = pendingBytes.get(bytesIndex);
      messageBytes.add(length);
      int readIndex = bytesIndex + 1;
      // The end index is exclusive: the length byte, body, checksum, DLE and ETX take length + 4
      // bytes from bytesIndex. For 10 02 02 81 05 86 10 17, bytesIndex is 2 and the end is 8.
      // Because of the byte cast, a length of 124 or more wraps to a negative value.
      numMessageBytes = (byte) (length + 4) + bytesIndex; // end of length, body, checksum, DLE, ETX
      // A frame that is still missing bytes is not consumed; the resync loop below keeps its DLE
      // STX for a later call.
      if (numMessageBytes <= pendingBytes.size()) {

        // Read all the message bytes in.
        while (readIndex < numMessageBytes) {
          messageBytes.add(pendingBytes.get(readIndex++));
        }

        int max = messageBytes.size();
        byte[] data = new byte[max];
        int loop = 0;
        Iterator<Byte> messageIterator = messageBytes.iterator();

        while (messageIterator.hasNext()) {
          data[loop++] = messageIterator.next();
        }

        // Guards the case of a wrapped length that leaves only the length byte, where data[max -
        // 2] would be out of range.
        byte expectedDLEByte = max >= 2 ? data[max - 2] : (byte) 0;
        byte expectedETXByte = data[max - 1];
        if (expectedDLEByte == MessageProtocol.DLE_BYTE &&
            expectedETXByte == MessageProtocol.ETX_BYTE) {
          // With the trailer checked, only DLE and ETX are removed, leaving the length, body and
          // checksum, for example 02 81 05 86.
          messageBytes.subList(messageBytes.size() - 2,
              messageBytes.size()).clear();
        } else {
          // On a bad trailer, everything through this DLE STX is discarded so the next search
          // starts past it, and the resync below runs.
          this.pendingBytes.subList(0, bytesIndex).clear();
          hasDLESTX = false;
        }
      } else {
        hasDLESTX = false;
      }
      bytesIndex = readIndex;
    }

    if (!hasDLESTX) {
      messageBytes.clear();

      // Trims the front of the buffer until the first DLE is directly followed by the first STX,
      // or until nothing is left. With 02 05 10 02, the leading 02 is dropped; then 05 stays in
      // front of the DLE STX pair and the loop stops.
      do {
        int dlePosition = this.pendingBytes.indexOf(MessageProtocol.DLE_BYTE);
        int stxPosition = this.pendingBytes.indexOf(MessageProtocol.STX_BYTE);
        // With no DLE anywhere, no frame can start in what is buffered, so all of it is dropped.
        if (dlePosition < 0) {
          this.pendingBytes.clear();
          break;
        }

        bytesIndex = dlePosition + 1;
        // A message start is already at the front; wait for more bytes
        if (stxPosition == bytesIndex || this.pendingBytes.size() == 1) {
          // A one-byte buffer is also kept: since a DLE was found, that byte is the DLE, which may
          // get its STX in the next notification.
          break;
        }

        if (stxPosition == bytesIndex) {
          this.pendingBytes.subList(0, bytesIndex).clear();
          break;
        }

        // Drop only through the first stray DLE or STX, so a frame start behind it stays
        this.pendingBytes.subList(0, (stxPosition < 0 ? dlePosition : Math.min(dlePosition, stxPosition)) + 1).clear();
      } while (this.pendingBytes.size() > 0);
    } else {
      // Drop the consumed message from the pending buffer
      this.pendingBytes.subList(0, bytesIndex).clear();
    }

    // Copies out the frame, or an empty array when no complete frame with a correct trailer was
    // found, which ends the caller's loop.
    byte[] data = new byte[messageBytes.size()];
    int loop = 0;


    for (byte obj : messageBytes) {
      data[loop++] = obj;
    }
    return data;
  }

  @Override
  public boolean resetBACTimeout() {
    Log.w(LOG_TAG, "Calling unsupported function: resetBACTimeout()");
    return false;
  }

  @Override
  public boolean turnOnLedTwo(boolean enable) {
    Log.w(LOG_TAG, "Calling unsupported function: turnOnLedTwo()");
    return false;
  }

  @Override
  public boolean pulseLedTwo(boolean enable) {
    Log.w(LOG_TAG, "Calling unsupported function: pulseLedTwo()");
    return false;
  }

  /**
   * Frames the body into the 20-byte packet and queues it for the serial write characteristic.
   * Returns false if the service or the characteristic is absent.
   */
  private boolean writeMessage(byte[] value) {
    byte[] packet = MessageProtocol.buildPacket(value);
    return writeCharacteristic(packet, VioCharacteristicUuids.SERIAL_SERVICE,
        MiveVia.VIO.Constants.VioGattUuids.SERIAL_WRITE_CHARACTERISTIC);
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic) {
    UUID characteristicUuid = characteristic.getUuid();
    byte[] valueRead = characteristic.getValue();
    if (valueRead == null) {
      Log.e(LOG_TAG,
          String.format("valueRead is null, cannot process value for characteristic %s",
              characteristicUuid));
      return;
    }
    if (characteristicUuid.equals(
        MiveVia.VIO.Constants.VioGattUuids.SERIAL_DATA_CHARACTERISTIC)) { // serial data
      // The first call feeds in the new bytes. Later calls pass an empty array only to drain
      // further frames already buffered, and the loop stops when none is complete.
      for (byte[] mssg = this.parseNextMessage(valueRead);
          mssg.length > 0; mssg = this.parseNextMessage(new byte[0])) {
        if (MessageProtocol.isValidMessage(mssg)) {
          Log.d(LOG_TAG,
              String.format("Received valid serial message: %s",
                  HexUtils.toSpacedHex(mssg)));
          byte result = MessageProtocol.dispatchMessage(mssg, callbacks);
          // 15 marks messages that are not status messages and status messages that are too short;
          // every other status result has a zero low nibble.
          if (result != 15) {
            this.lastResultCode = result;
            // Maps the result byte, read as unsigned, to a voltage: 0x80 gives 3.0 + 0.01 * 128 *
            // 1.2 ≈ 4.54 V, and 0x40 gives about 3.77 V.
            this.updateBatteryLevel(3.0f + 0.01f * (result & 255) * 1.1999998f);
          }
        } else {
          Log.d(LOG_TAG,
              String.format("Garbage serial message found (data): %s",
                  HexUtils.toSpacedHex(mssg)));
        }
      }
    }
  }

  @Override
  public boolean setLedTwoIntensity(int intensity) {
    Log.w(LOG_TAG, "Calling unsupported function: setLedTwoIntensity()");
    return false;
  }

  @Override
  public boolean turnOnLedOne(boolean enable) {
    Log.w(LOG_TAG, "Calling unsupported function: turnOnLedOne()");
    return false;
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      Log.e(LOG_TAG, "Service discovery failed with status " + status);
      return;
    }
    Log.d(LOG_TAG, "Service discovery completed successfully");

    // Only success sets the flag, so after a failure reads stay refused. Writes depend only on
    // gatt.getService finding the service.
    this.servicesDiscovered = true;
  }

  @Override
  public boolean pulseLedOne(boolean enable) {
    Log.w(LOG_TAG, "Calling unsupported function: pulseLedOne()");
    return false;
  }

  /**
   * The checks run from the connection state down to the characteristic. The read is only queued,
   * and its value arrives later in onCharacteristicRead.
   */
  private boolean requestCharacteristicRead(UUID serviceUuid,
                                            UUID characteristicUuid) {
    Log.d(LOG_TAG, "requestCharacteristicRead??");
    if (!this.connected) {
      Log.e(LOG_TAG,
          "Cannot request characteristic read: mBreathalyzerIsConnected is false");
      return false;
    }

    if (!this.servicesDiscovered) {
      Log.e(LOG_TAG,
          "Cannot request characteristic read: mServicesDiscovered is false");
      return false;
    }

    BluetoothGattService service = gatt.getService(serviceUuid);
    if (service == null) {
      Log.e(LOG_TAG, "Cannot request characteristic read: service is null");
      return false;
    }

    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
    if (characteristic == null) {
      Log.e(LOG_TAG,
          "Cannot request characteristic read: characteristic is null");
      return false;
    }

    ReadCommand command = new ReadCommand(commandContext, gatt, characteristic);
    commandQueue.enqueue(command);
    return true;
  }

  /**
   * Writes a value to a specific characteristic of a service.
   * <p>
   * Sets the local value of the characteristic and queues a write command.
   *
   * @param value  the value to write
   * @param serviceUUID the UUID of the service
   * @param characteristicUuid the UUID of the characteristic to write
   * @return true if the write command was queued.
   */
  private boolean writeCharacteristic(byte[] value, UUID serviceUUID, UUID characteristicUuid) {
    // Ensure the characteristic exists in this service

    BluetoothGattService service = gatt.getService(serviceUUID);
    // Before service discovery, or on a device without the service, there is none to write to
    if (service == null) {
      Log.e(LOG_TAG, "Cannot write characteristic: service is null");
      return false;
    }
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
    if (characteristic == null) {
      Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null",
          characteristicUuid));
      return false;
    }

    // Ensure the value is set and valid
    if (!characteristic.setValue(value)) {
      Log.e(LOG_TAG,
          String.format("Could not set local value of characteristic (UUID: %s)",
              characteristicUuid));
      return false;
    }

    Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)",
        HexUtils.toSpacedHex(value), characteristicUuid));
    WriteCommand command = new WriteCommand(commandContext, gatt,
        characteristic, value);
    commandQueue.enqueue(command);
    return true;
  }

  @Override
  public boolean setLedOneIntensity(int intensity) {
    Log.w(LOG_TAG, "Calling unsupported function: setLedOneIntensity()");
    return false;
  }

  @Override
  public boolean startCountdown() {
    // An empty body: buildPacket frames it with length 0 and checksum 0.
    byte[] message = new byte[] {};
    return writeMessage(message);
  }

  public VioBreathalyzer(Context context, CommandQueue commandQueue,
                         Command.CommandCallback commandContext, BluetoothGatt gatt,
                         BACtrackApiCallbacks callbacks) {
    this.pendingBytes = new LinkedList<>();
    this.context = context;
    this.commandQueue = commandQueue;
    this.commandContext = commandContext;
    this.callbacks = callbacks;
    this.gatt = gatt;

    // connected is assigned only here in this class, so the connection check in
    // requestCharacteristicRead passes for the life of the object.
    this.connected = true;

    Log.d(LOG_TAG, "BACtrackAPI_VIO created successfully.");
    // Both start at -1 so that the first updateBatteryLevel call uses the direct band mapping.
    this.previousVoltage = -1;
    this.batteryLevel = -1;
  }

  @Override
  public void onConnected() {
    callbacks.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_VIO);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

  }

  @Override
  public boolean writeUnitsToDevice(BACtrackUnit units) {
    return false;
  }

  @Override
  public UUID getCharacteristicUuid() {
    return VioServiceUuids.CHARACTERISTIC;
  }

  @Override
  public boolean getUseCount() {
    byte[] message = new byte[] {};
    return writeMessage(message);
  }

  @Override
  public boolean readUnitsFromDevice() {
    return false;
  }

  @Override
  public boolean getBreathalyzerCalibrationResults() {
    Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerCalibrationResults()");
    return false;
  }

  @Override
  public UUID getNotifyUuid() {
    return VioCharacteristicUuids.SERIAL_SERVICE;
  }

  @Override
  public boolean readBatteryLevel() {
    // Reports the cached status result, -1 before any status message, instead of querying the
    // device; it always returns true.
    this.callbacks.onBatteryValue(this.lastResultCode);
    return true;
  }

  @Override
  public boolean getBreathalyzerProtectionBit() {
    Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerProtectionBit()");
    return false;
  }

  @Override
  public void onDisconnected() {

  }


  @Override
  public boolean readSerial() {
    Log.w(LOG_TAG, "Calling unsupported function: getBreathlyzerSerialNumber()");
    return false;
  }

  @Override
  public boolean readFirmwareVersion() {
    // The firmware string is delivered later through onCharacteristicRead, not returned here.
    return requestCharacteristicRead(VioCharacteristicUuids.FIRMWARE_SERVICE,
        MiveVia.VIO.Constants.VioGattUuids.FIRMWARE_VERSION_CHARACTERISTIC);
  }

  public boolean requestStatus() {
    // Queued like every outgoing message; any reply comes back as a notification handled in
    // onCharacteristicChanged.
    byte[] message = new byte[] {};
    return writeMessage(message);
  }
}
