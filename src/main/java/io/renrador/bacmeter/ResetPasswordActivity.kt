/*
 * Collects the email, reset token, new password and its confirmation, checks them locally and
 * posts them to the service. A success toast is followed by a return to the login screen; a
 * failure leaves the form for another try. The request runs in lifecycleScope with the button
 * disabled and the progress bar shown until it ends.
 */
package io.renrador.bacmeter

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.renrador.bacmeter.data.api.RetrofitClient
import io.renrador.bacmeter.data.model.ApiResponse
import io.renrador.bacmeter.data.model.ResetPasswordRequest
import kotlinx.coroutines.launch

/**
 * Sets a new password with the reset token the service sent; on success the login screen returns.
 */
class ResetPasswordActivity : AppCompatActivity() {

    private val TAG = "ResetPasswordActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        // The order is fixed: index 0 is the email and index 3 the confirmation, and the
        // destructuring below reads the values in this order.
        val fields = listOf(
            findViewById<TextInputLayout>(R.id.tilEmail) to findViewById<TextInputEditText>(R.id.etEmail),
            findViewById<TextInputLayout>(R.id.tilToken) to findViewById<TextInputEditText>(R.id.etToken),
            findViewById<TextInputLayout>(R.id.tilPassword) to findViewById<TextInputEditText>(R.id.etPassword),
            findViewById<TextInputLayout>(R.id.tilConfirmPassword) to findViewById<TextInputEditText>(R.id.etConfirmPassword)
        )
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val button = findViewById<MaterialButton>(R.id.btnResetPassword)
        // Prefilled from the extra that LoginActivity passes; without it the field stays empty.
        fields[0].second.setText(intent.getStringExtra("email"))

        findViewById<TextView>(R.id.tvBackToLogin).setOnClickListener { finish() }
        button.setOnClickListener {
            // Every field is trimmed, passwords included, and its error is set or cleared, so all
            // empty fields are flagged in one pass.
            val values = fields.map { (layout, edit) ->
                edit.text?.toString()?.trim().orEmpty().also { layout.error = if (it.isEmpty()) "Required" else null }
            }
            if (values.any { it.isEmpty() }) return@setOnClickListener
            val (email, token, password, confirmation) = values
            // Compared after trimming, so "secret " and "secret" match.
            if (password != confirmation) {
                // Only the confirmation field shows the mismatch; the next tap clears it through
                // the map above.
                fields[3].first.error = "Passwords do not match"
                return@setOnClickListener
            }

            progressBar.visibility = View.VISIBLE
            button.isEnabled = false
            lifecycleScope.launch {
                try {
                    val response = RetrofitClient.getInstance(this@ResetPasswordActivity).authApiService
                        .resetPassword(ResetPasswordRequest(email, token, password, confirmation))
                    // As in LoginActivity, an error status falls back to the parsed error body for
                    // the message.
                    val body = response.body()
                        ?: LoginActivity.errorBody(response.errorBody()?.string(), ApiResponse::class.java)
                    val ok = response.isSuccessful && body?.success == true
                    Toast.makeText(
                        this@ResetPasswordActivity,
                        body?.message ?: if (ok) "Password reset" else "Password reset failed",
                        Toast.LENGTH_LONG
                    ).show()
                    if (ok) {
                        startActivity(
                            Intent(this@ResetPasswordActivity, LoginActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        )
                        finish()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Reset password failed", e)
                    Toast.makeText(this@ResetPasswordActivity, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    progressBar.visibility = View.GONE
                    button.isEnabled = true
                }
            }
        }
    }
}
