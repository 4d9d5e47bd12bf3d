package io.renrador.bacmeter.data.model

import com.google.gson.annotations.SerializedName

// Request body for saving a test result to the backend.
// @SerializedName maps Kotlin camelCase to the snake_case names the API expects.
data class TestResultRequest(
    @SerializedName("bac_reading")
    val bacReading: Float,

    @SerializedName("test_datetime")
    val testDatetime: String,

    @SerializedName("location")
    val location: String? = null,

    @SerializedName("notes")
    val notes: String? = null,

    @SerializedName("serial_number")
    val serialNumber: String? = null,

    @SerializedName("video_path")
    val videoPath: String? = null
)
