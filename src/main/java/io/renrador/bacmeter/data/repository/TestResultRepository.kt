package io.renrador.bacmeter.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.MimeTypeMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.renrador.bacmeter.data.api.RetrofitClient
import io.renrador.bacmeter.data.api.TestResultApiService
import io.renrador.bacmeter.data.model.BacTestResult
import io.renrador.bacmeter.data.model.SignedUrlRequest
import io.renrador.bacmeter.data.model.TestResultRequest
import io.renrador.bacmeter.data.model.TestResultResponse
import io.renrador.bacmeter.data.model.UnsyncedUploadState
import io.renrador.bacmeter.data.model.UploadState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Repository for storing and retrieving BAC test results
 * Note: This is a simple implementation using SharedPreferences
 */
class TestResultRepository(private val context: Context) {
    private val TAG = "TestResultRepository"
    private val PREFS_NAME = "bac_test_results"
    private val KEY_TEST_RESULTS = "test_results"
    private val gson = Gson()

    companion object {
        // Held for each read-modify-write of the stored list; shared, as every repository rewrites the same list
        private val resultsLock = Mutex()
    }

    /**
     * The preferences are opened on first access, and MODE_PRIVATE keeps the file readable by this
     * app only.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // API service from Retrofit
    private val testResultApiService: TestResultApiService by lazy {
        // The Retrofit service is created on first use, so constructing the repository makes no
        // network setup.
        RetrofitClient.getInstance(context).retrofit.create(TestResultApiService::class.java)
    }

    /**
     * Save a new test result
     */
    suspend fun saveTestResult(testResult: BacTestResult) = withContext(Dispatchers.IO) {
        resultsLock.lock()
        try {
            // Any read or parse failure yields an empty list. In that case the stored data is
            // replaced by a list holding only the new result.
            val currentList = getTestResults().toMutableList()
            // Insertion at index 0 keeps the newest saved result first. The list is ordered by
            // save time, not by the timestamp field.
            currentList.add(0, testResult) // Add to front of list (most recent first)

            val json = gson.toJson(currentList)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate getTestResults sees the change.
            sharedPreferences.edit().putString(KEY_TEST_RESULTS, json).apply()

            Log.d(TAG, "Test result saved: ${testResult.id}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving test result", e)
        } finally {
            resultsLock.unlock()
        }
    }

    /**
     * Get all saved test results
     */
    suspend fun getTestResults(): List<BacTestResult> = withContext(Dispatchers.IO) {
        try {
            val json = sharedPreferences.getString(KEY_TEST_RESULTS, null)
            // Both a missing key and an empty string mean no results have been stored.
            if (json.isNullOrEmpty()) {
                return@withContext emptyList()
            }

            val type = object : TypeToken<List<BacTestResult>>() {}.type
            // Gson returns null for the JSON literal "null", hence the fallback to an empty list.
            return@withContext gson.fromJson<List<BacTestResult>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting test results", e)
            return@withContext emptyList()
        }
    }

    /**
     * Get a test result by ID
     */
    suspend fun getTestResultById(id: String): BacTestResult? = withContext(Dispatchers.IO) {
        try {
            val results = getTestResults()
            // If ids repeat, find returns the first match, which is the most recently saved one.
            return@withContext results.find { it.id == id }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting test result by ID", e)
            return@withContext null
        }
    }

    /**
     * Delete a test result by ID
     */
    suspend fun deleteTestResult(id: String): Boolean = withContext(Dispatchers.IO) {
        resultsLock.lock()
        try {
            val currentList = getTestResults()
            val initialSize = currentList.size
            // filter removes every entry with this id, including duplicates.
            val newList = currentList.filter { it.id != id }

            // An unchanged size means no id matched, so nothing is written and false is returned.
            if (newList.size == initialSize) {
                // Nothing was deleted
                return@withContext false
            }

            val json = gson.toJson(newList)
            sharedPreferences.edit().putString(KEY_TEST_RESULTS, json).apply()

            Log.d(TAG, "Test result deleted: $id")
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting test result", e)
            return@withContext false
        } finally {
            resultsLock.unlock()
        }
    }

