/*
 * Frames outgoing bodies into fixed 20-byte packets, and checks, decodes and dispatches incoming
 * messages to BACtrackApiCallbacks. Incoming messages are the length byte, body and checksum, with
 * the DLE/STX and DLE/ETX framing already removed. isValidMessage checks the length and checksum,
 * then dispatchMessage routes on the body's first byte to the status, error or info handling.
 * Status handling uses one static main-looper Handler as a watchdog: several states cancel
 * everything queued on it and post a delayed disconnect callback.
 */
package MiveVia.VIO;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.Utilities.HexUtils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Handles parsing and creation of messages exchanged between the SDK and hardware
 */
public class MessageProtocol {

  // Framing bytes
  public static final byte DLE_BYTE = (byte) 0x10;
  public static final byte STX_BYTE = (byte) 0x2;
  public static final byte ETX_BYTE = (byte) 0x17;
  /**
   * Created lazily by getHandler and shared by every status message, so
   * removeCallbacksAndMessages(null) cancels any watchdog left by an earlier message.
   */
  static Handler mainHandler;
  private static final String LOG_TAG = "Messaging_VIO";

  // Info message ids
  public static final byte INFO_USE_COUNT = (byte) 1;
  public static final byte INFO_BATTERY = (byte) 16;

  // Message commands
  public static final byte INFO = (byte) -125;
  public static final byte STATUS = (byte) 0x81;
  public static final byte ERROR = (byte) 0x82;

  /**
   * Six framing bytes leave room for at most 14 body bytes before ByteBuffer throws
   * BufferOverflowException. An empty body gives 10 02 00 00 10 17 followed by zeros.
   */
  public static byte[] buildPacket(byte[] body) {
    // Packets are always 20 bytes: start message, length, body, checksum, end message, zero padding
    ByteBuffer packet = ByteBuffer.wrap(new byte[20]);
    packet.put(DLE_BYTE);
    packet.put(STX_BYTE);
    packet.put((byte) body.length);
    packet.put(body);
    packet.put(checksum(body));
    packet.put(DLE_BYTE);
    packet.put(ETX_BYTE);
    return packet.array();
  }

  /**
   * Gets a simple checksum
   * @param body The body for which to compute a checksum
   * @return The checksum of the body
   */
  private static byte checksum(byte[] body) {
    // Seeding with the length makes the checksum cover it: for body 81 05 the result is 02 ^ 81 ^
    // 05 = 86.
    byte sum = (byte) body.length;
    for (byte b : body) {
      sum = (byte) (sum ^ b);
    }
    return sum;
  }

  /**
   * Extracts the body from a message, unless the message is too short
   * @param message A message possibly containing a body
   * @return The body of a message, or a size 0 array if the message is too short.
   */
  private static byte[] extractBody(byte[] message) {
    byte[] body = new byte[0];
    // Strips the first byte (the length) and the last byte (the checksum). A 3-byte message, which
    // carries a one-byte body, is treated as empty too.
    if (message.length > 3) {
      body = Arrays.copyOfRange(message, 1, message.length - 1);
    }
    return body;
  }

  /**
   * Passes a message to the callbacks
   * @return The upper nibble of the status byte for status messages, otherwise 15
   */
  public static byte dispatchMessage(byte[] message, BACtrackApiCallbacks
      callbacks) {
    // 15 is the no-status marker the caller tests for. It is returned for empty bodies, errors,
    // info, unknown commands and too-short status messages.
    byte result = (byte) 15;
    byte[] body = extractBody(message);
    if (body.length == 0) {
      Log.d(LOG_TAG, "doCallbacksForMessageData: empty body");
      return result;
    }
    byte command = body[0];
    Log.d(LOG_TAG, String.format("doCallbacksForMessageData Body: %s",
        HexUtils.toSpacedHex(body)));

    switch (command) {
      case STATUS:
        result = handleStatusMessage(body, callbacks);
        break;

      case ERROR:
        if (body.length > 1) {
          callbacks.BACtrackError(body[1]);
        } else {
          Log.d(LOG_TAG,
              String.format("Error message too short: %s",
                  HexUtils.toSpacedHex(body)));
        }
        break;

      case INFO:
        handleInfoMessage(body, callbacks);
        break;

      default:
        Log.d(LOG_TAG,
            String.format("Unknown message command: %s",
                HexUtils.toSpacedHex(body)));
        break;
    }

    return result;
  }

