/*
 * Wraps one BACtrackAPI and republishes its callbacks as LiveData for the UI. initialize must run
 * first: it builds the api with the callbacks object below, and every command goes through api?.,
 * so an earlier call does nothing, logs, or (for startTest) reports ERROR. The first
 * BACtrackConnected of a link asks for the serial number and battery voltage, whose answers return
 * as BACtrackSerial and BACtrackBatteryLevel. startTest clears the last result and progress and
 * sends the start command; countdown, blow, analyzing and result callbacks then move testStatus on
 * until FINISHED or ERROR, and a disconnect returns it to IDLE.
 */
package io.renrador.bacmeter.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import MiveVia.API.BACtrackAPI
import MiveVia.API.BACtrackApiCallbacks
import MiveVia.Constants.BACTrackDeviceType
import MiveVia.Constants.BACtrackUnit

/**
 * The app's bridge to the MiveVia breathalyzer library. Library callbacks arrive on Bluetooth and
 * timer threads; each is handed to the main thread in order, so every status change reaches the
 * observers.
 */
class BACtrackManager(context: Context) {

    /**
     * Posted by the callbacks, except WARMING_UP and the ERROR of a refused start, which startTest
     * sets itself. Only a disconnect brings the status back to IDLE; FINISHED and ERROR stay until
     * the next startTest or disconnect.
     */
    enum class TestStatus {
        IDLE,
        WARMING_UP,
        COUNTDOWN,
        BLOW_START,
        BLOWING,
        ANALYZING,
        FINISHED,
        ERROR
    }

    /**
     * Only the application context is kept and passed to the library, so the api does not hold on
     * to the context the manager was built with.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until initialize.
     */
    private var api: BACtrackAPI? = null

    /** Set on the library's thread, so the first BACtrackConnected of a connection is seen at once. */
    @Volatile
    private var connected = false

    /**
     * Each value has a private mutable holder, written only on the main thread, and a read-only
     * LiveData view for observers.
     */
    private val _isConnected = MutableLiveData(false)
    val isConnected: LiveData<Boolean> = _isConnected

    /** 0..100, from the device's battery level of 0 to 4 bars. */
    private val _batteryLevel = MutableLiveData<Int?>(null)
    val batteryLevel: LiveData<Int?> = _batteryLevel

    /**
     * Null until the first BACtrackSerial after connecting, and again after a disconnect.
     */
    private val _serialNumber = MutableLiveData<String?>(null)
    val serialNumber: LiveData<String?> = _serialNumber

    /**
     * Null until a test's result arrives: startTest clears it and BACtrackResults fills it.
     */
    private val _bacResult = MutableLiveData<Float?>(null)
    val bacResult: LiveData<Float?> = _bacResult

    private val _testStatus = MutableLiveData(TestStatus.IDLE)
    val testStatus: LiveData<TestStatus> = _testStatus

    /**
     * Seconds left as last reported by BACtrackCountdown; startTest does not reset it, so it holds
     * the previous test's last value until the next tick.
     */
    private val _countdownValue = MutableLiveData(0)
    val countdownValue: LiveData<Int> = _countdownValue

    /** The blow so far, from 0 to 1. */
    private val _blowProgress = MutableLiveData(0f)
    val blowProgress: LiveData<Float> = _blowProgress

    /**
     * Defers the write to the main looper: a caller reading liveData.value right after post still
     * sees the old value.
     */
    private fun <T> post(liveData: MutableLiveData<T>, value: T) {
        mainHandler.post { liveData.value = value }
    }

    /**
     * A second call keeps the existing api and its callbacks.
     */
    fun initialize() {
        if (api == null) {
            api = BACtrackAPI(appContext, callbacks)
        }
    }

    fun connectToNearestBreathalyzer() {
        // The log line runs only when there is no api yet.
        api?.connectToNearestBreathalyzer() ?: Log.e(TAG, "connectToNearestBreathalyzer before initialize")
    }