    /**
     * Clear all test results
     */
    suspend fun clearAllTestResults() = withContext(Dispatchers.IO) {
        try {
            // Removing the key makes the next getTestResults take the empty-list branch.
            sharedPreferences.edit().remove(KEY_TEST_RESULTS).apply()
            Log.d(TAG, "All test results cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing test results", e)
        }
    }

    /**
     * Upload test result with video to the backend
     * Follows the three-step upload process:
     * 1. Request signed URL for video upload
     * 2. Upload video to Digital Ocean Space
     * 3. Save test result with video URL
     */
    fun uploadTestResult(testResult: BacTestResult): Flow<UploadState> = flow {
        try {
            Log.d(TAG, "Starting upload process for test result: ${testResult.id}")
            // Preparing is always the first state, even when validation fails right after. The
            // flow ends after a single Error or Completed.
            emit(UploadState.Preparing)
            Log.d(TAG, "Emitted UploadState.Preparing")

            // Ensure we have a video file to upload
            if (testResult.videoPath.isNullOrEmpty()) {
                Log.e(TAG, "No video file to upload - path is null or empty")
                emit(UploadState.Error("No video file to upload"))
                return@flow
            }

            val videoFile = File(testResult.videoPath)
            if (!videoFile.exists()) {
                Log.e(TAG, "Video file does not exist: ${testResult.videoPath}")
                emit(UploadState.Error("Video file does not exist: ${testResult.videoPath}"))
                return@flow
            }

            Log.d(TAG, "Video file validated: ${videoFile.absolutePath}, size: ${videoFile.length()} bytes")

            // Step 1: Request signed URL
            Log.d(TAG, "Requesting signed URL for upload")
            emit(UploadState.RequestingSignedUrl)
            Log.d(TAG, "Emitted UploadState.RequestingSignedUrl")

            // Get file extension and determine content type
            val fileExtension = videoFile.extension
            // MimeTypeMap returns null for extensions it does not know, so the content type
            // defaults to video/mp4.
            val contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) ?: "video/mp4"
            Log.d(TAG, "File extension: $fileExtension, MIME type: $contentType")

            // Validate file extension against allowed values
            val allowedExtensions = listOf("mp4", "mov", "avi")
            // The check is case-sensitive, so "clip.MP4" is rejected. A file with no dot has an
            // empty extension and is rejected too. The MIME lookup above runs first, but its
            // result is only used once this check passes.
            if (!allowedExtensions.contains(fileExtension)) {
                Log.e(TAG, "Unsupported file extension: $fileExtension")
                emit(UploadState.Error("Unsupported file extension: $fileExtension. Only mp4, mov, or avi are supported."))
                return@flow
            }

            // Create the request for signed URL
            val requestUploadUrlRequest = SignedUrlRequest(fileExtension)

            // Make the API call to get the signed URL
            Log.d(TAG, "Making API request for signed URL with extension: $fileExtension")
            val signedUrlResponse = try {
                Log.d(TAG, "About to make API call for signed URL")
                testResultApiService.requestUploadUrl(requestUploadUrlRequest)
            } catch (e: Exception) {
                Log.e(TAG, "Exception during signed URL request", e)
                emit(UploadState.Error("Network error requesting signed URL: ${e.message ?: "Unknown network error"}"))
                return@flow
            }

            Log.d(TAG, "Received response for signed URL request: isSuccessful=${signedUrlResponse.isSuccessful}, code=${signedUrlResponse.code()}")
            if (!signedUrlResponse.isSuccessful || signedUrlResponse.body() == null) {
                // errorBody().string() consumes the body, so it is read once here and reused in
                // the log.
                val errorBody = signedUrlResponse.errorBody()?.string() ?: "No error body"
                Log.e(TAG, "Failed to get signed URL: ${signedUrlResponse.message()}, code: ${signedUrlResponse.code()}, error body: $errorBody")
                emit(UploadState.Error("Failed to get signed URL: ${signedUrlResponse.message() ?: "Unknown error"}"))
                return@flow
            }

            Log.d(TAG, "Successfully received signed URL response")
            // The !! cannot fail, because a null body already returned at the check above.
            val uploadUrlData = signedUrlResponse.body()!!.data
            if (uploadUrlData == null) {
                emit(UploadState.Error("Invalid response format from server"))
                return@flow
            }

            val signedUrl = uploadUrlData.uploadUrl
            // This videoPath is the server's storage path, not the local file path. It is the
            // value sent in step 3.
            val videoPath = uploadUrlData.videoPath

            // Step 2: Upload video to Digital Ocean Space with proper error handling
            Log.d(TAG, "Starting video upload to Digital Ocean")
            // Only 0 and 100 are ever emitted; no intermediate progress is reported.
            emit(UploadState.UploadingVideo(0))

            // Build the request body from the video file with its MIME type
            val requestBody = videoFile.asRequestBody(contentType.toMediaTypeOrNull())
            Log.d(TAG, "Created request body from file: ${videoFile.name}, size: ${videoFile.length()} bytes")

            // Use the headers returned from the server
            val headers = uploadUrlData.headers
            Log.d(TAG, "Using headers for upload: $headers")
            // The query part of a signed URL carries its signature, so it is left out of the log
            Log.d(TAG, "Upload URL: ${signedUrl.substringBefore('?')}")

            val videoUploadResponse = try {
                Log.d(TAG, "About to make API call to upload file")
                // Use the direct API call with the signed URL and headers from server
                testResultApiService.uploadFileToSignedUrl(signedUrl, requestBody, headers)
            } catch (e: Exception) {
                Log.e(TAG, "Exception during file upload", e)
                emit(UploadState.Error("Network error uploading file: ${e.message ?: "Unknown network error"}"))
                return@flow
            }

            Log.d(TAG, "Received response for file upload: isSuccessful=${videoUploadResponse.isSuccessful}, code=${videoUploadResponse.code()}")
            if (!videoUploadResponse.isSuccessful) {
                val errorBody = videoUploadResponse.errorBody()?.string() ?: "No error body"
                Log.e(TAG, "Failed to upload video: ${videoUploadResponse.message()}, code: ${videoUploadResponse.code()}, error body: $errorBody")
                emit(UploadState.Error("Failed to upload video: ${videoUploadResponse.message() ?: "Unknown error"}"))
                return@flow
            }

            Log.d(TAG, "Successfully uploaded video to Digital Ocean")
            emit(UploadState.UploadingVideo(100))

            // Step 3: Save test result with video URL
            Log.d(TAG, "Starting to save test result with video URL to backend")
            emit(UploadState.SavingResult)

            // Get the serialNumber
            val serialNumber = testResult.deviceSerialNumber

            // Convert the timestamp to ISO format for API compatibility
            val apiDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            // The pattern ends in a literal 'Z' rather than an offset, so the formatter must be in
            // UTC. Otherwise local time would be sent labelled as UTC, shifted by the device's
            // offset. A new SimpleDateFormat is built per call because instances hold mutable
            // state.
            apiDateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val formattedTimestamp = apiDateFormat.format(testResult.timestamp)
            Log.d(TAG, "Formatted timestamp for API: $formattedTimestamp")

            // Create test result request according to API spec
            val testResultRequest = TestResultRequest(
                bacReading = testResult.bacValue,
                testDatetime = formattedTimestamp,
                serialNumber = serialNumber,
                videoPath = videoPath
            )

            Log.d(TAG, "Prepared test result request: bacReading=${testResultRequest.bacReading}, videoPath=${testResultRequest.videoPath}, serialNumber=${testResultRequest.serialNumber}")

            val saveResultResponse = try {
                Log.d(TAG, "About to make API call to save test result")
                testResultApiService.saveTestResult(testResultRequest)
            } catch (e: Exception) {
                Log.e(TAG, "Exception during save test result", e)
                emit(UploadState.Error("Network error saving test result: ${e.message ?: "Unknown network error"}"))
                return@flow
            }

            Log.d(TAG, "Received response for save test result: isSuccessful=${saveResultResponse.isSuccessful}, code=${saveResultResponse.code()}")
            if (!saveResultResponse.isSuccessful || saveResultResponse.body() == null) {
                val errorBody = saveResultResponse.errorBody()?.string() ?: "No error body"
                Log.e(TAG, "Failed to save test result: ${saveResultResponse.message()}, code: ${saveResultResponse.code()}, error body: $errorBody")
                emit(UploadState.Error("Failed to save test result: ${saveResultResponse.message() ?: "Unknown error"}"))
                return@flow
            }

            Log.d(TAG, "Successfully saved test result to backend")

            // Check if the API response has success status
            Log.d(TAG, "Processing API response for saved test result")
            // The !! cannot fail, because a null body already returned at the check above.
            val responseBody = saveResultResponse.body()!!
            // An HTTP success can still carry success=false in the body. That is reported as an
            // error, and the result stays not uploaded.
            if (!responseBody.success) {
                val errorMessage = responseBody.message ?: "Unknown error"
                Log.e(TAG, "API returned success=false: $errorMessage")
                emit(UploadState.Error(errorMessage))
                return@flow
            }
            // Update local database with uploaded status
            updateTestResultUploadStatus(testResult.id, true)

            Log.d(TAG, "API returned success=true, processing data")
            val resultResponse = responseBody.data

            if (resultResponse != null) {
                Log.d(TAG, "API response included valid data, id=${resultResponse.id}, status=${resultResponse.status}")
                emit(UploadState.Completed(resultResponse))
                Log.d(TAG, "Emitted UploadState.Completed with API data")
            } else {
                // Create a fallback response when data is null
                Log.d(TAG, "API response success=true but data=null, creating fallback response")
                // The server sent no data, so the server-side fields are filled in locally. An id
                // and appUserId of -1 mean no server id is known. The status is "pending",
                // and the created and updated times reuse the test time.
                val fallbackResponse = TestResultResponse(
                    id = -1, // No specific ID since data is null
                    appUserId = -1,
                    bacReading = testResult.bacValue,
                    testDatetime = testResultRequest.testDatetime,
                    location = testResultRequest.location,
                    notes = testResultRequest.notes,
                    videoPath = testResultRequest.videoPath,
                    serialNumber = testResult.deviceSerialNumber,
                    status = "pending",
                    createdAt = testResultRequest.testDatetime,
                    updatedAt = testResultRequest.testDatetime
                )
                emit(UploadState.Completed(fallbackResponse))
                Log.d(TAG, "Emitted UploadState.Completed with fallback data")
            }
            Log.d(TAG, "Upload process completed successfully")

        } catch (e: Exception) {
            Log.e(TAG, "Error uploading test result", e)
            val errorMessage = e.message ?: "Unknown error occurred"
            emit(UploadState.Error(errorMessage))
        }
    }.flowOn(Dispatchers.IO)

    private suspend fun updateTestResultUploadStatus(id: String, isUploaded: Boolean) = withContext(Dispatchers.IO) {
        resultsLock.lock()
        try {
            val currentList = getTestResults()
            // An id that matches nothing rewrites the list unchanged.
            val newList = currentList.map {
                if (it.id == id) it.copy(isUploaded = isUploaded) else it
            }

            val json = gson.toJson(newList)
            sharedPreferences.edit().putString(KEY_TEST_RESULTS, json).apply()

            Log.d(TAG, "Test result upload status updated: $id, isUploaded=$isUploaded")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating test result upload status", e)
        } finally {
            resultsLock.unlock()
        }
    }

    /**
     * Syncs any unsynced test results to the backend
     *
     * @return Flow of UnsyncedUploadState representing the upload progress
     */
    fun syncUnsyncedResults(): Flow<UnsyncedUploadState> = flow {
        Log.d(TAG, "Checking for unsynced test results")

        // Get unsynced results
        val unsyncedResults = withContext(Dispatchers.IO) {
            getTestResults().filter { !it.isUploaded }
        }

        if (unsyncedResults.isEmpty()) {
            Log.d(TAG, "No unsynced test results found")
            emit(UnsyncedUploadState.NoResultsToSync)
            return@flow
        }

        Log.d(TAG, "Found ${unsyncedResults.size} unsynced test results")
        emit(UnsyncedUploadState.StartSync(unsyncedResults.size))

        var syncSuccessCount = 0
        var syncFailCount = 0

        // Process each unsynced result
        for ((index, result) in unsyncedResults.withIndex()) {
            Log.d(TAG, "Attempting to upload unsynced result ${index + 1}/${unsyncedResults.size}: ${result.id}")
            // Positions are 1-based; for example, the third of five results emits SyncingResult(3,
            // 5).
            emit(UnsyncedUploadState.SyncingResult(index + 1, unsyncedResults.size))

            // A result without a readable video is counted as failed and not uploaded. It stays
            // unsynced, so every later sync picks it up again.
            if (result.videoPath.isNullOrEmpty() || !File(result.videoPath).exists()) {
                Log.e(TAG, "Video file missing for result ${result.id}, marking as failed")
                syncFailCount++
                continue
            }

            // Use a local variable to track success within this iteration
            var wasSuccess = false

            try {
                // Use the upload flow to handle the upload process
                uploadTestResult(result).collect { uploadState ->
                    if (uploadState is UploadState.Completed) {
                        Log.d(TAG, "Successfully uploaded unsynced result: ${result.id}")
                        syncSuccessCount++
                        wasSuccess = true
                    }
                }

                // After collection is done, check if upload was successful
                if (!wasSuccess) {
                    Log.e(TAG, "Upload flow completed but no success state received for result: ${result.id}")
                    syncFailCount++
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception while uploading unsynced result: ${result.id}", e)
                syncFailCount++
            }
        }

        // SyncComplete is emitted only when there was something to sync. An empty list emits
        // NoResultsToSync instead.
        emit(UnsyncedUploadState.SyncComplete(syncSuccessCount, syncFailCount))
        Log.d(TAG, "Unsynced results sync complete. Success: $syncSuccessCount, Failed: $syncFailCount")

    }.flowOn(Dispatchers.IO)

    /**
     * Get a test result by ID from the backend
     * @param id The ID of the test result to retrieve
     * @return The BacTestResult object or null if not found or error occurs
     */
    suspend fun getCloudTestResultById(id: String): BacTestResult? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting cloud test result by ID: $id")

            val response = testResultApiService.getTestResultById(id)

            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!

                if (apiResponse.success && apiResponse.data != null) {
                    val resultData = apiResponse.data
                    Log.d(TAG, "Successfully retrieved cloud result: ${resultData.id}")

                    // Create a date object from the testDatetime
                    val testDate = try {
                        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                        dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
                        // The pattern requires exactly three millisecond digits and a literal 'Z'.
                        // A string without ".SSS" throws and falls to the catch, so an unparseable
                        // datetime becomes the current time.
                        dateFormat.parse(resultData.testDatetime) ?: java.util.Date()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing date: ${resultData.testDatetime}", e)
                        java.util.Date()
                    }

                    // Convert API response to BacTestResult
                    return@withContext BacTestResult(
                        id = resultData.id.toString(),
                        bacValue = resultData.bacReading,
                        timestamp = testDate,
                        deviceSerialNumber = resultData.serialNumber,
                        isUploaded = true
                    )
                } else {
                    Log.e(TAG, "API error getting cloud test result: ${apiResponse.message}")
                    return@withContext null
                }
            } else {
                Log.e(TAG, "Error getting cloud test result: ${response.message()}")
                return@withContext null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception getting cloud test result", e)
            return@withContext null
        }
    }

    /**
     * Get all test results from the backend
     * @return List of TestResultResponse objects or empty list if error occurs
     */
    suspend fun getCloudTestResults(): List<TestResultResponse> = withContext(Dispatchers.IO) {
        try {
            val response = testResultApiService.getTestResults()

            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!

                if (apiResponse.success && apiResponse.data != null) {
                    // Get data from the paginated response
                    val paginatedData = apiResponse.data
                    // Only the data list of this one response is returned; no further pages are
                    // requested here.
                    Log.d(TAG, "Received ${paginatedData.data.size} results from backend")
                    return@withContext paginatedData.data
                } else {
                    Log.e(TAG, "API error getting cloud test results: ${apiResponse.message ?: "Unknown error"}")
                    return@withContext emptyList()
                }
            } else {
                Log.e(TAG, "Error getting cloud test results: ${response.message()}")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception getting cloud test results", e)
            return@withContext emptyList()
        }
    }
}
