package io.renrador.bacmeter.data.model

// Tracks upload of results that have not yet been synced to the backend.
sealed class UnsyncedUploadState {
    /**
     * Sealed, so a when over these states can be exhaustive without an else branch.
     */
    object NoResultsToSync : UnsyncedUploadState()
    data class StartSync(val totalResults: Int) : UnsyncedUploadState()
    data class SyncingResult(val current: Int, val total: Int) : UnsyncedUploadState()
    data class SyncComplete(val successCount: Int, val failCount: Int) : UnsyncedUploadState()
}
