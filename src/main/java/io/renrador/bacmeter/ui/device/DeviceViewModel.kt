/*
 * Connects a breath-alcohol device and a TestPhaseTracker to the screen, then saves and uploads
 * each finished reading. In init the ViewModel puts permanent observers on the device manager's
 * connection, battery, serial, result, status, countdown and blow-progress LiveData, and passes
 * status and progress into the tracker. The tracker's phase, progress, message and recording
 * signal are then mapped back into private MutableLiveData that the UI reads. The expected call
 * order is connectToDevice, then takeTest, then saveTestResult with the recorded video path once a
 * reading exists; saveTestResult stores the result locally and goes on into startUpload. onCleared
 * removes every observer and disconnects the device.
 */
package io.renrador.bacmeter.ui.device

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import io.renrador.bacmeter.R
import io.renrador.bacmeter.data.model.BacTestResult
import io.renrador.bacmeter.data.model.UploadState
import io.renrador.bacmeter.data.repository.TestResultRepository
import io.renrador.bacmeter.util.BACtrackManager
import kotlinx.coroutines.launch

/**
 * ViewModel for device interaction with BACtrack breathalyzer
 */
class DeviceViewModel(application: Application) : AndroidViewModel(application) {
    
    // Toggle for additional verbose logging
    companion object {
        private const val TAG = "DeviceViewModel"
        /**
         * Controls only the extra Log.d calls; several Log.d calls and every Log.e call run
         * whatever this flag is set to.
         */
        private const val VERBOSE_LOGGING = false
    }
    
    /**
     * Each ViewModel instance creates its own repository and device manager, and onCleared
     * disconnects that manager.
     */
    private val testResultRepository = TestResultRepository(application)
    private val bactrackManager = BACtrackManager(application)
    
    // Test phase tracking
    private val phaseTracker = TestPhaseTracker()
    
    // LiveData observables for UI
    private val _deviceConnected = MutableLiveData<Boolean>(false)
    /**
     * Each public LiveData is the read-only view of the private MutableLiveData just above it, so
     * only this class writes these values.
     */
    val deviceConnected: LiveData<Boolean> = _deviceConnected
    
    /**
     * Null means no reading yet; takeTest and disconnectDevice clear it, and saveTestResult
     * refuses to run while it is null.
     */
    private val _testResult = MutableLiveData<Float?>(null)
    val testResult: LiveData<Float?> = _testResult
    
    // Current test progress
    private val _testProgress = MutableLiveData<TestProgress>(TestProgress.NONE)
    /**
     * Mostly derived from the tracker's phase in init, but disconnectDevice writes NONE directly.
     */
    val testProgress: LiveData<TestProgress> = _testProgress
    
    // Camera preview visibility
    private val _showCameraPreview = MutableLiveData<Boolean>(false)
    /**
     * Set true by takeTest and set false when the phase reaches ANALYZING or the device is
     * disconnected.
     */
    val showCameraPreview: LiveData<Boolean> = _showCameraPreview
    
    // Device info
    private val _batteryLevel = MutableLiveData<Int?>(null)
    /**
     * Battery and serial are both reset to null whenever the connection observer reports a
     * disconnect.
     */
    val batteryLevel: LiveData<Int?> = _batteryLevel
    
    private val _serialNumber = MutableLiveData<String?>(null)
    val serialNumber: LiveData<String?> = _serialNumber
    
    // Upload state tracking
    private val _uploadState = MutableLiveData<UploadState?>(null)
    /**
     * Holds the latest state emitted by the repository's upload flow, and goes back to null a few
     * seconds after completion or an error.
     */
    val uploadState: LiveData<UploadState?> = _uploadState
    
    /**
     * Set true when a non-null reading arrives and again in saveTestResult; set false on a save
     * failure, on each upload failure path and after completion.
     */
    private val _isUploading = MutableLiveData<Boolean>(false)
    val isUploading: LiveData<Boolean> = _isUploading
    
