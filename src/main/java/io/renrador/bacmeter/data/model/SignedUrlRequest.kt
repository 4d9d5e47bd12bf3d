/*
 * Signed-URL request whose extension Gson writes under the file_extension key.
 */
package io.renrador.bacmeter.data.model

import com.google.gson.annotations.SerializedName

data class SignedUrlRequest(
    @SerializedName("file_extension") val fileExtension: String
)
