/*
 * Exercises the Device tab and DeviceViewModel under Robolectric. Each test signs in through
 * AppSession, grants the Bluetooth, location and camera permissions, and puts a BreathalyzerStub
 * of one family in scan range. It then drives either MainActivity's buttons or a bare
 * DeviceViewModel. The stub answers on the paused main looper, so every check goes through
 * Waits.until, which advances that looper while HTTP to the session's web service runs on the wall
 * clock. Assertions cover the shown status, serial, battery and BAC badge, the saved and uploaded
 * result, and whether the stub still reports a connection.
 */
package io.renrador.bacmeter

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import io.renrador.bacmeter.data.repository.TestResultRepository
import io.renrador.bacmeter.stubs.BreathalyzerStub
import io.renrador.bacmeter.stubs.CameraStub
import kotlinx.coroutines.runBlocking
import io.renrador.bacmeter.ui.device.DeviceViewModel
import io.renrador.bacmeter.ui.device.TestProgress
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTabTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opened in setUp and closed in tearDown, so each test gets its own web service and a
     * RetrofitClient rebuilt against it.
     */
    private lateinit var web: AppSession

    @Before
    fun setUp() {
        web = AppSession.signedIn()
        // Granted before any screen or ViewModel exists, and covers both the newer and the legacy
        // Bluetooth permissions.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA
        )
        CameraStub.installFrontCamera(app)
    }

    @After
    fun tearDown() = web.close()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A DeviceViewModel connected to the given breathalyzer, with a test started on it. */
    private fun testStarted(stub: BreathalyzerStub): DeviceViewModel {
        val model = DeviceViewModel(app)
        model.connectToDevice()
        // The stub's family goes into the timeout message, so a failed wait says which device
        // never connected; takeTest is called only after deviceConnected reports true.
        Waits.until("connected to ${stub.family}") { model.deviceConnected.value == true }
        model.takeTest()
        return model
    }

    @Test
    fun connectTestAndDisconnect() {
        // The stub is registered before the activity is built, so its scan result is already in
        // place when Connect is clicked; result(0.05f) fixes the BAC this test ends with.
        val stub = BreathalyzerStub.inRange(app, BreathalyzerStub.Family.MOBILEV2, "00:11:22:33:44:55", -50).result(0.05f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.button_connect).performClick()
        Waits.until("connected") { text(activity, R.id.status_value) == "Connected" }
        // The serial is the stub's family name plus -30042. Serial and battery may appear after
        // the status changes, so they get a wait of their own.
        Waits.until("serial and battery") { text(activity, R.id.serial_value) == "MOBILEV2-30042" && text(activity, R.id.battery_value) == "100%" }

        activity.findViewById<View>(R.id.button_take_test).performClick()
        // a phone's camera is up before the breathalyzer's countdown: let CameraX start on the wall
        // clock while the main looper's time stands still
        val camera = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(app)
        // Gives CameraX up to 20 seconds of wall-clock time, idling the main looper every 20 ms so
        // the callbacks it posts there can run; the loop ends early once the provider future is
        // done.
        val end = System.currentTimeMillis() + 20_000
        while (!camera.isDone && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle runs whatever completing the provider posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Progress labels change between polls, so every label seen is collected rather than only
        // the last one; the preview flag likewise records whether the card was visible at any
        // poll.
        val seen = mutableSetOf<String>()
        var previewShown = false
        Waits.until("result badge") {
            seen += text(activity, R.id.test_progress_label)
            previewShown = previewShown || activity.findViewById<View>(R.id.camera_preview_card).visibility == View.VISIBLE
            activity.findViewById<View>(R.id.bac_badge).visibility == View.VISIBLE
        }
        // The badge shows the stub's 0.05 with two decimals, in the app's caution colour.
        assertEquals("0.05", text(activity, R.id.bac_value))
        assertEquals(
            ContextCompat.getColor(app, R.color.bac_caution),
            activity.findViewById<CardView>(R.id.bac_badge).cardBackgroundColor.defaultColor
        )
        assertTrue(seen.toString(), seen.any { it.startsWith("Get ready") } && seen.any { it.startsWith("Keep blowing") })
        assertTrue(previewShown)

        activity.findViewById<View>(R.id.button_disconnect).performClick()
        // Both sides must agree: the stub has seen the disconnect and the screen shows it, and the
        // serial field falls back to its placeholder.
        Waits.until("disconnected") { !stub.isConnected() && text(activity, R.id.status_value) == "Disconnected" }
        assertEquals("No serial", text(activity, R.id.serial_value))
    }

    @Test
    fun resultWithVideoIsUploadedThenDeviceDisconnected() {
        // A VIO stub driven without any screen; the wait compares the float result exactly with
        // 0.09f.
        val stub = BreathalyzerStub.inRange(app, BreathalyzerStub.Family.VIO, "00:11:22:33:44:56", -50).result(0.09f)
        val model = testStarted(stub)
        Waits.until("result") { model.testResult.value == 0.09f }

        // Three bytes are written so that the service-side copy can be checked by size below.
        val video = File(app.filesDir, "test.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        model.saveTestResult(video.path)
        // isUploading must first be seen true, then the result must reach the service, and only
        // after that is the stub expected to be disconnected with isUploading back to false.
        Waits.until("uploading") { model.isUploading.value == true }
        Waits.until("uploaded") { web.stub.results().size == 1 }
        val uploaded = web.stub.results()[0]
        assertEquals(null, uploaded["serial_number"]) // the VIO driver reads no serial
        assertEquals(3, web.stub.upload(uploaded["video_path"] as String).size)
        Waits.until("disconnected after upload") { !stub.isConnected() && model.isUploading.value == false }
        assertTrue(runBlocking { TestResultRepository(app).getTestResults() }[0].isUploaded)
    }

    @Test
    fun resultWhoseVideoWasNeverWrittenIsSavedAndItsUploadFails() {
        // what the Device tab reaches under Robolectric: the recorder's path, with no file behind it
        val model = testStarted(BreathalyzerStub.inRange(app, BreathalyzerStub.Family.MOBILEV2, "00:11:22:33:44:58", -50).result(0.02f))
        Waits.until("result") { model.testResult.value == 0.02f }
        // The path points into filesDir, but nothing is ever written there.
        val missing = File(app.filesDir, "never-written.mp4").path
        model.saveTestResult(missing)
        Waits.until("upload error") { model.uploadMessage.value == "Upload failed: Video file not found" }
        // The error message appears while isUploading is still true; the overlay is expected to
        // hide only later.
        assertEquals(true, model.isUploading.value)
        Waits.until("overlay hidden") { model.isUploading.value == false }
        // The result is still kept locally with the missing path and the MOBILEV2 serial, and
        // nothing reaches the service. Unlike after a successful upload, the device stays
        // connected.
        val saved = runBlocking { TestResultRepository(app).getTestResults() }.single()
        assertEquals(missing, saved.videoPath)
        assertEquals("MOBILEV2-30042", saved.deviceSerialNumber)
        assertTrue(web.stub.results().isEmpty())
        assertTrue(model.isDeviceConnected())
    }

    @Test
    fun closingTheScreenLetsTheDeviceGo() {
        val stub = BreathalyzerStub.inRange(app, BreathalyzerStub.Family.MOBILEV2, "00:11:22:33:44:59", -50)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Taken from the activity's ViewModelProvider, so destroying the activity clears this
        // ViewModel; no result is set because no test is started.
        val model = androidx.lifecycle.ViewModelProvider(screen.get())[DeviceViewModel::class.java]
        model.connectToDevice()
        Waits.until("connected") { model.deviceConnected.value == true && stub.isConnected() }

        screen.pause().stop().destroy()
        Waits.until("disconnected") { !stub.isConnected() }
        // Callbacks still queued on the main looper run first, so a late update would show up in
        // the assertion below.
        Waits.idle(100)
        // the cleared ViewModel no longer follows the device
        assertEquals(true, model.deviceConnected.value)
    }

    @Test
    fun deviceErrorEndsTheTestWithoutAResult() {
        // failWith(3) makes the stub send its error frame right after the three countdown frames,
        // in place of the blow and result.
        val model = testStarted(BreathalyzerStub.inRange(app, BreathalyzerStub.Family.MOBILEV2, "00:11:22:33:44:57", -50).failWith(3))
        Waits.until("countdown") { model.testProgress.value == TestProgress.COUNTDOWN }
        // Three seconds of looper time covers the stub's remaining 300 ms steps. Progress is
        // expected to stay at COUNTDOWN, with no result and nothing saved.
        Waits.idle(3000)
        assertEquals(null, model.testResult.value)
        assertEquals(TestProgress.COUNTDOWN, model.testProgress.value)
        assertTrue(runBlocking { TestResultRepository(app).getTestResults() }.isEmpty())
    }
}