    /**
     * Copied from the tracker's uploadProgress flow, which startUpload feeds with values from 0 to
     * 100.
     */
    private val _uploadProgress = MutableLiveData<Int>(0)
    val uploadProgress: LiveData<Int> = _uploadProgress
    
    /**
     * Written directly by startUpload, and also from the tracker's statusMessage while the tracker
     * reports an upload in progress.
     */
    private val _uploadMessage = MutableLiveData<String?>(null)
    val uploadMessage: LiveData<String?> = _uploadMessage
    
    // Countdown value
    private val _countdownValue = MutableLiveData<Int>(0)
    val countdownValue: LiveData<Int> = _countdownValue
    
    // Blow progress
    private val _blowProgress = MutableLiveData<Float>(0.0f)
    val blowProgress: LiveData<Float> = _blowProgress
    
    /**
     * Video path or recording signal ("STOP_RECORDING")
     */
    private val _currentVideoPath = MutableLiveData<String?>(null)
    
    /**
     * Expose the current video path as LiveData
     */
    val currentVideoPath: LiveData<String?> = _currentVideoPath
    
    /**
     * The observers this ViewModel puts on the tracker and the device manager, removed in onCleared
     */
    private val foreverObservers = mutableListOf<Pair<LiveData<*>, Observer<*>>>()
    
    /**
     * observeForever has no lifecycle owner, so each registration is recorded here; without this
     * list onCleared could not remove the observers, and the tracker and manager would keep
     * calling into a cleared ViewModel.
     */
    private fun <T> LiveData<T>.observeUntilCleared(observer: Observer<T>) {
        observeForever(observer)
        foreverObservers.add(this to observer)
    }
    
