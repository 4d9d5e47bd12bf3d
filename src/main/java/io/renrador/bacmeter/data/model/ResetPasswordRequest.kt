/*
 * Password reset payload: email, reset token, and the new password entered twice.
 */
package io.renrador.bacmeter.data.model

data class ResetPasswordRequest(
    val email: String,
    val token: String,
    val password: String,
    val password_confirmation: String
)
