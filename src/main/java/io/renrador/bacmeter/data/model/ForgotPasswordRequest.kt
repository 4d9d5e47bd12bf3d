/*
 * Request body that carries the email for the forgot-password call.
 */
package io.renrador.bacmeter.data.model

data class ForgotPasswordRequest(
    val email: String
)