    /**
     * observeForever delivers a LiveData's current value at once if one is set, so existing
     * connection, battery and phase values reach these handlers as soon as they are registered.
     */
    init {
        if (VERBOSE_LOGGING) {
            Log.d(TAG, "ViewModel initialized")
        }
        
        // Forward test phase changes to UI
        phaseTracker.currentPhase.observeUntilCleared { phase ->
            // Map test phase to TestProgress
            _testProgress.value = when(phase) {
                TestPhase.IDLE -> TestProgress.NONE
                TestPhase.READY -> TestProgress.READY_TO_TEST
                TestPhase.WARMING_UP -> TestProgress.WARMING_UP
                TestPhase.COUNTDOWN -> TestProgress.COUNTDOWN
                TestPhase.BLOW_START -> TestProgress.BLOW_START
                TestPhase.BLOW_PROGRESS -> TestProgress.BLOW_PROGRESS
                TestPhase.ANALYZING -> TestProgress.ANALYZING
                // For UPLOADING, UPLOAD_COMPLETE and ERROR the screen's progress keeps its
                // previous value, so RESULTS stays RESULTS; upload status is shown through the
                // upload fields instead.
                TestPhase.UPLOADING -> _testProgress.value ?: TestProgress.NONE // Keep current
                TestPhase.RESULTS -> TestProgress.RESULTS
                TestPhase.UPLOAD_COMPLETE -> _testProgress.value ?: TestProgress.NONE
                TestPhase.ERROR -> _testProgress.value ?: TestProgress.NONE
            }
            
            Log.d(TAG, "Test phase changed to: $phase")
            
            when (phase) {
                TestPhase.RESULTS -> {
                    Log.d(TAG, "Results phase - preparing for upload")
                }
                TestPhase.ANALYZING -> {
                    // Explicitly stop recording when analyzing starts
                    if (VERBOSE_LOGGING) {
                        Log.d(TAG, "ANALYZING phase started - triggering camera stop")
                    }
                    _showCameraPreview.value = false
                    // postValue delivers later on the main thread. The STOP_RECORDING literal
                    // travels on the same LiveData as real file paths, so a consumer that treats
                    // every value as a path would receive this string.
                    _currentVideoPath.postValue("STOP_RECORDING")
                }
                else -> {}
            }
        }
        
        // Forward countdown and blow progress to their observables
        phaseTracker.progressValue.observeUntilCleared { progress ->
            when (phaseTracker.currentPhase.value) {
                // The one progress stream feeds two outputs, depending on the tracker's phase.
                // During COUNTDOWN a value of 3.0 becomes 3, and toInt truncates, so 2.9 gives 2.
                // During BLOW_PROGRESS the value passes through unchanged, and in any other phase
                // nothing is written here.
                TestPhase.COUNTDOWN -> {
                    _countdownValue.value = progress.toInt()
                    Log.d(TAG, "Updating countdown value to: ${progress.toInt()}")
                }
                TestPhase.BLOW_PROGRESS -> {
                    _blowProgress.value = progress
                    Log.d(TAG, "Updating blow progress to: $progress")
                }
                else -> {} // No action needed for other phases
            }
            
            // Also update the test progress object
            _testProgress.value?.let { currentProgress ->
                if (currentProgress.hasProgressValue) {
                    // apply changes the existing TestProgress object in place and assigns the same
                    // reference back; setting it still notifies observers even though the
                    // reference has not changed.
                    _testProgress.value = currentProgress.apply { 
                        setProgressValue(progress) 
                    }
                }
            }
        }
        
        // Forward upload progress to UI
        viewModelScope.launch {
            // uploadProgress is a flow rather than LiveData, so it is collected in viewModelScope
            // and stops when that scope is cancelled, not through foreverObservers.
            phaseTracker.uploadProgress.collect { progress ->
                _uploadProgress.value = progress
            }
        }
        
        // Forward upload messages to UI
        phaseTracker.statusMessage.observeUntilCleared { message ->
            if (phaseTracker.isUploadInProgress()) {
                // Messages that arrive outside an upload are dropped, so the upload overlay only
                // shows upload text.
                _uploadMessage.value = message
            }
        }
        
        // Update device connection status
        bactrackManager.isConnected.observeUntilCleared { isConnected ->
            if (VERBOSE_LOGGING) {
                Log.d(TAG, "Device connection status changed: $isConnected")
            }
            _deviceConnected.value = isConnected
            // The tracker is told about every connection change, so its phase logic can take the
            // connection into account.
            phaseTracker.setDeviceConnected(isConnected)
            
            // Reset battery and serial when disconnected
            if (!isConnected) {
                if (VERBOSE_LOGGING) {
                    Log.d(TAG, "Device disconnected, resetting battery and serial")
                }
                _batteryLevel.value = null
                _serialNumber.value = null
            }
        }
        
        // Update battery level
        bactrackManager.batteryLevel.observeUntilCleared { battery ->
            _batteryLevel.value = battery
        }
        
        // Update serial number
        bactrackManager.serialNumber.observeUntilCleared { serial ->
            if (VERBOSE_LOGGING) {
                Log.d(TAG, "Serial number updated: $serial")
            }
            _serialNumber.value = serial
        }
        
        // Test result handling
        bactrackManager.bacResult.observeUntilCleared { bacValue ->
            if (bacValue != null) {
                // Null values are ignored, so a cleared result on the manager does not wipe a
                // reading already held here.
                _testResult.value = bacValue
                Log.d(TAG, "BAC result received: $bacValue")
                
                // Ensure we show upload phase immediately
                _isUploading.value = true
            }
        }
        
        // Track BACtrack status changes and map to phases
        bactrackManager.testStatus.observeUntilCleared { status ->
            if (VERBOSE_LOGGING) {
                Log.d(TAG, "BACtrack status changed to: $status")
            }
            // Raw device statuses go to the tracker unchanged; the tracker decides the phase, and
            // the phase observer above turns it into TestProgress.
            phaseTracker.handleBactrackStatus(status)
        }
        
        // Track countdown and blow progress
        bactrackManager.countdownValue.observeUntilCleared { value ->
            phaseTracker.updateCountdown(value)
        }
        
        bactrackManager.blowProgress.observeUntilCleared { progress ->
            phaseTracker.updateBlowProgress(progress)
        }
        
        // Monitor recording signal from TestPhaseTracker and modify the LiveData
        phaseTracker.recordingSignal.observeUntilCleared { videoPath ->
            if (videoPath != null) {
                // Only non-null paths are forwarded, so a null signal does not clear the current
                // path; takeTest is what resets it.
                Log.d(TAG, "Received recording signal from TestPhaseTracker: $videoPath")
                _currentVideoPath.postValue(videoPath)
            }
        }
    }
    
