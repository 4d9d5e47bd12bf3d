/*
 * Frames outgoing commands and decodes incoming ones for the breathalyzer's byte protocol.
 * buildPacket places a command between a start byte and an end byte in a fixed 20-byte buffer.
 * parsePacket strips the first and last bytes and switches on the command byte, then on a type
 * byte, turning each status into a call on the supplied callbacks. Two pieces of state carry
 * across packets: the last decoded use count, and an abort flag. The abort flag is written by
 * error and start-blow packets and read by the timer that estimates blow progress on its own
 * thread.
 */
package MiveVia.Mobile;

import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.Constants.BACTrackDeviceType;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/*
    Handles writing and parsing of packets (Messages) to and from mobile breathalyzer
 */
public class MessageParser {

    /**
     * Set by an error packet and cleared by a start-blow packet or by the progress timer that
     * stops because of it. It is read from the Timer thread.
     */
    private boolean blowAborted = false;
    private static final String LOG_TAG = "Messaging_Mobile";
    /**
     * Stays -1 until a status packet long enough to carry a use count arrives. A shorter packet
     * leaves the previous value in place.
     */
    private int useCount;

    public MessageParser(){
        useCount = -1;
    }

    /**
     * The command lands at offset 1 and the end byte directly after it. The rest of the 20 bytes
     * stays zero; a 3-byte command fills bytes 0 to 4 and leaves 5 to 19 as 0. A command longer
     * than 18 bytes makes ByteBuffer.put throw BufferOverflowException.
     */
    public static byte[] buildPacket(byte[] command) {
        byte[] buffer = new byte[20];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.put((byte)(0x02));  // Start command (STX)
        bb.put(command);
        bb.put((byte)(0xE0));  // End command (EOT)

        return bb.array();
    }

    public void parsePacket(byte[] value, BACtrackApiCallbacks callback, BACTrackDeviceType deviceType) {
        // A packet is accepted if either the start byte or the end byte matches. The first and
        // last bytes are dropped either way. A length of at least 3 leaves at least one byte, so
        // trimmed[0] always exists.
        if (value.length >= 3 && (value[0] == 0x02 || value[value.length-1] == (byte)0xE0 )) {
            byte[] trimmed = Arrays.copyOfRange(value, 1, value.length-1);  // Remove STX and EOT
            byte command = trimmed[0];

            if (command == (byte) 0xA0) {  // ACK
                Log.d(LOG_TAG, "Command acknowledged.");
            } else if (command == (byte) 0x81) {

                // Retrieve use count from packet
                try {
                    // Big-endian 16-bit value in trimmed[5..6], masked to avoid sign extension.
                    // For example, 0x01,0x2C gives 256 + 44 = 300. It is read on every 0x81
                    // packet, whatever its type byte.
                    int upper = (trimmed[5] & 0xFF) << 8;
                    int lower = (trimmed[6] & 0xFF);
                    useCount = upper + lower;
                } catch(ArrayIndexOutOfBoundsException e) {
                    Log.d(LOG_TAG, "WARNING: Unable to get use count from packet (too short). Check device.");
                }

                if (!hasLength(trimmed, 2)) {
                    return;
                }
                byte type = trimmed[1];

                if (type == 0x01) {  // Countdown
                    if (hasLength(trimmed, 5)) {
                        // The countdown value is passed as a signed byte, straight from
                        // trimmed[4].
                        callback.BACtrackCountdown(trimmed[4]);
                    }
                } else if (type == 0x02) {  // Start blow
                    // Clearing here keeps an earlier error from stopping the progress timer of
                    // this new blow.
                    blowAborted = false;
                    callback.BACtrackStart();
                } else if (type == 0x03) {  // Blow progress
                    if (deviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILEV2) {
                        if (hasLength(trimmed, 5)) {
                            // Device-reported progress is divided by 5; a byte of 5 gives 1.0 and
                            // 3 gives 0.6.
                            callback.BACtrackBlow(((float) trimmed[4]) / 5f);
                        }
                    } else {                             // Progress is estimated from elapsed time
                        // Progress is estimated from elapsed time instead: 3700 ms for the
                        // original mobile model, 5500 ms for any other non-V2 type.
                        long totalTime = (deviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILE) ? 3700 : 5500;
                        final Timer timer = new Timer("blowTimer");
                        final long startTime = System.currentTimeMillis();
                        // Ticks every 100 ms, starting at once, on the Timer's own thread, so
                        // BACtrackBlow is called off the caller's thread. With 3700 ms total, a
                        // tick at 1850 ms reports 0.5. Each progress packet starts a separate
                        // timer.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (!blowAborted) {
                                    long millis = System.currentTimeMillis();
                                    if (millis - startTime < totalTime) {
                                        callback.BACtrackBlow(1.0f - (float) (millis - startTime) / totalTime);
                                    } else {
                                        callback.BACtrackBlow(0.0f);
                                        timer.cancel();
                                    }
                                } else {
                                    // The abort is consumed here: this timer stops and the flag is
                                    // reset.
                                    timer.cancel();
                                    blowAborted = false;
                                }
                            }
                        }, 0, 100);
                    }
                } else if (type == 0x04) {  // Analyzing breath
                    callback.BACtrackAnalyzing();
                } else if (type == 0x05) {  // BAC reading
                    if (!hasLength(trimmed, 4)) {
                        return;
                    }
                    // BAC is a big-endian 16-bit value in ten-thousandths; 0x00,0x50 gives 80,
                    // reported as 0.008.
                    int upper = (trimmed[2] & 0xFF) * 256;
                    int lower = (trimmed[3] & 0xFF);
                    int bacInt = upper + lower;
                    float bac = ((float) bacInt) / 10000f;
                    callback.BACtrackResults(bac);

                }

            } else if (command == (byte) 0x82) {
                if (hasLength(trimmed, 2)) {
                    // The error code in trimmed[1] is reported when present. The abort flag is set
                    // even when the packet is too short to carry a code.
                    callback.BACtrackError(trimmed[1]);
                }
                blowAborted = true;
            }
        } else {
            Log.d(LOG_TAG, "ERROR: Received malformed packet (did not start with STX and end with EOT)");
        }
    }

    public int getUseCount() {
        return this.useCount;
    }

    /**
     * Logs the shortfall so each caller can simply return or skip when the check fails.
     */
    private static boolean hasLength(byte[] data, int length) {
        if (data.length < length) {
            Log.d(LOG_TAG, "ERROR: Received packet too short (" + data.length + " bytes, expected " + length + ")");
            return false;
        }
        return true;
    }
}
