/*
 * Plain record of one BAC reading with integer ids and a sync flag.
 */
package io.renrador.bacmeter.data.model

import java.util.Date

data class BacResult(
    val id: Int,
    val bacValue: Float,
    val timestamp: Date,
    val isSynced: Boolean,
    val deviceId: String,
    val userId: Int
)
