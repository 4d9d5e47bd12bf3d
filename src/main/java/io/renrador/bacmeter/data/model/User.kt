/*
 * Gson parses a user record into this class; only subscriptionActive needs a key mapping, from
 * subscription_active.
 */
package io.renrador.bacmeter.data.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val email: String,
    val name: String,
    @SerializedName("subscription_active") val subscriptionActive: Boolean
)
