/*
 * Login outcome whose token, user, message and per-field error lists may each be null.
 */
package io.renrador.bacmeter.data.model

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    val user: User?,
    val message: String?,
    val errors: Map<String, List<String>>?
)
