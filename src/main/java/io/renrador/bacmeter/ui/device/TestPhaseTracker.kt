/*
 * A small state machine. Device connection, test start and cancel, status reports and upload steps
 * each move the phase held in currentPhase, while progressValue, uploadProgress and statusMessage
 * carry the numbers and text of the current phase. Every phase change goes through setPhase, which
 * skips repeats. The LiveData values are set through setValue, which throws off the main thread.
 */
package io.renrador.bacmeter.ui.device

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.renrador.bacmeter.util.BACtrackManager.TestStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Turns the breathalyzer's status reports and the upload's steps into test phases. Entering the
 * countdown sends the "START_RECORDING" signal, so the test is filmed from its countdown on. All
 * calls are made on the main thread.
 */
class TestPhaseTracker {

    private val _currentPhase = MutableLiveData(TestPhase.IDLE)
    val currentPhase: LiveData<TestPhase> = _currentPhase

    /** Seconds left in the countdown, or the blow fraction, depending on the phase. */
    private val _progressValue = MutableLiveData(0f)
    val progressValue: LiveData<Float> = _progressValue

    private val _uploadProgress = MutableStateFlow(0)
    val uploadProgress: StateFlow<Int> = _uploadProgress

    private val _statusMessage = MutableLiveData<String>()
    val statusMessage: LiveData<String> = _statusMessage

    private val _recordingSignal = MutableLiveData<String?>(null)
    val recordingSignal: LiveData<String?> = _recordingSignal

    private var deviceConnected = false

    /**
     * Falls back to IDLE if the LiveData ever holds null.
     */
    private val phase get() = _currentPhase.value ?: TestPhase.IDLE

    private fun setPhase(newPhase: TestPhase) {
        // Repeated status reports for the same phase do not notify observers again.
        if (newPhase != phase) {
            _currentPhase.value = newPhase
        }
    }

    private fun idlePhase() = if (deviceConnected) TestPhase.READY else TestPhase.IDLE

    fun setDeviceConnected(connected: Boolean) {
        deviceConnected = connected
        // A disconnect resets any phase, but a connect moves only IDLE to READY, so a test already
        // under way is left alone.
        if (!connected || phase == TestPhase.IDLE) {
            setPhase(idlePhase())
        }
    }

    fun startTest() {
        _progressValue.value = 0f
        setPhase(TestPhase.WARMING_UP)
    }

    fun handleBactrackStatus(status: TestStatus) {
        when (status) {
            // An idle report during an upload is ignored, so the upload phase survives the device
            // going idle after its result.
            TestStatus.IDLE -> if (phase != TestPhase.UPLOADING) setPhase(idlePhase())
            TestStatus.WARMING_UP -> setPhase(TestPhase.WARMING_UP)
            TestStatus.COUNTDOWN -> {
                // Guarded so that repeated countdown reports send the recording signal once per
                // entry into the countdown.
                if (phase != TestPhase.COUNTDOWN) {
                    setPhase(TestPhase.COUNTDOWN)
                    _recordingSignal.value = START_RECORDING
                }
            }
            TestStatus.BLOW_START -> setPhase(TestPhase.BLOW_START)
            TestStatus.BLOWING -> setPhase(TestPhase.BLOW_PROGRESS)
            TestStatus.ANALYZING -> setPhase(TestPhase.ANALYZING)
            TestStatus.FINISHED -> setPhase(TestPhase.RESULTS)
            TestStatus.ERROR -> setPhase(TestPhase.ERROR)
        }
    }

    fun updateCountdown(seconds: Int?) {
        // Ignored outside the countdown; a report of 3 seconds stores 3.0.
        if (seconds != null && phase == TestPhase.COUNTDOWN) {
            _progressValue.value = seconds.toFloat()
        }
    }

    fun updateBlowProgress(fraction: Float?) {
        if (fraction != null && phase == TestPhase.BLOW_PROGRESS) {
            _progressValue.value = fraction
        }
    }

    fun startUpload() {
        _uploadProgress.value = 0
        setPhase(TestPhase.UPLOADING)
    }

    fun isUploadInProgress(): Boolean = phase == TestPhase.UPLOADING

    /** Progress 0..100 with its message; 100 completes the upload. */
    fun updateUploadProgress(percent: Int, message: String) {
        // Clamped for display, so 120 shows as 100 and -5 as 0; the completion check below uses
        // the unclamped value.
        _uploadProgress.value = percent.coerceIn(0, 100)
        _statusMessage.value = message
        if (percent >= 100) {
            setPhase(TestPhase.UPLOAD_COMPLETE)
        }
    }

    /** Leaves the upload first, so the error text the ViewModel shows is not replaced. */
    fun handleUploadError(message: String) {
        setPhase(TestPhase.ERROR)
        _statusMessage.value = message
    }

    fun resetAfterUpload() {
        _uploadProgress.value = 0
        // Returns to READY or IDLE depending on the last reported connection.
        setPhase(idlePhase())
    }

    fun cancelTest() {
        _progressValue.value = 0f
        setPhase(idlePhase())
    }

    companion object {
        const val START_RECORDING = "START_RECORDING"
    }
}
