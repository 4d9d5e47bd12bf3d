/*
 * Generic server envelope: success flag, message, typed data and per-key error lists.
 */
package io.renrador.bacmeter.data.model

data class ApiResponse<T>(
    val success: Boolean,
    val message: String?,
    val data: T?,
    val errors: Map<String, List<String>>?
)
