/*
 * Holds a signed URL with its file URL and an expiry kept as a string.
 */
package io.renrador.bacmeter.data.model

data class SignedUrlResponse(
    val signedUrl: String,
    val fileUrl: String,
    val expiresAt: String
)
