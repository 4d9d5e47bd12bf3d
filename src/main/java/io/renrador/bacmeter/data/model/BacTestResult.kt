/*
 * Holds one breath test and formats it for display. id and timestamp default to a fresh UUID
 * string and the creation time. Each formatter is built per call in the default locale, so no
 * SimpleDateFormat is shared between callers. In an English locale, a bacValue of 0.0456f formats
 * as "0.05".
 */
package io.renrador.bacmeter.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class BacTestResult(
    val id: String = UUID.randomUUID().toString(),
    val bacValue: Float,
    val timestamp: Date = Date(),
    val videoPath: String? = null,
    val deviceSerialNumber: String? = null,
    val isUploaded: Boolean = false
) {
    fun getFormattedBacValue(): String {
        return String.format("%.2f", bacValue)
    }
    
    fun getFormattedTimestamp(): String {
        val formatter = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault())
        return formatter.format(timestamp)
    }
    
    fun getFormattedDate(): String {
        val formatter = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        return formatter.format(timestamp)
    }
    
    fun getFormattedTime(): String {
        val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
        return formatter.format(timestamp)
    }
}
