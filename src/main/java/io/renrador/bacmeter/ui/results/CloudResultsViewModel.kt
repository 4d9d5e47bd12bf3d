package io.renrador.bacmeter.ui.results

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import io.renrador.bacmeter.data.model.BacTestResult
import io.renrador.bacmeter.data.model.TestResultResponse
import io.renrador.bacmeter.data.repository.TestResultRepository
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/**
 * ViewModel for the cloud results tab
 */
class CloudResultsViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "CloudResultsViewModel"
    
    // Repository for test results
    private val testResultRepository = TestResultRepository(application)
    
    // Cloud results
    private val _cloudResults = MutableLiveData<List<BacTestResult>>()
    val cloudResults: LiveData<List<BacTestResult>> = _cloudResults
    
    // Loading state
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    // Error state
    private val _error = MutableLiveData<String?>(null)
    val error: LiveData<String?> = _error
    
    /**
     * Load test results from cloud API
     */
    fun fetchCloudResults() {
        // Each call starts its own coroutine and overlapping calls are not merged, so whichever
        // finishes last sets the list. The coroutine is cancelled when the model is cleared.
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the previous message so an old error is not shown again.
            _error.value = null
            
            try {
                // Get cloud results from the repository
                val cloudResultsData = testResultRepository.getCloudTestResults()
                
                // Convert to BacTestResult objects
                val cloudResults = cloudResultsData.map { response ->
                    convertToBacTestResult(response)
                }
                
                // Update LiveData
                _cloudResults.value = cloudResults
                // Loading is cleared after the list is set, so the list is already in place when
                // the spinner hides.
                _isLoading.value = false
                Log.d(TAG, "Fetched ${cloudResults.size} cloud results")
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching cloud results", e)
                _error.value = e.message
                _isLoading.value = false
                // On failure the list is emptied rather than keeping earlier results.
                _cloudResults.value = emptyList()
            }
        }
    }
    
    /**
     * Convert TestResultResponse to BacTestResult for display
     */
    private fun convertToBacTestResult(response: TestResultResponse): BacTestResult {
        // Parse date from ISO format
        val date = try {
            // The pattern requires milliseconds and a trailing Z. A timestamp without milliseconds
            // fails to parse and falls back to the current time. A new formatter is made per call
            // because SimpleDateFormat instances are not thread-safe.
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            // The Z is matched as a literal, so the zone must be set here for the time to be read
            // as UTC.
            dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            dateFormat.parse(response.testDatetime) ?: Date()
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing date: ${response.testDatetime}", e)
            Date()
        }
        
        // Every cloud result is marked uploaded, and the id is converted to a string for display.
        return BacTestResult(
            id = response.id.toString(),
            bacValue = response.bacReading,
            timestamp = date,
            deviceSerialNumber = response.serialNumber,
            isUploaded = true
        )
    }
    
    /**
     * Retry fetching cloud results
     */
    fun retry() {
        fetchCloudResults()
    }
}