  public static void handleInfoMessage(byte[] body, BACtrackApiCallbacks bacTrackCallbacks) {
    // Needs at least four bytes: the command, the id, a value at index 2 and the first data byte
    // at index 3.
    if (body.length <= 3) {
      Log.d(LOG_TAG, String.format("Info message too short: %d", body.length));
      return;
    }
    byte commandId = body[1];
    byte commandValue = body[2];

    switch (commandId) {
      case INFO_BATTERY:
        bacTrackCallbacks.onBatteryValue(body[3]);
        break;

      case INFO_USE_COUNT:
        if (body.length < 5) {
          Log.d(LOG_TAG, String.format("Use count message too short: %d", body.length));
          break;
        }
        // The use count is big-endian in bytes 3 and 4, masked to unsigned, so 01 2C gives 1 * 256
        // + 44 = 300.
        bacTrackCallbacks.BACtrackUseCount((body[3] & 0xff) * 256 + (body[4] & 0xff));
        break;
    }
  }

  public static byte handleStatusMessage(byte[] body, BACtrackApiCallbacks callbacks) {
    if (body.length < 3) {
      Log.d(LOG_TAG, String.format("Status message too short: %d", body.length));
      return (byte) 15;
    }
    byte statusCode = body[1];
    // The upper nibble stays in place rather than being shifted down, so status byte 0x85 yields
    // result 0x80 and state 5. The low four bits of the result are zero, so it never equals the 15
    // marker.
    byte result = (byte) (statusCode & 240);
    byte status = (byte) (statusCode & 15);
    byte warmupRemaining = body[2];
    // Arrays.copyOfRange pads with zeros past the end, so a three-byte body gives data {0, 0}
    // instead of throwing.
    byte[] data = Arrays.copyOfRange(body, 3, 5);
    Handler mainHandler = MessageProtocol.getHandler();

    Runnable disconnectCallback = new Runnable() {
      @Override
      public void run() {
        Log.d(LOG_TAG, "bactrack status update not received in too long, setting as disconnected");
        callbacks.BACtrackDisconnected();
      }
    };

    switch (status) {
      case 0:
        Log.d(LOG_TAG, "Status update!");
        // Each status update restarts a 5 second watchdog. If no later message cancels it, the
        // disconnect callback runs on the main thread.
        mainHandler.removeCallbacksAndMessages(null);
        callbacks.onStatusUpdate();
        mainHandler.postDelayed(disconnectCallback, 5000L);
        break;

      case 1:
        mainHandler.removeCallbacksAndMessages(null);
        // Integer division of the signed warm-up byte, so 8 gives 3 and 1 gives 0.
        callbacks.BACtrackCountdown((warmupRemaining + 1) / 3);
        callbacks.onStateChange();
        break;

      case 2:
        callbacks.BACtrackStart();
        callbacks.onStateChange();
        break;

      case 3:
        callbacks.BACtrackBlow(0.0f);
        callbacks.onStateChange();
        mainHandler.removeCallbacksAndMessages(null);
        // Blowing and analyzing allow a longer 10 second silence before a disconnect is reported.
        mainHandler.postDelayed(disconnectCallback, 10000L);
        break;

      case 4:
        callbacks.BACtrackAnalyzing();
        callbacks.onStateChange();
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(disconnectCallback, 10000L);
        break;

      case 5:
        mainHandler.removeCallbacksAndMessages(null);
        callbacks.BACtrackAnalyzing();
        // The result is little-endian with data[0] as the low byte: 20 03 gives 800, reported as
        // 0.08.
        int bacValue_raw = (data[1] & 0xff) * 256 + (data[0] & 0xff);
        float bacValue_converted = (float) bacValue_raw / 10000.0F;
        callbacks.BACtrackResults(bacValue_converted);
        callbacks.onStateChange();
        mainHandler.removeCallbacksAndMessages(null);
        break;

      default:
        Log.e(LOG_TAG, "Unknown status response!");
    }

    return result;
  }

  /**
   * Binding to the main looper makes the delayed disconnect callbacks run on the main thread,
   * whatever thread calls this.
   */
  public static Handler getHandler() {
    if (mainHandler == null) {
      Log.d(LOG_TAG, "creating new handler");
      mainHandler = new Handler(Looper.getMainLooper());
    }

    return mainHandler;
  }

  public static boolean isValidMessage(byte[] message) {
    boolean valid = true;

    byte[] body = extractBody(message);
    if (body.length == 0) {
      valid = false;
      Log.d(LOG_TAG,
          String.format("Invalid body length! %d", body.length));
    } else if (body.length != message[0]) {
      valid = false;
      Log.d(LOG_TAG,
          String.format("Body length mismatch! %d, %d", body.length,
              message[0]));
    } else {
      byte checksum = checksum(body);
      if (checksum != message[message.length - 1]) {
        valid = false;
        Log.d(LOG_TAG, String.format("Invalid checksum! %d",
            message[message.length - 1]));
      }
    }

    return valid;
  }
}