    /**
     * Initialize the BACtrack manager and start scanning for devices
     */
    fun connectToDevice() {
        if (VERBOSE_LOGGING) {
            Log.d(TAG, "Connecting to device")
        }
        
        // Initialize and connect to the nearest device
        bactrackManager.initialize()
        // initialize runs before each connect attempt, so calling connectToDevice twice
        // initializes the same manager twice.
        bactrackManager.connectToNearestBreathalyzer()
    }
    
    /**
     * Start the test process
     */
    fun takeTest() {
        if (VERBOSE_LOGGING) {
            Log.d(TAG, "Taking test")
        }
        
        // The old reading and path are cleared and the preview shown first; then the tracker
        // starts, then the device.
        viewModelScope.launch {
            // Reset test state
            _testResult.value = null
            _currentVideoPath.value = null  // Clear previous video path to reset test state
            _showCameraPreview.value = true
            
            // Start test in phase tracker and on the device
            phaseTracker.startTest()
            bactrackManager.startTest()
        }
    }
    
    /**
     * Save the test result with video path
     */
    fun saveTestResult(videoPath: String?) {
        if (VERBOSE_LOGGING) {
            Log.d(TAG, "Saving test result for upload with video path: $videoPath")
        }
        
        viewModelScope.launch {
            // Both values are read when the coroutine runs, not when saveTestResult is called.
            val bacValue = _testResult.value
            val serialNum = _serialNumber.value
            
            // Without a reading nothing is saved or uploaded, and isUploading keeps its current
            // value.
            if (bacValue == null) {
                Log.e(TAG, "Cannot save test result - BAC value is null")
                return@launch
            }
            
            Log.d(TAG, "saveTestResult called with videoPath: $videoPath, bacValue: $bacValue, serialNum: $serialNum")
            
            // Check if video file exists
            if (videoPath != null) {
                // This check only logs: a missing file is still saved locally, and startUpload is
                // where a missing file stops the upload.
                val videoFile = java.io.File(videoPath)
                if (videoFile.exists()) {
                    Log.d(TAG, "Video file exists and is valid: $videoPath, size: ${videoFile.length()} bytes")
                } else {
                    Log.e(TAG, "Video file does not exist: $videoPath")
                }
            }
            
            // The serial may be null if the device has disconnected or never reported one.
            val testResult = BacTestResult(
                bacValue = bacValue,
                deviceSerialNumber = serialNum,
                videoPath = videoPath
            )
            
            try {
                // Ensure we're in results phase before starting upload
                if (phaseTracker.currentPhase.value != TestPhase.RESULTS) {
                    // If not in results phase, force it to results first
                    Log.d(TAG, "Forcing phase to RESULTS before upload")
                    // Passes a FINISHED status through the same handler the device status observer
                    // uses, instead of setting the phase directly.
                    phaseTracker.handleBactrackStatus(io.renrador.bacmeter.util.BACtrackManager.TestStatus.FINISHED)
                }
                
                // Start upload through phase tracker
                _isUploading.value = true
                Log.d(TAG, "Setting isUploading=true to show overlay")
                // The tracker enters its upload state before the local save, so its messages reach
                // uploadMessage from this point on.
                phaseTracker.startUpload()
                
                // Save to local database
                testResultRepository.saveTestResult(testResult)
                Log.d(TAG, "Test result saved locally: BAC=$bacValue, video=$videoPath")
                
                // Small delay to ensure UI updates
                kotlinx.coroutines.delay(500)
                
                // Start upload immediately
                Log.d(TAG, "Starting upload process for test result")
                // startUpload launches its own coroutine and returns at once, so upload failures
                // are not caught by this try block.
                startUpload(testResult)
                
            } catch (e: Exception) {
                Log.e(TAG, "Error saving test result", e)
                _isUploading.value = false
                phaseTracker.handleUploadError("Failed to save test result: ${e.message}")
            }
        }
    }
    
