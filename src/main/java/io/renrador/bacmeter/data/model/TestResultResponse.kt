package io.renrador.bacmeter.data.model

import com.google.gson.annotations.SerializedName

// Response returned by the backend after saving a test result.
data class TestResultResponse(
    val id: Int,

    @SerializedName("app_user_id")
    val appUserId: Int,

    @SerializedName("bac_reading")
    val bacReading: Float,

    @SerializedName("test_datetime")
    val testDatetime: String,

    val location: String?,

    val notes: String?,

    @SerializedName("video_path")
    val videoPath: String?,

    @SerializedName("serial_number")
    val serialNumber: String?,

    val status: String,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("updated_at")
    val updatedAt: String
)
