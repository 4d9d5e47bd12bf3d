package io.renrador.bacmeter.ui.device

/**
 * What the Device tab shows of a test. COUNTDOWN and BLOW_PROGRESS carry a live value (seconds
 * left, blow fraction), updated in place by setProgressValue.
 */
enum class TestProgress(val hasProgressValue: Boolean = false) {
    NONE,
    READY_TO_TEST,
    WARMING_UP,
    COUNTDOWN(true),
    BLOW_START,
    BLOW_PROGRESS(true),
    ANALYZING,
    RESULTS;

    var value: Float = 0f
        private set

    fun setProgressValue(progress: Float) {
        value = progress
    }
}