    /**
     * Start the upload process - called automatically after saving test result
     */
    private fun startUpload(testResult: BacTestResult) {
        viewModelScope.launch {
            Log.d(TAG, "Starting upload process for test result: ${testResult.id}")
            try {
                // Both pre-checks follow the same pattern: set the failure message, report the
                // error to the tracker, wait 3 seconds so the message stays visible, then clear
                // isUploading, uploadState and uploadMessage.
                if (testResult.videoPath.isNullOrEmpty()) {
                    Log.e(TAG, "Cannot upload test result - video path is null or empty")
                    _uploadMessage.value = getApplication<Application>().getString(R.string.upload_failed, "No video file to upload")
                    phaseTracker.handleUploadError("No video file to upload")
                    kotlinx.coroutines.delay(3000) // Show error message for 3 seconds
                    _isUploading.value = false
                    _uploadState.value = null
                    _uploadMessage.value = null
                    return@launch
                }
                
                // Validate file exists before upload
                val videoFile = java.io.File(testResult.videoPath)
                if (!videoFile.exists()) {
                    Log.e(TAG, "Cannot upload test result - video file does not exist: ${testResult.videoPath}")
                    _uploadMessage.value = getApplication<Application>().getString(R.string.upload_failed, "Video file not found")
                    phaseTracker.handleUploadError("Video file not found")
                    kotlinx.coroutines.delay(3000) // Show error message for 3 seconds
                    _isUploading.value = false
                    _uploadState.value = null
                    _uploadMessage.value = null
                    return@launch
                }
                
                Log.d(TAG, "Video file exists and ready for upload: ${videoFile.absolutePath}, size: ${videoFile.length()} bytes")
                
                // Show initial preparing message
                _uploadMessage.value = getApplication<Application>().getString(R.string.preparing_upload)
                kotlinx.coroutines.delay(100) // Give UI time to update
                
                // Use the repository's upload method that returns a Flow
                testResultRepository.uploadTestResult(testResult).collect { state ->
                    Log.d(TAG, "Upload state update: $state")
                    
                    // Update the UI based on the current upload state
                    _uploadState.value = state
                    
                    when (state) {
                        is UploadState.Preparing -> {
                            Log.d(TAG, "Upload state: PREPARING")
                            _uploadMessage.value = getApplication<Application>().getString(R.string.preparing_upload)
                            phaseTracker.updateUploadProgress(0, "Preparing upload")
                        }
                        is UploadState.RequestingSignedUrl -> {
                            Log.d(TAG, "Upload state: REQUESTING_SIGNED_URL")
                            _uploadMessage.value = getApplication<Application>().getString(R.string.requesting_upload_url)
                            phaseTracker.updateUploadProgress(10, "Requesting upload URL")
                        }
                        is UploadState.UploadingVideo -> {
                            Log.d(TAG, "Upload state: UPLOADING_VIDEO progress=${state.progress}")
                            _uploadMessage.value = getApplication<Application>().getString(R.string.uploading_video, state.progress)
                            // Video progress of 0 to 100 maps to 10 to 80 overall: 50 gives 10 +
                            // 35 = 45 and 100 gives 80, which matches the SavingResult step. toInt
                            // truncates, so 33 gives 10 + 23 = 33.
                            phaseTracker.updateUploadProgress(10 + (state.progress * 0.7).toInt(), "Uploading video: ${state.progress}%")
                        }
                        is UploadState.SavingResult -> {
                            Log.d(TAG, "Upload state: SAVING_RESULT")
                            _uploadMessage.value = getApplication<Application>().getString(R.string.saving_test_result)
                            phaseTracker.updateUploadProgress(80, "Saving test result")
                        }
                        is UploadState.Error -> {
                            Log.e(TAG, "Upload state: ERROR - ${state.message}")
                            _uploadMessage.value = getApplication<Application>().getString(R.string.upload_failed, state.message)
                            phaseTracker.handleUploadError(state.message)
                            // Clear the error state after a delay and reset upload
                            viewModelScope.launch {
                                kotlinx.coroutines.delay(5000) // Show error for 5 seconds
                                Log.d(TAG, "Clearing upload state after error")
                                _uploadState.value = null
                                _uploadMessage.value = null
                                _isUploading.value = false
                            }
                        }
                        is UploadState.Completed -> {
                            Log.d(TAG, "Upload state: COMPLETED")
                            _uploadMessage.value = getApplication<Application>().getString(R.string.upload_completed)
                            phaseTracker.updateUploadProgress(100, "Upload completed")
                            
                            // Wait a moment to show completion message
                            kotlinx.coroutines.delay(2000)
                            
                            // Show reminder to turn off device
                            _uploadMessage.value = getApplication<Application>().getString(R.string.reminder_turn_off_device)
                            Log.d(TAG, "Showing reminder to turn off device")
                            
                            // Wait a bit longer for user to see the reminder
                            kotlinx.coroutines.delay(3000)
                            
                            // Automatically disconnect device after upload completion
                            Log.d(TAG, "Automatically disconnecting device after upload completion")
                            // disconnectDevice resets the test progress and cancels the tracker's
                            // test before resetAfterUpload runs below.
                            disconnectDevice()
                            
                            // Clear upload state
                            Log.d(TAG, "Clearing upload state after completion")
                            _uploadState.value = null
                            _uploadMessage.value = null
                            _isUploading.value = false
                            phaseTracker.resetAfterUpload()
                        }
                        // The flow's element type is nullable, so a null state clears only the
                        // message.
                        null -> {
                            Log.d(TAG, "Upload state: NULL")
                            _uploadMessage.value = null
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error during upload", e)
                // Unlike the Error branch, isUploading is cleared at once here; only uploadState
                // and the message wait 5 seconds.
                val errorMsg = e.message ?: "Unknown error"
                _uploadMessage.value = getApplication<Application>().getString(R.string.upload_failed, errorMsg)
                phaseTracker.handleUploadError(errorMsg)
                _isUploading.value = false
                // Clear the state after a delay
                viewModelScope.launch {
                    kotlinx.coroutines.delay(5000) // Show error for 5 seconds
                    _uploadState.value = null
                    _uploadMessage.value = null
                }
            }
        }
    }
    
    /**
     * Disconnect from the device
     */
    fun disconnectDevice() {
        if (VERBOSE_LOGGING) {
            Log.d(TAG, "Disconnecting device")
        }
        // Disconnects the device first, then clears the screen state and the reading, and finally
        // cancels the tracker's test.
        bactrackManager.disconnect()
        _showCameraPreview.value = false
        _testProgress.value = TestProgress.NONE
        _testResult.value = null
        phaseTracker.cancelTest()
    }
    
    /**
     * The screen is gone: stop reacting to the device and let it go
     */
    override fun onCleared() {
        // The stored pairs have lost their type parameter, so both sides are cast to Any? before
        // removal; removeObserver matches the exact observer instance stored at registration.
        @Suppress("UNCHECKED_CAST")
        foreverObservers.forEach { (data, observer) -> (data as LiveData<Any?>).removeObserver(observer as Observer<Any?>) }
        bactrackManager.disconnect()
        super.onCleared()
    }
    
    /**
     * Check if device is currently connected
     */
    fun isDeviceConnected(): Boolean {
        // An unset value counts as not connected, though the field always starts as false.
        return _deviceConnected.value == true
    }
}
