package io.renrador.bacmeter.util

import android.content.Context
import android.util.Log
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService

class VideoRecorder(private val context: Context) {
    
    private val TAG = "VideoRecorder"
    
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var currentVideoPath: String? = null
    
    /**
     * Set up video capture use case
     */
    fun setupVideoCapture(
        cameraProvider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
        cameraExecutor: ExecutorService,
        previewSurfaceProvider: Preview.SurfaceProvider
    ): VideoCapture<Recorder>? {
        try {
            Log.d(TAG, "Setting up video capture")
            
            // Configure recorder with the lowest available quality
            val recorder = Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.fromOrderedList(
                        listOf(Quality.LOWEST, Quality.SD),
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.LOWEST)
                    )
                )
                .setTargetVideoEncodingBitRate(500000) // Set a very low bitrate
                .build()
            
            // Create video capture use case
            videoCapture = VideoCapture.withOutput(recorder)
            
            if (videoCapture == null) {
                Log.e(TAG, "Failed to create VideoCapture instance")
                return null
            }
            
            Log.d(TAG, "VideoCapture created successfully")
            return videoCapture
        } catch (e: Exception) {
            Log.e(TAG, "Video capture setup failed", e)
            return null
        }
    }
    
    /**
     * Start recording video
     * @return The path to the video file that will be recorded
     */
    fun startRecording(): String? {
        val videoCapture = this.videoCapture ?: run {
            Log.e(TAG, "startRecording: videoCapture is null")
            return null
        }
        
        // Stop any existing recording
        stopRecording()
        
        // Create a video file
        val videoFile = createVideoFile() ?: run {
            Log.e(TAG, "startRecording: Failed to create video file")
            return null
        }
        
        try {
            // The event callback reads this recording's own file: currentVideoPath may be cleared or
            // moved on to the next recording by the time its Finalize arrives.
            currentVideoPath = videoFile.absolutePath
            Log.d(TAG, "startRecording: Creating output options for ${videoFile.absolutePath}")
            
            val outputOptions = FileOutputOptions.Builder(videoFile).build()
            
            // Start events and Finalize are delivered on the main thread. The file is only
            // complete after Finalize, so the path returned below may not exist on disk yet.
            recording = videoCapture.output.prepareRecording(context, outputOptions)
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> {
                            Log.d(TAG, "Recording started successfully for path: ${currentVideoPath}")
                        }
                        is VideoRecordEvent.Finalize -> {
                            // A recording that ends by itself no longer counts as recording
                            if (currentVideoPath == videoFile.absolutePath) recording = null
                            if (event.hasError()) {
                                Log.e(TAG, "Video recording error: ${event.error}")
                            } else {
                                Log.d(TAG, "Recording saved: ${videoFile.absolutePath}")
                                // Verify file exists
                                if (videoFile.exists()) {
                                    Log.d(TAG, "Video file exists with size: ${videoFile.length()} bytes")
                                } else {
                                    Log.e(TAG, "Video file does not exist after recording")
                                }
                            }
                        }
                    }
                }
            
            Log.d(TAG, "startRecording: Recording started, returning path: $currentVideoPath")
            return currentVideoPath
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            currentVideoPath = null
            return null
        }
    }
    
    /**
     * Stop current recording
     * @return The current video file path, which may be null
     */
    fun stopRecording(): String? {
        val activeRecording = this.recording
        val videoPath = this.currentVideoPath
        
        Log.d(TAG, "stopRecording called - recording=${activeRecording != null}, currentVideoPath=$videoPath")
        
        if (activeRecording != null) {
            try {
                // stop() returns before the recorder finalizes, so the existence check below can
                // report a missing file for a recording that is still being written.
                activeRecording.stop()
                recording = null
                Log.d(TAG, "Recording stopped, video path: $videoPath")
                
                // Verify the file exists
                if (videoPath != null) {
                    val file = File(videoPath)
                    if (file.exists()) {
                        Log.d(TAG, "Video file exists after stopping with size: ${file.length()} bytes")
                    } else {
                        Log.e(TAG, "Video file does not exist after stopping: $videoPath")
                        
                        // Create a fallback file only if the current path has been cleared
                        if (currentVideoPath == null) {
                            // createVideoFile only builds a path, so a fallback path points to a
                            // file that nothing has written.
                            val fallbackFile = createVideoFile()
                            if (fallbackFile != null) {
                                currentVideoPath = fallbackFile.absolutePath
                                Log.d(TAG, "Created fallback video file: $currentVideoPath")
                            }
                        }
                    }
                } else {
                    // Create fallback file if we have no path
                    val fallbackFile = createVideoFile()
                    if (fallbackFile != null) {
                        currentVideoPath = fallbackFile.absolutePath
                        Log.d(TAG, "Created fallback video file since path was null: $currentVideoPath")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping recording", e)
            }
        } else {
            Log.d(TAG, "No active recording to stop")
        }
        
        // Return the path regardless - caller can check if it exists
        return currentVideoPath
    }
    
    /**
     * Create a file for saving the video
     */
    private fun createVideoFile(): File? {
        try {
            // The name has millisecond resolution, so a recording started within the same second as
            // the last one gets a file of its own. Locale.US keeps the digits in ASCII.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(System.currentTimeMillis())
            val videoFileName = "BAC_TEST_$timestamp.mp4"
            
            // Get directory for saving videos
            val videosDir = context.getExternalFilesDir(null)
            if (videosDir == null) {
                Log.e(TAG, "Failed to get external files directory")
                return null
            }
            
            // Create BACMeter subdirectory if it doesn't exist
            val bacMeterDir = File(videosDir, "BACMeter/Videos")
            if (!bacMeterDir.exists()) {
                // If mkdirs fails, the file goes directly in the app's external files root instead
                // of failing.
                val dirCreated = bacMeterDir.mkdirs()
                if (!dirCreated) {
                    Log.e(TAG, "Failed to create video directory: ${bacMeterDir.absolutePath}")
                    // Use the base directory as fallback
                    return File(videosDir, videoFileName)
                }
            }
            
            val videoFile = File(bacMeterDir, videoFileName)
            Log.d(TAG, "Created video file: ${videoFile.absolutePath}")
            return videoFile
        } catch (e: Exception) {
            Log.e(TAG, "Error creating video file", e)
            return null
        }
    }
    
    /**
     * Release resources
     */
    fun release() {
        // Runs while videoCapture is still set, then clears the remaining state.
        stopRecording()
        videoCapture = null
        currentVideoPath = null
    }
    
    /**
     * Get the current video file path
     */
    fun getCurrentVideoPath(): String? {
        return currentVideoPath
    }
    
    /**
     * Check if video recording is in progress
     */
    fun isRecording(): Boolean {
        // This is true from start until stopRecording clears it, or until the recording finalizes
        // by itself.
        return recording != null
    }
}
