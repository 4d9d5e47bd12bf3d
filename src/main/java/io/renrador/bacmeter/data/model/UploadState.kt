package io.renrador.bacmeter.data.model

// Tracks the current state of a video upload operation.
sealed class UploadState {
    object Preparing : UploadState()
    object RequestingSignedUrl : UploadState()
    data class UploadingVideo(val progress: Int) : UploadState()
    object SavingResult : UploadState()
    /**
     * Completed holds the saved result as the backend returned it, including its id.
     */
    data class Completed(val result: TestResultResponse) : UploadState()
    data class Error(val message: String) : UploadState()
}
