package io.renrador.bacmeter.ui.device

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.VideoCapture
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.common.util.concurrent.ListenableFuture
import io.renrador.bacmeter.R
import io.renrador.bacmeter.databinding.FragmentDeviceBinding
import io.renrador.bacmeter.databinding.LayoutUploadProgressBinding
import io.renrador.bacmeter.util.VideoRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DeviceFragment : Fragment() {

    private val TAG = "DeviceFragment"
    /**
     * Only logs wrapped in this check are affected. Other Log calls always run.
     */
    private var VERBOSE_LOGGING = false // Set to true for debugging

    private lateinit var deviceViewModel: DeviceViewModel
    private var _binding: FragmentDeviceBinding? = null
    private var _uploadProgressBinding: LayoutUploadProgressBinding? = null

    // Camera for recording test videos
    private lateinit var cameraExecutor: ExecutorService
    /**
     * False when no recorder exists.
     */
    private val isRecording: Boolean get() = videoRecorder?.isRecording() == true
    private var videoCapture: VideoCapture<*>? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var currentVideoPath: String? = null
    private var videoRecorder: VideoRecorder? = null
    /**
     * Ensures one save per test. It is set by whichever path saves first: the testResult observer,
     * stopRecording or processRecordedVideo. It is cleared only when Take Test is pressed, so any
     * result that arrives later is ignored until the next test starts.
     */
    private var resultAlreadySaved = false

    // Track current progress to avoid unnecessary UI updates
    private var currentTestProgress: TestProgress? = null
    /**
     * The time of the last applied progress change, used for the 100 ms throttle.
     */
    private var lastUpdateTime: Long = 0
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    // Views
    private val binding get() = _binding!!
    /**
     * Throws if used before onCreateView has bound the overlay.
     */
    private val uploadProgressBinding get() = _uploadProgressBinding!!

    // Permission launcher for camera permission
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            if (VERBOSE_LOGGING) Log.d(TAG, "Camera permission granted")
            // The preview asked for the permission: start the camera it is waiting for
            if (deviceViewModel.showCameraPreview.value == true) startCamera()
        } else {
            Toast.makeText(
                context, "Camera permission is required for test recording",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Permission launcher for Bluetooth permissions
    private val requestBluetoothPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // A single denial fails the whole request, and so does a cancelled one, whose result map is
        // empty.
        var allGranted = permissions.isNotEmpty()
        for ((_, isGranted) in permissions) {
            if (!isGranted) {
                allGranted = false
                break
            }
        }

        if (allGranted) {
            if (VERBOSE_LOGGING) Log.d(TAG, "All Bluetooth permissions granted")
            deviceViewModel.connectToDevice()
        } else {
            Toast.makeText(
                context, "Bluetooth and Location permissions are required to connect to the breathalyzer",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Initialize ViewModel
        deviceViewModel = ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)

        // The view is not attached here, because the fragment attaches the returned view itself.
        _binding = FragmentDeviceBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Initialize upload progress binding
        _uploadProgressBinding = LayoutUploadProgressBinding.bind(binding.uploadProgressOverlay.root)

        // Initialize camera executor; shut down with the view in onDestroyView
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Initialize video recorder
        context?.let { ctx ->
            videoRecorder = VideoRecorder(ctx)
            if (VERBOSE_LOGGING) Log.d(TAG, "VideoRecorder initialized")
        }

        // Set up button listeners
        setupButtonListeners()
        
        // Set up progress value observers
        setupProgressValueObservers()

        // Observe connection state
        deviceViewModel.deviceConnected.observe(viewLifecycleOwner) { isConnected ->
            updateButtonStates(isConnected)
        }

        // Observe battery level
        deviceViewModel.batteryLevel.observe(viewLifecycleOwner) { batteryLevel ->
            updateBatteryStatus(batteryLevel)
        }

        // Observe serial number
        deviceViewModel.serialNumber.observe(viewLifecycleOwner) { serialNumber ->
            updateSerialNumber(serialNumber)
        }

        // Observe test result
        deviceViewModel.testResult.observe(viewLifecycleOwner) { result ->
            updateBacBadge(result)

            // Log current state for debugging
            if (VERBOSE_LOGGING) Log.d(TAG, "Test result updated: $result, currentVideoPath: $currentVideoPath, resultAlreadySaved: $resultAlreadySaved")

            // If we have a current video path and result is not null, save the result
            if (result != null && currentVideoPath != null && !resultAlreadySaved) {
                // The result and the recorded path can arrive in either order. If the path comes
                // first, this observer saves. If the result comes first, stopRecording saves once
                // the file exists. The flag stops the second of the two from saving again.
                Log.d(TAG, "Saving test result from testResult observer: BAC=$result, video=$currentVideoPath")
                deviceViewModel.saveTestResult(currentVideoPath)
                resultAlreadySaved = true
                Log.d(TAG, "Result saved, setting resultAlreadySaved=true")
                // Cleared only here, after a save from the observer. This keeps the path from
                // being reused by the next test. A save made in stopRecording leaves the path set.
                currentVideoPath = null // Reset for next test
            }
        }

        // Observe test progress
        deviceViewModel.testProgress.observe(viewLifecycleOwner) { progress ->
            updateTestProgress(progress)

            // Stop recording if progress is ANALYZING
            if (progress == TestProgress.ANALYZING) {
                // Recording stops as soon as analysis begins. Toasts show only if a result is
                // already present, which is also the only case in which stopRecording can save.
                stopRecording(showToasts = deviceViewModel.testResult.value != null)
            }
        }

        // Observe camera preview visibility
        var lastShowCameraPreview = false
        // This flag is local to one onCreateView call and starts at false. An initial false
        // therefore does not call stopCamera, and repeated equal values do not rebind the camera.
        deviceViewModel.showCameraPreview.observe(viewLifecycleOwner) { show ->
            if (show != lastShowCameraPreview) {
                lastShowCameraPreview = show
                if (show) {
                    binding.cameraPreviewCard.visibility = View.VISIBLE
                    startCamera()
                } else {
                    binding.cameraPreviewCard.visibility = View.GONE
                    stopCamera()
                }
            }
        }

        // Observe video recording signals from ViewModel
        deviceViewModel.currentVideoPath.observe(viewLifecycleOwner) { videoPath ->
            when (videoPath) {
                "START_RECORDING" -> {
                    // Start actual video recording when signal is received
                    if (VERBOSE_LOGGING) Log.d(TAG, "Received START_RECORDING signal from ViewModel")
                    startRecording()
                }
                "STOP_RECORDING" -> {
                    // Stop actual video recording when signal is received
                    if (VERBOSE_LOGGING) Log.d(TAG, "Received STOP_RECORDING signal from ViewModel")
                    stopRecording(showToasts = deviceViewModel.testResult.value != null)
                }
                else -> {
                    // Handle an actual video path
                    if (!videoPath.isNullOrEmpty() && !videoPath.startsWith("START_") && !videoPath.startsWith("STOP_")) {
                        if (VERBOSE_LOGGING) Log.d(TAG, "Received actual video path: $videoPath")
                        currentVideoPath = videoPath
                    }
                }
            }
        }

        // Observe upload state
        deviceViewModel.isUploading.observe(viewLifecycleOwner) { isUploading ->
            Log.d(TAG, "Upload status changed: isUploading=$isUploading")

            // bringToFront only reorders the overlay within its own parent. The progress bar is
            // not hidden again when the upload ends.
            if (isUploading) {
                // Show the upload overlay and make it block all interaction
                uploadProgressBinding.root.visibility = View.VISIBLE
                uploadProgressBinding.root.bringToFront()

                // Ensure the overlay can receive focus to block input
                uploadProgressBinding.root.requestFocus()
                // Returning true consumes each touch so that views beneath the overlay get none.
                // Hiding the overlay removes this listener again.
                uploadProgressBinding.root.setOnTouchListener { _, _ ->
                    // Consume all touch events while uploading
                    true
                }

                // Show the progress bar
                uploadProgressBinding.uploadProgressBar.visibility = View.VISIBLE

                Log.d(TAG, "Upload overlay is now VISIBLE and BLOCKING interaction")
            } else {
                // Hide the upload overlay and restore normal interaction
                uploadProgressBinding.root.visibility = View.GONE
                uploadProgressBinding.root.setOnTouchListener(null)

                Log.d(TAG, "Upload overlay is now HIDDEN")
            }
        }

        // Observe upload progress
        deviceViewModel.uploadProgress.observe(viewLifecycleOwner) { progress ->
            updateUploadProgress(progress)
        }

        // Observe upload message
        deviceViewModel.uploadMessage.observe(viewLifecycleOwner) { message ->
            updateUploadMessage(message)
        }

        // Set initial button states
        updateButtonStates(false)

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cameraExecutor.shutdown()
    }

    /**
     * Set up button click listeners
     */
    private fun setupButtonListeners() {
        // Connect button
        binding.buttonConnect.setOnClickListener {
            // Check for Bluetooth permissions before connecting
            checkAndRequestBluetoothPermissions()
        }

        // Take test button
        binding.buttonTakeTest.setOnClickListener {
            // A null value counts as disconnected.
            if (deviceViewModel.deviceConnected.value == true) {
                // Reset result saved flag for new test
                resultAlreadySaved = false
                if (VERBOSE_LOGGING) Log.d(TAG, "Reset resultAlreadySaved flag for new test")
                
                Toast.makeText(context, "Taking BAC test...", Toast.LENGTH_SHORT).show()
                deviceViewModel.takeTest()
            } else {
                Toast.makeText(context, "Please connect to a device first", Toast.LENGTH_SHORT).show()
            }
        }

        // Disconnect button
        binding.buttonDisconnect.setOnClickListener {
            if (deviceViewModel.deviceConnected.value == true) {
                Toast.makeText(context, "Disconnecting from breathalyzer", Toast.LENGTH_SHORT).show()
                deviceViewModel.disconnectDevice()
            } else {
                Toast.makeText(context, "No device connected", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Update button states based on connection status
     */
    private fun updateButtonStates(isConnected: Boolean) {
        // Connect button is enabled only when not connected
        binding.buttonConnect.isEnabled = !isConnected

        // Take test button is enabled only when connected
        binding.buttonTakeTest.isEnabled = isConnected

        // Disconnect button is enabled only when connected
        binding.buttonDisconnect.isEnabled = isConnected

        // Update status bar
        updateStatusBar(isConnected)
    }

    /**
     * Update status bar based on connection status
     */
    private fun updateStatusBar(isConnected: Boolean) {
        // A null connection value shows as disconnected.
        if (deviceViewModel.deviceConnected.value == true) {
            // Update connection status
            binding.statusValue.text = getString(R.string.status_connected)
            binding.statusValue.setTextColor(resources.getColor(android.R.color.holo_green_dark, null))
        } else {
            // Update status to disconnected
            binding.statusValue.text = getString(R.string.status_disconnected)
            // Battery and serial are cleared here and filled in again by their own observers when
            // new values arrive.
            binding.statusValue.setTextColor(resources.getColor(android.R.color.holo_red_light, null))

            // Hide battery and serial number when disconnected
            binding.batteryIcon.visibility = View.INVISIBLE
            binding.batteryValue.text = "--"
            binding.serialValue.text = getString(R.string.no_serial)
        }
    }

    /**
     * Update battery status in status bar
     */
    private fun updateBatteryStatus(batteryLevel: Int?) {
        // A null level hides the icon with INVISIBLE, which keeps its layout space, and shows
        // "--".
        if (batteryLevel != null) {
            binding.batteryIcon.visibility = View.VISIBLE
            binding.batteryValue.text = "$batteryLevel%"

            // Set battery icon color based on level
            when {
                // 60 or more is green, 30 to 59 is orange and below 30 is red. For example, 45
                // shows orange.
                batteryLevel >= 60 -> {
                    binding.batteryIcon.setColorFilter(resources.getColor(android.R.color.holo_green_dark, null))
                }
                batteryLevel >= 30 -> {
                    binding.batteryIcon.setColorFilter(resources.getColor(android.R.color.holo_orange_dark, null))
                }
                else -> {
                    binding.batteryIcon.setColorFilter(resources.getColor(android.R.color.holo_red_light, null))
                }
            }
        } else {
            binding.batteryIcon.visibility = View.INVISIBLE
            binding.batteryValue.text = "--"
        }
    }

    /**
     * Update serial number in status bar
     */
    private fun updateSerialNumber(serialNumber: String?) {
        binding.serialValue.text = serialNumber ?: getString(R.string.no_serial)
    }

    /**
     * Update BAC badge
     */
    private fun updateBacBadge(result: Float?) {
        if (result == null) {
            binding.bacBadge.visibility = View.GONE
            return
        }

        binding.bacBadge.visibility = View.VISIBLE
        // Rounds to two decimals using the default locale, so the separator can be a comma. 0.079
        // displays as "0.08" but still gets the caution colour, because the colour is chosen from
        // the unrounded value.
        binding.bacValue.text = String.format("%.2f", result)

        // Set badge color based on BAC value
        val colorResId = when {
            // Below 0.03 is safe, 0.03 up to but not including 0.08 is caution, and 0.08 or more
            // is danger. Negative values count as safe.
            result < 0.03f -> R.color.bac_safe
            result < 0.08f -> R.color.bac_caution
            else -> R.color.bac_danger
        }

        binding.bacBadge.setCardBackgroundColor(ContextCompat.getColor(requireContext(), colorResId))
    }

    /**
     * Update test progress
     */
    private fun updateTestProgress(progress: TestProgress) {
        val now = System.currentTimeMillis()
        
        // For COUNTDOWN and BLOW_PROGRESS, we always want to update to show live values
        val shouldForceUpdate = progress == TestProgress.COUNTDOWN || progress == TestProgress.BLOW_PROGRESS

        // A change of state is applied only if at least 100 ms have passed since the last applied
        // update. A state that arrives sooner is applied once the 100 ms have passed, if it is then
        // still the current one. For example, WARMING_UP applied at t=0 followed by BLOW_START at
        // t=60 shows the blow text at t=160. COUNTDOWN and BLOW_PROGRESS always pass, so their live
        // numbers refresh on every emission.
        if (shouldForceUpdate || (progress != currentTestProgress && now - lastUpdateTime >= 100)) {
            lastUpdateTime = now
            currentTestProgress = progress

            // Ensure we're on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Log.w(TAG, "updateTestProgress called from background thread, posting to UI thread")
                activity?.runOnUiThread {
                    updateTestProgressOnMainThread(progress)
                }
            } else {
                updateTestProgressOnMainThread(progress)
            }
        } else {
            if (progress != currentTestProgress) {
                binding.root.postDelayed({
                    if (_binding != null) deviceViewModel.testProgress.value?.let { updateTestProgress(it) }
                }, 100)
            }
            // Even if we're not updating the progress type, ensure the text is still visible
            val currentText = binding.testProgressLabel.text
            // If something emptied the label while the state was unchanged or throttled, the last
            // applied text is put back.
            if (currentText.isEmpty() && currentProgressText.isNotEmpty()) {
                binding.testProgressLabel.text = currentProgressText
            }
        }
    }

    /**
     * Update test progress on main thread
     */
    private fun updateTestProgressOnMainThread(progress: TestProgress) {
        try {
            // Guards against updates arriving after the view is gone.
            if (!isAdded || _binding == null) {
                Log.e(TAG, "Cannot update test progress - fragment detached or binding null")
                return
            }

            // Make the progress card visible
            binding.testProgressCard.visibility = View.VISIBLE
            binding.testProgressCard.alpha = 1.0f
            binding.testProgressCard.bringToFront()
            
            Log.d(TAG, "Making test progress card visible for progress: $progress")

            when (progress) {
                // The empty string is ignored by updateProgressText whenever text is already
                // shown.
                TestProgress.NONE -> updateProgressText("")
                TestProgress.READY_TO_TEST -> {
                    updateProgressText(getString(R.string.ready_to_test))
                }
                TestProgress.WARMING_UP -> {
                    updateProgressText(getString(R.string.test_warming_up))
                    // Hides the previous test's badge. The testResult observer shows it again when
                    // a new non-null result arrives.
                    binding.bacBadge.visibility = View.GONE
                }
                TestProgress.COUNTDOWN -> {
                    // A missing countdown value shows as 0.
                    val countdownVal = deviceViewModel.countdownValue.value ?: 0
                    updateProgressText(getString(R.string.test_countdown, countdownVal))
                }
                TestProgress.BLOW_START -> {
                    updateProgressText(getString(R.string.test_blow))
                }
                TestProgress.BLOW_PROGRESS -> {
                    // The fraction is shown as a truncated percentage, so 0.456 shows as 45.
                    val blowProgressVal = deviceViewModel.blowProgress.value?.let { (it * 100).toInt() } ?: 0
                    updateProgressText(getString(R.string.test_keep_blowing_progress, blowProgressVal))
                }
                TestProgress.ANALYZING -> {
                    updateProgressText(getString(R.string.test_analyzing))
                }
                TestProgress.RESULTS -> {
                    updateProgressText(getString(R.string.test_complete))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating test progress: ${e.message}")
        }
    }

    /**
     * Stop camera and release resources
     */
    private fun stopCamera() {
        try {
            // Unbind use cases from lifecycle
            val cameraProvider = ProcessCameraProvider.getInstance(requireContext()).get()
            cameraProvider.unbindAll()
            Log.d(TAG, "Camera stopped and resources released")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping camera: ${e.message}")
        }
    }

    /**
     * Start the camera for preview and video recording
     */
    private fun startCamera() {
        // When permission is missing, this only asks for it. The grant callback starts the camera
        // if the preview is still shown.
        val context = context ?: return
        
        // Check camera permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != 
            PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        try {
            // Request camera provider
            cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
            
            // Make sure preview is visible
            binding.cameraPreviewCard.visibility = View.VISIBLE
            
            // The listener runs on the main executor because it touches binding and
            // viewLifecycleOwner.
            cameraProviderFuture.addListener({
                try {
                    val cameraProvider = cameraProviderFuture.get()
                    
                    // Select front camera for preview
                    var cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
                    // The front camera is preferred and the back camera is the fallback. With
                    // neither available, the card stays visible with no preview.
                    if (!cameraProvider.hasCamera(cameraSelector)) {
                        Log.e(TAG, "Front camera not available, falling back to back camera")
                        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                        if (!cameraProvider.hasCamera(cameraSelector)) {
                            Log.e(TAG, "No cameras available")
                            return@addListener
                        }
                        Log.d(TAG, "Using back camera as fallback")
                    } else {
                        Log.d(TAG, "Front camera is available and will be used")
                    }

                    // Preview configuration
                    if (binding.cameraPreview == null) {
                        Log.e(TAG, "Camera preview is null")
                        return@addListener
                    }
                    
                    val preview = Preview.Builder()
                        .setTargetRotation(binding.cameraPreview.display.rotation)
                        .build()
                        .also {
                            it.surfaceProvider = binding.cameraPreview.surfaceProvider
                        }
                        
                    // Initialize videoRecorder if it's null
                    if (videoRecorder == null) {
                        Log.d(TAG, "Initializing videoRecorder")
                        videoRecorder = VideoRecorder(requireContext())
                    }
                    
                    // Video capture setup
                    videoRecorder?.let { recorder ->
                        Log.d(TAG, "Setting up video capture")
                        // Returns null on failure. One retry uses a fresh VideoRecorder, which
                        // replaces the earlier instance and whatever state it held.
                        videoCapture = recorder.setupVideoCapture(
                            cameraProvider,
                            viewLifecycleOwner,
                            cameraExecutor,
                            binding.cameraPreview.surfaceProvider
                        )
                        
                        if (videoCapture == null) {
                            Log.e(TAG, "Failed to set up video capture - will retry")
                            // Retry once with a new VideoRecorder instance
                            videoRecorder = VideoRecorder(requireContext())
                            videoCapture = videoRecorder?.setupVideoCapture(
                                cameraProvider,
                                viewLifecycleOwner,
                                cameraExecutor,
                                binding.cameraPreview.surfaceProvider
                            )
                            
                            if (videoCapture == null) {
                                Log.e(TAG, "Failed to set up video capture after retry")
                                // Continue anyway - the preview will still work
                            } else {
                                Log.d(TAG, "Video capture set up successfully after retry")
                            }
                        } else {
                            Log.d(TAG, "Video capture set up successfully")
                        }
                    }

                    // Make sure preview card is visible
                    binding.cameraPreviewCard.visibility = View.VISIBLE
                    
                    // Unbind all use cases before rebinding
                    cameraProvider.unbindAll()
                    
                    // Bind use cases to lifecycle
                    try {
                        // Preview-only binding keeps the preview working when video capture could
                        // not be set up.
                        if (videoCapture != null) {
                            Log.d(TAG, "Binding camera with videoCapture")
                            cameraProvider.bindToLifecycle(
                                viewLifecycleOwner, cameraSelector, preview, videoCapture
                            )
                        } else {
                            Log.d(TAG, "Binding camera with preview only (no videoCapture)")
                            cameraProvider.bindToLifecycle(
                                viewLifecycleOwner, cameraSelector, preview
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error binding use cases to lifecycle", e)
                    }
                    
                    Log.d(TAG, "Camera successfully bound to lifecycle")
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting camera", e)
                }
            }, ContextCompat.getMainExecutor(requireContext()))
        } catch (e: Exception) {
            Log.e(TAG, "Error in startCamera", e)
        }
    }

    /**
     * Start video recording
     */
    private fun startRecording() {
        try {
            Log.d(TAG, "Starting video recording...")
            
            // First check if videoCapture is available
            if (videoCapture == null) {
                Log.e(TAG, "Cannot start recording - videoCapture is null")
                Toast.makeText(context, "Camera not ready for recording", Toast.LENGTH_SHORT).show()
                
                // Try to reinitialize the camera
                Log.d(TAG, "Attempting to reinitialize camera...")
                startCamera()
                
                // Wait a moment for camera to initialize
                Handler(Looper.getMainLooper()).postDelayed({
                    if (videoCapture != null) {
                        Log.d(TAG, "Camera reinitialized successfully, now starting recording")
                        startRecordingAfterInit()
                    } else {
                        Log.e(TAG, "Camera reinitialization failed, videoCapture still null")
                    }
                }, 1000)
                return
            }
            
            // If videoCapture is available, start recording directly
            startRecordingAfterInit()
        } catch (e: Exception) {
            Log.e(TAG, "Error starting recording", e)
            Toast.makeText(context, "Error starting recording: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Helper method to start recording after ensuring camera is initialized
     */
    private fun startRecordingAfterInit() {
        try {
            // Check if videoRecorder is available
            if (videoRecorder == null) {
                Log.e(TAG, "Cannot start recording - videoRecorder is null")
                Toast.makeText(context, "Video recorder not initialized", Toast.LENGTH_SHORT).show()
                
                // Try to reinitialize videoRecorder
                context?.let { ctx ->
                    Log.d(TAG, "Reinitializing videoRecorder...")
                    videoRecorder = VideoRecorder(ctx)
                }
                return
            }
            
            // Start recording
            Log.d(TAG, "Calling videoRecorder.startRecording()...")
            // A null path means the recorder did not start.
            val videoPath = videoRecorder?.startRecording()
            
            if (videoPath != null) {
                currentVideoPath = videoPath
                Log.d(TAG, "Recording started successfully: $videoPath")
                Toast.makeText(context, "Recording started", Toast.LENGTH_SHORT).show()
            } else {
                Log.e(TAG, "Failed to start recording - null path returned")
                
                // Create a fallback video file path as a last resort
                val fallbackFile = createFallbackVideoFile()
                if (fallbackFile != null) {
                    currentVideoPath = fallbackFile.absolutePath
                    Log.d(TAG, "Created fallback video file: $currentVideoPath")
                }
                
                Toast.makeText(context, "Failed to start recording", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in startRecordingAfterInit", e)
            Toast.makeText(context, "Error starting recording: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stop video recording
     */
    private fun stopRecording(showToasts: Boolean = true, saveResult: Boolean = true) {
        try {
            Log.d(TAG, "Stopping video recording... (showToasts=$showToasts, saveResult=$saveResult)")
            
            // Check if videoRecorder is available
            if (videoRecorder == null) {
                Log.e(TAG, "Cannot stop recording - videoRecorder is null")
                return
            }

            // Cache the current video path before stopping (in case the stop fails)
            if (currentVideoPath == null) {
                currentVideoPath = videoRecorder?.getCurrentVideoPath()
                Log.d(TAG, "Retrieved current video path before stopping: $currentVideoPath")
            }

            // Captured before the stop, because afterwards the recorder no longer reports
            // recording. It decides whether the "No video recorded" toast appears.
            val wasRecording = videoRecorder?.isRecording() == true
            
            // Don't try to stop if not recording and not saving test results
            if (!wasRecording && !saveResult) {
                Log.d(TAG, "No active recording to stop, skipping")
                return
            }
            
            // Try to stop the recording if it's active
            val videoPath = videoRecorder?.stopRecording()
            // A path returned by the stop wins over the cached one.
            if (videoPath != null) {
                currentVideoPath = videoPath
                Log.d(TAG, "Recording stopped, updated video path: $currentVideoPath")
            } else if (currentVideoPath == null) {
                // If path is still null after trying to stop, get the path from the recorder one more time
                currentVideoPath = videoRecorder?.getCurrentVideoPath()
                Log.d(TAG, "Using stored video path after stop attempt: $currentVideoPath")
            }

            // Save the test result if requested
            if (saveResult && currentVideoPath != null) {
                // Check if the video file exists
                val videoFile = File(currentVideoPath!!)
                if (videoFile.exists()) {
                    Log.d(TAG, "Video file exists: ${videoFile.absolutePath}, size: ${videoFile.length()} bytes")
                    
                    // Get current test result
                    val currentResult = deviceViewModel.testResult.value
                    
                    Log.d(TAG, "In stopRecording: currentResult=$currentResult, currentVideoPath=$currentVideoPath, resultAlreadySaved=$resultAlreadySaved")
                    
                    // If test result is already available and not saved yet, save it now
                    if (!resultAlreadySaved && currentResult != null) {
                        Log.d(TAG, "Saving test result from stopRecording method")
                        deviceViewModel.saveTestResult(currentVideoPath)
                        resultAlreadySaved = true
                        Log.d(TAG, "Test result saved with video: $currentVideoPath, setting resultAlreadySaved=true")
                    } else if (resultAlreadySaved) {
                        Log.d(TAG, "Skipping duplicate save - result already saved")
                    } else if (currentResult == null) {
                        Log.d(TAG, "Cannot save yet - waiting for test result value")
                    }
                    
                    // Shown whenever the file exists, whether or not a save happened here. Callers
                    // pass showToasts as true only when a result is already present.
                    if (showToasts) {
                        Toast.makeText(context, "Test completed and saved with video", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.e(TAG, "Video file does not exist: $currentVideoPath")
                    if (showToasts) {
                        Toast.makeText(context, "Video file not found", Toast.LENGTH_SHORT).show()
                    }
                }
            } else if (saveResult && currentVideoPath == null) {
                Log.e(TAG, "No video path available when stopping recording")
                // The toast appears only if a recording was actually running.
                if (showToasts && wasRecording) {
                    Toast.makeText(context, "No video recorded", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping recording", e)
            if (showToasts) {
                Toast.makeText(context, "Error stopping recording: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Track the current progress text to ensure it's not lost during fragment lifecycle events
     */
    private var currentProgressText = ""

    /**
     * Update the progress text in the UI with enhanced reliability
     */
    private fun updateProgressText(text: String) {
        // Don't clear existing non-empty text
        if (text.isEmpty() && currentProgressText.isNotEmpty()) {
            return
        }
        
        // Identical text is skipped entirely, including the visibility and redraw work.
        if (text != currentProgressText) {
            Log.d(TAG, "Updating progress text to: '$text'")
            
            // Ensure we're on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Log.w(TAG, "updateProgressText called from background thread, posting to UI thread")
                activity?.runOnUiThread {
                    updateProgressTextOnMainThread(text)
                }
            } else {
                updateProgressTextOnMainThread(text)
            }
        }
    }

    /**
     * Update progress text on main thread with enhanced error handling and visibility
     */
    private fun updateProgressTextOnMainThread(text: String) {
        try {
            // Double-check that we're still attached to a valid fragment and context
            if (!isAdded || _binding == null) {
                Log.e(TAG, "Cannot update progress text - fragment detached or binding null")
                return
            }
            
            // Update the UI elements
            binding.testProgressLabel.text = text
            // Stored only after the label is set, so the restore step in updateTestProgress copies
            // text that was actually shown.
            currentProgressText = text
            
            // Ensure visibility with multiple properties for redundancy
            val testProgressCard = binding.testProgressCard
            testProgressCard.visibility = View.VISIBLE
            testProgressCard.alpha = 1.0f
            // Elevation, in pixels, draws the card above siblings with lower elevation.
            testProgressCard.elevation = 10f
            testProgressCard.bringToFront()
            
            // Force layout and redraw
            testProgressCard.post {
                testProgressCard.requestLayout()
                testProgressCard.invalidate()
                testProgressCard.parent?.let { (it as? ViewGroup)?.invalidate() }
            }
            
            // Also update the label directly for redundancy
            val testProgressLabel = binding.testProgressLabel
            testProgressLabel.invalidate()
            testProgressLabel.post {
                testProgressLabel.invalidate()
            }
            
            // Force update of the entire view hierarchy
            binding.root.requestLayout()
            
            Log.d(TAG, "Progress text UI updated successfully to: '$text' (with enhanced visibility)")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating progress text: ${e.message}", e)
        }
    }

    /**
     * Process the recorded video and save test result
     * @param showToasts Whether to show toast notifications
     */
    private fun processRecordedVideo(showToasts: Boolean = true) {
        try {
            // Try to get the current video path if it's null
            if (currentVideoPath == null && videoRecorder != null) {
                currentVideoPath = videoRecorder?.getCurrentVideoPath()
                Log.d(TAG, "Retrieved video path from recorder in processRecordedVideo: $currentVideoPath")
            }
            
            if (currentVideoPath != null) {
                // Check if the video file exists
                val videoFile = File(currentVideoPath!!)
                if (videoFile.exists()) {
                    Log.d(TAG, "Video file exists: $currentVideoPath with size: ${videoFile.length()} bytes")
                    
                    // If we have a test result and haven't saved it yet, save it now with the video path
                    if (deviceViewModel.testResult.value != null && !resultAlreadySaved) {
                        // The flag is set before the save call, so any observer triggered during
                        // the save sees it.
                        resultAlreadySaved = true // Set this immediately to prevent duplicate saves
                        deviceViewModel.saveTestResult(currentVideoPath)
                        if (showToasts) {
                            Toast.makeText(context, "Test completed and saved with video", Toast.LENGTH_SHORT).show()
                        }
                    } else if (resultAlreadySaved) {
                        Log.d(TAG, "Test result already saved, skipping duplicate save")
                    } else if (deviceViewModel.testResult.value == null) {
                        Log.d(TAG, "No test result available yet, will save later")
                    }
                } else {
                    Log.e(TAG, "Video file does not exist: $currentVideoPath")
                    if (deviceViewModel.testResult.value != null && !resultAlreadySaved) {
                        // Still save the test result, but without video
                        Log.d(TAG, "Saving test result without video (file missing)")
                        resultAlreadySaved = true // Set this immediately to prevent duplicate saves
                        deviceViewModel.saveTestResult(null)
                        if (showToasts) {
                            Toast.makeText(context, "Test completed but video not found", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Log.e(TAG, "No video path available when processing recording")
                if (deviceViewModel.testResult.value != null && !resultAlreadySaved) {
                    // Still save the test result, but without video
                    Log.d(TAG, "Saving test result without video (no path)")
                    resultAlreadySaved = true // Set this immediately to prevent duplicate saves
                    deviceViewModel.saveTestResult(null)
                    if (showToasts) {
                        Toast.makeText(context, "Test completed but no video recorded", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing recorded video", e)
            if (showToasts) {
                Toast.makeText(context, "Error processing video: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Show upload progress overlay
     */
    private fun showUploadProgressOverlay() {
        // Show the overlay
        uploadProgressBinding.root.visibility = View.VISIBLE

        // Disable all buttons
        binding.buttonConnect.isEnabled = false
        binding.buttonTakeTest.isEnabled = false
        binding.buttonDisconnect.isEnabled = false
    }

    /**
     * Hide upload progress overlay
     */
    private fun hideUploadProgressOverlay() {
        // Hide the overlay
        uploadProgressBinding.root.visibility = View.GONE

        // Re-enable buttons
        binding.buttonConnect.isEnabled = true
        // Take Test and Disconnect follow the connection state. Connect is always enabled here.
        binding.buttonTakeTest.isEnabled = deviceViewModel.deviceConnected.value == true
        binding.buttonDisconnect.isEnabled = deviceViewModel.deviceConnected.value == true
    }

    /**
     * Update upload progress bar
     */
    private fun updateUploadProgress(progress: Int) {
        // Update the progress bar
        uploadProgressBinding.uploadProgressBar.progress = progress
    }

    /**
     * Update upload message
     */
    private fun updateUploadMessage(message: String?) {
        // Update the message text
        uploadProgressBinding.uploadMessageTextView.text = message ?: ""

        // Ensure the overlay is still blocking interaction
        uploadProgressBinding.root.setOnTouchListener { _, _ ->
            // Consume all touch events
            true
        }
    }

    /**
     * Picks a fallback video file path when the recorder fails
     * 
     * @return The file, not created, or null if no directory was available
     */
    private fun createFallbackVideoFile(): File? {
        try {
            // Locale.US keeps the digits ASCII. The second-level stamp means two calls in the same
            // second produce the same name.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(System.currentTimeMillis())
            val fileName = "BAC_TEST_FALLBACK_$timestamp.mp4"
            
            // Try to create in the app's external files directory
            val baseDir = context?.getExternalFilesDir(null) ?: run {
                Log.e(TAG, "Failed to get external files directory")
                return null
            }
            
            // Create directory if it doesn't exist
            val videoDir = File(baseDir, "BACMeter/Videos")
            if (!videoDir.exists()) {
                val created = videoDir.mkdirs()
                if (!created) {
                    Log.e(TAG, "Failed to create video directory: ${videoDir.absolutePath}")
                    // Try creating in a simpler location
                    val fallbackFile = File(baseDir, fileName)
                    return fallbackFile
                }
            }
            
            // Create the file in the videos directory
            val videoFile = File(videoDir, fileName)
            Log.d(TAG, "Created fallback video file: ${videoFile.absolutePath}")
            
            // Nothing is written to it: the result is saved with this path, and the upload reports
            // the video as not found rather than sending an empty file as the test's video
            return videoFile
        } catch (e: Exception) {
            Log.e(TAG, "Error creating fallback video file", e)
            return null
        }
    }

    /**
     * Clean up the blocking overlay
     */
    private fun cleanupUploadOverlay() {
        val overlay = uploadProgressBinding.root

        // Remove the blocking touch listener
        overlay.setOnTouchListener(null)

        // Re-enable buttons based on connection state
        val isConnected = deviceViewModel.deviceConnected.value ?: false
        updateButtonStates(isConnected)
    }

    /**
     * Set up observers for progress values to ensure UI updates in real-time
     */
    private fun setupProgressValueObservers() {
        // Observe countdown value
        deviceViewModel.countdownValue.observe(viewLifecycleOwner) { countdown ->
            if (deviceViewModel.testProgress.value == TestProgress.COUNTDOWN) {
                val progressMessage = getString(R.string.test_countdown, countdown)
                Log.d(TAG, "Countdown observer triggered with value: $countdown")
                updateProgressTextOnMainThread(progressMessage)
            }
        }
        
        // Observe blow progress value
        deviceViewModel.blowProgress.observe(viewLifecycleOwner) { progressValue ->
            if (deviceViewModel.testProgress.value == TestProgress.BLOW_PROGRESS) {
                // blowProgress is a fraction that is truncated, not rounded: 0.456 shows as 45,
                // and 0.999 shows as 99. The analyzing step below therefore starts only at a value
                // of 1.0 or more.
                val progressPercentage = (progressValue * 100).toInt()
                val progressMessage = getString(R.string.test_blow_progress, progressPercentage)
                Log.d(TAG, "Blow progress observer triggered with value: $progressPercentage%")
                updateProgressTextOnMainThread(progressMessage)
                
                // When blow progress reaches 100%, update to show analyzing text
                if (progressPercentage >= 100) {
                    Log.d(TAG, "Blow progress reached 100%, showing analyzing text")
                    // Add a small delay before showing analyzing message
                    Handler(Looper.getMainLooper()).postDelayed({
                        val analyzingText = getString(R.string.test_analyzing)
                        updateProgressTextOnMainThread(analyzingText)
                    }, 500) // 500ms delay
                }
            }
        }
        
        // Observe test progress changes to ensure UI updates appropriately
        deviceViewModel.testProgress.observe(viewLifecycleOwner) { progress ->
            // When transitioning to ANALYZING state, ensure the analyzing text is shown
            if (progress == TestProgress.ANALYZING) {
                Log.d(TAG, "Test progress changed to ANALYZING, updating UI")
                val analyzingText = getString(R.string.test_analyzing)
                updateProgressTextOnMainThread(analyzingText)
            }
        }
    }

    /**
     * Check and request Bluetooth permissions
     */
    private fun checkAndRequestBluetoothPermissions() {
        val context = context ?: return

        // Check if we have all required permissions
        val requiredPermissions = mutableListOf<String>()

        // Bluetooth permissions
        requiredPermissions.add(Manifest.permission.BLUETOOTH)
        requiredPermissions.add(Manifest.permission.BLUETOOTH_ADMIN)

        // Location permissions
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Check for Android 12+ Bluetooth permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        // Check if we have all permissions
        var allGranted = true
        // The whole list is requested if any entry is missing. The system prompts only for those
        // not yet granted.
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                break
            }
        }

        if (allGranted) {
            // All permissions granted, connect to device
            Log.d(TAG, "All Bluetooth permissions already granted")
            Toast.makeText(context, "Connecting to breathalyzer...", Toast.LENGTH_SHORT).show()
            deviceViewModel.connectToDevice()
        } else {
            // Request permissions
            Log.d(TAG, "Requesting Bluetooth permissions")
            Toast.makeText(context, "Bluetooth permissions are required", Toast.LENGTH_SHORT).show()
            requestBluetoothPermissionsLauncher.launch(requiredPermissions.toTypedArray())
        }
    }
}
