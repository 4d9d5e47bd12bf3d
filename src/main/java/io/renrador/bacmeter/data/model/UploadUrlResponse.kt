/*
 * Carries a JSON reply that Gson fills by its snake_case keys: an upload URL, its HTTP method,
 * expiry time, two paths and headers.
 */
package io.renrador.bacmeter.data.model

import com.google.gson.annotations.SerializedName

data class UploadUrlResponse(
    @SerializedName("upload_url") val uploadUrl: String,
    @SerializedName("method") val method: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("file_path") val filePath: String,
    @SerializedName("video_path") val videoPath: String,
    @SerializedName("headers") val headers: Map<String, String>
)
