/*
 * Carries login credentials; the device name defaults to this handset's Build.MODEL.
 */
package io.renrador.bacmeter.data.model

import android.os.Build

data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String = Build.MODEL
)