    /**
     * Must run on the main thread, since it writes .value directly as MutableLiveData requires.
     * Result and blow progress are cleared before the command goes out, so observers stop showing
     * the previous test's values.
     */
    fun startTest() {
        _bacResult.value = null
        _blowProgress.value = 0f
        // False both when startCountdown returns false and when api is null, since null == true is
        // false.
        val started = api?.startCountdown() == true
        // WARMING_UP is shown at once; the first BACtrackCountdown then replaces it with
        // COUNTDOWN.
        _testStatus.value = if (started) TestStatus.WARMING_UP else TestStatus.ERROR
        if (!started) Log.e(TAG, "The breathalyzer did not take the start command")
    }

    fun disconnect() {
        api?.disconnect()
    }

    /**
     * Called on the library's threads: each handler changes LiveData only through post, and the
     * connected flag is the one field written here directly.
     */
    private val callbacks = object : BACtrackApiCallbacks {
        override fun BACtrackConnected(deviceType: BACTrackDeviceType) {
            Log.d(TAG, "Connected to $deviceType")
            // C6 and C8 report this again on every serial read: only the first one asks
            if (!connected) {
                // Cleared in BACtrackDisconnected, so the next connection asks for serial and
                // battery again.
                connected = true
                post(_isConnected, true)
                // Both are requests: the answers arrive later through BACtrackSerial and
                // BACtrackBatteryLevel.
                api?.getSerialNumber()
                api?.getBreathalyzerBatteryVoltage()
            }
        }

        // Left empty: the serial number shown comes from BACtrackSerial.
        override fun BACtrackDidConnect(serialNumber: String) {}

        // bacResult, countdownValue and blowProgress keep their values; a test in progress drops
        // back to IDLE.
        override fun BACtrackDisconnected() {
            connected = false
            post(_isConnected, false)
            post(_serialNumber, null)
            post(_batteryLevel, null)
            post(_testStatus, TestStatus.IDLE)
        }

        // Only the connection flag is posted; the test status is left as it was.
        override fun BACtrackConnectionTimeout() {
            Log.e(TAG, "No breathalyzer found")
            post(_isConnected, false)
        }

        override fun BACtrackFoundBreathalyzer(device: BACtrackAPI.BACtrackDevice) {
            Log.d(TAG, "Found ${device.type} ${device.device.address} rssi=${device.rssi}")
        }

        // Posted on every tick, so COUNTDOWN holds while secondsRemaining falls, e.g. 3, 2, 1.
        override fun BACtrackCountdown(secondsRemaining: Int) {
            post(_testStatus, TestStatus.COUNTDOWN)
            post(_countdownValue, secondsRemaining)
        }

        override fun BACtrackStart() = post(_testStatus, TestStatus.BLOW_START)

        override fun BACtrackBlow(breathTime: Float) {
            post(_testStatus, TestStatus.BLOWING)
            // Progress is 1 - breathTime clamped to 0..1: breathTime 0.25 gives 0.75, 1.5 gives 0
            // and -0.2 gives 1.
            post(_blowProgress, (1f - breathTime).coerceIn(0f, 1f))
        }

        override fun BACtrackAnalyzing() = post(_testStatus, TestStatus.ANALYZING)

        override fun BACtrackResults(result: Float) {
            // Posted before FINISHED on the same looper, so an observer reacting to FINISHED
            // already finds the result in bacResult.
            post(_bacResult, result)
            post(_testStatus, TestStatus.FINISHED)
        }

        override fun BACtrackFirmwareVersion(firmwareVersion: String) {
            Log.d(TAG, "Firmware $firmwareVersion")
        }

        override fun BACtrackSerial(serialNumber: String) = post(_serialNumber, serialNumber)

        override fun BACtrackUseCount(useCount: Int) {}

        override fun BACtrackUnits(units: BACtrackUnit) {}

        // Example: level 2 becomes 50, level 4 becomes 100.
        override fun BACtrackBatteryLevel(level: Int) = post(_batteryLevel, level * 25)

        // bacResult stays null for the failed test, since startTest cleared it.
        override fun BACtrackError(errorCode: Int) {
            Log.e(TAG, "Breathalyzer error $errorCode")
            post(_testStatus, TestStatus.ERROR)
        }
    }

    companion object {
        private const val TAG = "BACtrackManager"
    }
}
