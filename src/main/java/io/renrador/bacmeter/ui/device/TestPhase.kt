package io.renrador.bacmeter.ui.device

/**
 * The phases of one breath test and its upload, as TestPhaseTracker moves through them.
 */
enum class TestPhase {
    IDLE,
    READY,
    WARMING_UP,
    COUNTDOWN,
    BLOW_START,
    BLOW_PROGRESS,
    ANALYZING,
    RESULTS,
    UPLOADING,
    UPLOAD_COMPLETE,
    ERROR
}
