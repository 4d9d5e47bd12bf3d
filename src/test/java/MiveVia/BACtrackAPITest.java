/*
 * Drives the real BACtrackAPI under Robolectric against BreathalyzerStub devices put in range, one
 * test per device family plus error, device choice and timeout cases. A Recorder turns every
 * callback into a "name:value" string, and tests poll those strings with Waits.until because
 * callbacks arrive asynchronously. runsATest is the shared path: place a stub with a fixed result,
 * connect, ask for serial and battery, start a test, wait for the result, check the test's events,
 * then disconnect. Each test builds its own recorder and api.
 */
package MiveVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MiveVia.API.BACtrackAPI;
import MiveVia.API.BACtrackApiCallbacks;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import android.app.Application;
import io.renrador.bacmeter.Waits;
import io.renrador.bacmeter.stubs.BreathalyzerStub;
import io.renrador.bacmeter.stubs.BreathalyzerStub.Family;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BACtrackAPI against the breathalyzer stand-in: each family connects, reports, tests and fails. */
@RunWith(RobolectricTestRunner.class)
public class BACtrackAPITest {

    /** Each callback as "name:value", in order. */
    public static class Recorder implements BACtrackApiCallbacks {
        /**
         * Callbacks append from the library's threads while the test thread reads, streams and
         * takes subLists; a copy-on-write list lets those reads run without
         * ConcurrentModificationException. Public, so LibraryRulesTest can read it from its own
         * Recorder subclasses.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * Exact match, for fixed values; hasPrefix serves values the test does not pin down.
         */
        boolean has(String event) {
            return events.contains(event);
        }

        boolean hasPrefix(String prefix) {
            return events.stream().anyMatch(e -> e.startsWith(prefix));
        }

