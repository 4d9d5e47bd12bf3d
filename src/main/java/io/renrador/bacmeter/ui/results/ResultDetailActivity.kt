/*
 * Shows one BAC test result, picked by the "result_id" intent extra, and lets the user play its
 * recorded video. onCreate reads the extras, and loadResultDetails asks TestResultRepository for
 * the result, choosing the cloud or local lookup by the "is_cloud_result" flag.
 * displayResultDetails then fills the views and picks between a playable thumbnail and a
 * placeholder image. The play button swaps the thumbnail for the VideoView, whose error and
 * completion listeners swap it back, and onPause stops playback that is still running.
 */
package io.renrador.bacmeter.ui.results

import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import io.renrador.bacmeter.data.model.BacTestResult
import io.renrador.bacmeter.data.repository.TestResultRepository
import io.renrador.bacmeter.databinding.ActivityResultDetailBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResultDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityResultDetailBinding
    /**
     * Set once from the intent. loadResultDetails dereferences it with !!, which holds only
     * because onCreate returns before loading when the extra is missing.
     */
    private var resultId: String? = null
    /**
     * Defaults to false when the extra is absent, so the local lookup is used.
     */
    private var isCloudResult = false
    /**
     * Assigned in displayResultDetails; setupVideoPlayback works from its own parameter of the
     * same name, not from this field.
     */
    private var videoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResultDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Enable back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Test Result Details"

        // Get result ID from intent
        resultId = intent.getStringExtra("result_id")
        isCloudResult = intent.getBooleanExtra("is_cloud_result", false)

        Log.d("ResultDetailActivity", "Loading result ID: $resultId, isCloudResult: $isCloudResult")

        // finish() alone does not end onCreate; the return below keeps loadResultDetails from
        // running with a null id.
        if (resultId == null) {
            Toast.makeText(this, "Error: No result ID provided", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Load result details
        loadResultDetails()
    }

    private fun loadResultDetails() {
        val repository = TestResultRepository(this)

        // lifecycleScope cancels this coroutine when the activity is destroyed, so a late result
        // is not applied to a finished screen.
        lifecycleScope.launch {
            try {
                // Try to get result from appropriate source
                val result = if (isCloudResult) {
                    Log.d("ResultDetailActivity", "Loading cloud result with ID: $resultId")
                    repository.getCloudTestResultById(resultId!!)
                } else {
                    Log.d("ResultDetailActivity", "Loading local result with ID: $resultId")
                    repository.getTestResultById(resultId!!)
                }

                // A null result means no match for the id; the screen closes with a toast rather
                // than showing empty fields.
                if (result != null) {
                    // We have the result, display it
                    withContext(Dispatchers.Main) {
                        displayResultDetails(result)
                    }
                } else {
                    // Result not found
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ResultDetailActivity, "Error: Result not found", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                // Any exception from either lookup ends the same way as a missing result, with the
                // exception message shown in the toast.
                Log.e("ResultDetailActivity", "Error loading result details", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ResultDetailActivity, "Error loading result details: ${e.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun displayResultDetails(result: BacTestResult) {
        Log.d("ResultDetailActivity", "Displaying result details: ${result.id}")

        // Set BAC value
        binding.textBacValue.text = result.getFormattedBacValue()

        // Set badge color based on BAC value
        when {
            // Exactly 0.0 is green. A reading such as 0.05 falls below 0.1 and is orange, while
            // 0.1 or more is red.
            result.bacValue == 0.0f -> {
                binding.bacBadge.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
            }
            result.bacValue < 0.1f -> {
                binding.bacBadge.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark))
            }
            else -> {
                binding.bacBadge.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            }
        }

        // Set timestamp
        binding.textDate.text = result.getFormattedTimestamp()

        // A missing serial number is shown as "Unknown".
        binding.textSerial.text = result.deviceSerialNumber ?: "Unknown"

        // Set result ID
        binding.textId.text = result.id

        // The video card stays visible in both branches below; only the views inside it change.
        binding.cardVideo.visibility = View.VISIBLE

        // Check if we have a valid video path
        videoPath = result.videoPath
        // The path must be non-null and point to an existing file. A path to a deleted file takes
        // the placeholder branch, with no play button.
        if (videoPath != null && File(videoPath!!).exists()) {
            Log.d("ResultDetailActivity", "Video exists, setting up playback: $videoPath")
            setupVideoPlayback(videoPath!!)
        } else {
            Log.d("ResultDetailActivity", "No video available or file doesn't exist: $videoPath")
            // No video or file doesn't exist, but we need to keep the card visible
            // Just hide the video view and play button
            binding.videoThumbnail.setImageResource(android.R.drawable.ic_menu_camera)
            binding.videoView.visibility = View.GONE
            binding.videoThumbnail.visibility = View.VISIBLE
            binding.btnPlay.visibility = View.GONE
        }
    }

    private fun setupVideoPlayback(videoPath: String) {
        Log.d("ResultDetailActivity", "Setting up video playback: $videoPath")

        binding.cardVideo.visibility = View.VISIBLE

        // Create thumbnail from video
        try {
            // A null thumbnail and a thrown exception both fall back to the play icon, so the card
            // always has an image.
            val thumbnail = ThumbnailUtils.createVideoThumbnail(
                videoPath,
                MediaStore.Images.Thumbnails.MINI_KIND
            )

            if (thumbnail != null) {
                binding.videoThumbnail.setImageBitmap(thumbnail)
            } else {
                binding.videoThumbnail.setImageResource(android.R.drawable.ic_media_play)
            }
        } catch (e: Exception) {
            Log.e("ResultDetailActivity", "Error creating thumbnail", e)
            binding.videoThumbnail.setImageResource(android.R.drawable.ic_media_play)
        }

        // Set up VideoView but keep it hidden initially
        binding.videoView.visibility = View.GONE
        // Starting state: thumbnail and play button shown, VideoView gone until the user taps
        // play.
        binding.videoThumbnail.visibility = View.VISIBLE
        binding.btnPlay.visibility = View.VISIBLE

        // Play button click listener
        binding.btnPlay.setOnClickListener {
            // Show video, hide thumbnail and play button
            binding.videoView.visibility = View.VISIBLE
            binding.videoThumbnail.visibility = View.GONE
            binding.btnPlay.visibility = View.GONE

            // Set up video view
            binding.videoView.setVideoPath(videoPath)

            // Playback starts only once the media is prepared. With looping off, the completion
            // listener below can fire.
            binding.videoView.setOnPreparedListener { mp ->
                mp.isLooping = false
                binding.videoView.start()
            }

            // Handle errors
            binding.videoView.setOnErrorListener { _, what, extra ->
                Log.e("ResultDetailActivity", "Video playback error: what=$what, extra=$extra")
                Toast.makeText(this@ResultDetailActivity, "Error playing video", Toast.LENGTH_SHORT).show()

                // Reset UI
                binding.videoView.visibility = View.GONE
                binding.videoThumbnail.visibility = View.VISIBLE
                binding.btnPlay.visibility = View.VISIBLE
                // Returning true marks the error as handled, so the completion listener is not
                // also called for it.
                true
            }

            // Reset UI when playback completes
            binding.videoView.setOnCompletionListener {
                // Returns to the thumbnail state. Tapping play again sets the path anew and plays
                // from the start.
                binding.videoView.visibility = View.GONE
                binding.videoThumbnail.visibility = View.VISIBLE
                binding.btnPlay.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The action-bar up arrow, enabled in onCreate, closes this screen instead of navigating
     * elsewhere.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stop video playback when activity is paused
        if (binding.videoView.isPlaying) {
            binding.videoView.stopPlayback()
        }
    }
}