        /**
         * The type is recorded through the enum's toString, so connect can build its expected
         * string from the same constant.
         */
        @Override public void BACtrackConnected(BACTrackDeviceType type) { events.add("connected:" + type); }
        @Override public void BACtrackDidConnect(String serial) { events.add("didConnect:" + serial); }
        @Override public void BACtrackDisconnected() { events.add("disconnected"); }
        @Override public void BACtrackConnectionTimeout() { events.add("timeout"); }
        @Override public void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice d) { events.add("found:" + d.type); }
        @Override public void BACtrackCountdown(int s) { events.add("countdown:" + s); }
        @Override public void BACtrackStart() { events.add("start"); }
        @Override public void BACtrackBlow(float t) { events.add("blow"); }
        @Override public void BACtrackAnalyzing() { events.add("analyzing"); }
        @Override public void BACtrackResults(float r) { events.add("result:" + r); }
        @Override public void BACtrackFirmwareVersion(String v) { events.add("firmware:" + v); }
        @Override public void BACtrackSerial(String s) { events.add("serial:" + s); }
        @Override public void BACtrackUseCount(int c) { events.add("useCount:" + c); }
        @Override public void BACtrackUnits(BACtrackUnit u) { events.add("units:" + u); }
        @Override public void BACtrackBatteryLevel(int level) { events.add("battery:" + level); }
        @Override public void BACtrackError(int code) { events.add("error:" + code); }
        /**
         * Values delivered through onInt are recorded as "int:" plus the number; the Skyn test
         * waits for one of these.
         */
        @Override public void onInt(int value) { events.add("int:" + value); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh api on the given recorder and returns it only after a connected event of the
     * expected type; the family argument only labels the wait.
     */
    private BACtrackAPI connect(Family family, Recorder recorder, BACTrackDeviceType expected) {
        BACtrackAPI api = new BACtrackAPI(app, recorder);
        api.connectToNearestBreathalyzer();
        Waits.until(family + " connected", () -> recorder.has("connected:" + expected));
        return api;
    }

    /**
     * serial null means the family is expected to refuse getSerialNumber; battery is the full
     * expected event, e.g. battery:4, matched as a prefix.
     */
    private void runsATest(Family family, BACTrackDeviceType type, String serial, String battery) {
        // The stub reports 0.042, so the result waited for below is result:0.042.
        BreathalyzerStub stub = BreathalyzerStub.inRange(app, family, "00:11:22:33:44:55", -50).result(0.042f);
        Recorder recorder = new Recorder();
        BACtrackAPI api = connect(family, recorder, type);
        // A found event must also have been recorded by the time connected arrived.
        assertTrue(recorder.events.toString(), recorder.hasPrefix("found:"));

        // getSerialNumber's return value must match whether a serial is expected: false for VIO,
        // true for the other families here.
        assertEquals(serial != null, api.getSerialNumber());
        assertTrue(api.getBreathalyzerBatteryVoltage());
        // With an empty serial, as for MOBILE, the prefix is just serial: and any reported serial
        // passes.
        if (serial != null) Waits.until("serial " + serial, () -> recorder.hasPrefix("serial:" + serial));
        Waits.until("battery", () -> recorder.hasPrefix(battery));

        assertTrue(api.startCountdown());
        Waits.until(family + " result", () -> recorder.has("result:0.042"));
        // The test's events run from countdown:3 to the end; if countdown:3 was never recorded,
        // indexOf gives -1 and subList throws, failing the test.
        List<String> test = recorder.events.subList(recorder.events.indexOf("countdown:3"), recorder.events.size());
        // containsAll checks presence only; the next line adds the one ordering rule, start before
        // analyzing.
        assertTrue(test.toString(), test.containsAll(List.of("countdown:2", "countdown:1", "start", "blow", "analyzing")));
        assertTrue(test.toString(), test.indexOf("start") < test.indexOf("analyzing"));

        api.disconnect();
        Waits.until("disconnected", () -> recorder.has("disconnected"));
        // Besides the callback, the stub's own side must also report the link closed.
        assertTrue(!stub.isConnected());
    }

    @Test
    public void mobileRunsATest() {
        // the mobile driver reports its serial as hex text
        runsATest(Family.MOBILE, BACTrackDeviceType.BACTrackDeviceType_MOBILE, "", "battery:4");
    }

    @Test
    public void mobileV2RunsATest() {
        runsATest(Family.MOBILEV2, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, "MOBILEV2-30042", "battery:4");
    }

    @Test
    public void vioRunsATest() {
        runsATest(Family.VIO, BACTrackDeviceType.BACTrackDeviceType_VIO, null, "battery:4");
    }

    /**
     * C6 and C8 are expected to report battery level 2, the other families 4.
     */
    @Test
    public void c6RunsATest() {
        runsATest(Family.C6, BACTrackDeviceType.BACTrackDeviceType_C6, "0C6-10042", "battery:2");
    }

    @Test
    public void c8IsToldApartBySerial() {
        // Passes only if the connected event names C8, not C6.
        runsATest(Family.C8, BACTrackDeviceType.BACTrackDeviceType_C8, "1C8-20042", "battery:2");
    }

    @Test
    public void skynReportsSerialAndBattery() {
        BreathalyzerStub.inRange(app, Family.SKYN, "00:11:22:33:44:66", -50);
        Recorder recorder = new Recorder();
        BACtrackAPI api = connect(Family.SKYN, recorder, BACTrackDeviceType.BACTrackDeviceType_SKYN);
        assertTrue(api.getSerialNumber());
        // For Skyn the wait's battery evidence is int:80 from onInt, not a battery: event.
        Waits.until("skyn serial and battery", () -> recorder.has("serial:SKYN-30042") && recorder.has("int:80"));
        // Checked without waiting: the firmware event must already be in by the time serial and
        // battery were.
        assertTrue(recorder.has("firmware:4.1"));
    }

    @Test
    public void deviceErrorIsReported() {
        // The stub answers the start with error code 4.
        BreathalyzerStub.inRange(app, Family.MOBILEV2, "00:11:22:33:44:77", -50).failWith(4);
        Recorder recorder = new Recorder();
        BACtrackAPI api = connect(Family.MOBILEV2, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        api.startCountdown();
        Waits.until("error", () -> recorder.has("error:4"));
        // After an error no result may follow.
        assertTrue(!recorder.hasPrefix("result:"));
    }

    @Test
    public void connectsToTheStrongest() {
        // VIO at -80 and MOBILEV2 at -40: the stronger MOBILEV2 must be chosen.
        BreathalyzerStub.inRange(app, Family.VIO, "00:11:22:33:44:01", -80);
        BreathalyzerStub.inRange(app, Family.MOBILEV2, "00:11:22:33:44:02", -40);
        Recorder recorder = new Recorder();
        connect(Family.MOBILEV2, recorder, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        // connect already waited for MOBILEV2; this checks VIO was never connected along the way.
        assertFalse(recorder.events.toString(), recorder.has("connected:" + BACTrackDeviceType.BACTrackDeviceType_VIO));
    }

    @Test
    public void noBreathalyzerInRangeTimesOutAfterOneRetry() {
        Recorder recorder = new Recorder();
        new BACtrackAPI(app, recorder).connectToNearestBreathalyzer();
        // Two scans of 3000 ms each, the first try and one retry, plus 100 ms.
        Waits.idle(2 * 3000 + 100);
        // Exactly one timeout and nothing else: no found, connected or second timeout event.
        assertEquals(List.of("timeout"), recorder.events);
    }
}
