/*
 * Signs a user in and stores the session token the service returns, or requests a password reset
 * token and hands the email on to ResetPasswordActivity. onCreate checks the stored token first
 * and skips the whole screen when one exists; otherwise it binds the views and wires two click
 * handlers. Both network calls run in lifecycleScope between setLoading(true) and
 * setLoading(false). Each reads the reply body or, for an error status, the parsed error body, and
 * shows the service's message in a toast.
 */
package io.renrador.bacmeter

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import io.renrador.bacmeter.data.api.RetrofitClient
import io.renrador.bacmeter.data.model.ApiResponse
import io.renrador.bacmeter.data.model.ForgotPasswordRequest
import io.renrador.bacmeter.data.model.LoginRequest
import io.renrador.bacmeter.data.model.LoginResponse
import io.renrador.bacmeter.data.storage.TokenManager
import io.renrador.bacmeter.databinding.DialogForgotPasswordBinding
import kotlinx.coroutines.launch

/**
 * The launcher. A stored session token opens the main screen at once; otherwise the user signs in
 * here, or asks for a password reset token.
 */
class LoginActivity : AppCompatActivity() {

    private val TAG = "LoginActivity"
    private lateinit var tokenManager: TokenManager
    private lateinit var tilEmail: TextInputLayout
    private lateinit var etEmail: TextInputEditText
    private lateinit var tilPassword: TextInputLayout
    private lateinit var etPassword: TextInputEditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var progressBar: ProgressBar

    /**
     * A getter, so RetrofitClient.getInstance is called with this activity on each use rather than
     * once when the activity is built.
     */
    private val authApi get() = RetrofitClient.getInstance(this).authApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenManager = TokenManager(this)
        // Checked before setContentView, so a signed-in user never sees the login layout. The view
        // fields are then left unset, which causes no harm because openMainScreen finishes this
        // activity and the return skips all code that reads them.
        if (tokenManager.getAuthToken() != null) {
            openMainScreen()
            return
        }
        setContentView(R.layout.activity_login)

        tilEmail = findViewById(R.id.tilEmail)
        etEmail = findViewById(R.id.etEmail)
        tilPassword = findViewById(R.id.tilPassword)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)

        // Set by TokenAuthenticator when the service refused the stored token
        if (intent.getBooleanExtra("token_expired", false)) {
            Toast.makeText(this, "Your session has expired. Please log in again.", Toast.LENGTH_LONG).show()
        }

        btnLogin.setOnClickListener { attemptLogin() }
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener { showForgotPasswordDialog() }
    }

    private fun attemptLogin() {
        // The email is trimmed but the password is not, so spaces around a password are sent as
        // typed; a null text becomes an empty string.
        val email = etEmail.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString().orEmpty()
        // Both errors are set before the early return, so two empty fields are flagged together,
        // and a filled field clears an error left from an earlier attempt.
        tilEmail.error = if (email.isEmpty()) "Email is required" else null
        tilPassword.error = if (password.isEmpty()) "Password is required" else null
        if (email.isEmpty() || password.isEmpty()) return

        // Disabling the button keeps a second tap from launching a parallel login while this one
        // runs.
        setLoading(true)
        lifecycleScope.launch {
            try {
                val response = authApi.login(LoginRequest(email, password))
                // A 2xx reply carries the body; otherwise the error body is parsed into the same
                // class, so body.message can still carry the service's reason.
                val body = response.body() ?: errorBody(response.errorBody()?.string(), LoginResponse::class.java)
                val token = body?.token
                // Sign-in needs all three: a 2xx status, success set to true and a non-null token;
                // if any one is missing, the toast is shown instead.
                if (response.isSuccessful && body?.success == true && token != null) {
                    tokenManager.saveAuthToken(token)
                    openMainScreen()
                } else {
                    Toast.makeText(this@LoginActivity, body?.message ?: "Login failed", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Login failed", e)
                Toast.makeText(this@LoginActivity, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, failure and exceptions alike, so the button is re-enabled on
                // every path.
                setLoading(false)
            }
        }
    }

    private fun showForgotPasswordDialog() {
        val dialogBinding = DialogForgotPasswordBinding.inflate(layoutInflater)
        // Prefills the reset dialog with whatever is in the login email field, untrimmed.
        dialogBinding.etEmailReset.setText(etEmail.text)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.forgot_password)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.send, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Set after show() so an empty email keeps the dialog open with its error
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val email = dialogBinding.etEmailReset.text?.toString()?.trim().orEmpty()
            if (email.isEmpty()) {
                dialogBinding.tilEmailReset.error = "Email is required"
                return@setOnClickListener
            }
            dialogBinding.tilEmailReset.error = null
            // The dialog closes before the request starts; the progress bar shown meanwhile
            // belongs to the login layout.
            dialog.dismiss()
            requestResetToken(email)
        }
    }

    private fun requestResetToken(email: String) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val response = authApi.forgotPassword(ForgotPasswordRequest(email))
                val body = response.body() ?: errorBody(response.errorBody()?.string(), ApiResponse::class.java)
                // The same rule as login without the token: a 2xx status and success set to true;
                // the service's message wins over both fallback texts.
                val ok = response.isSuccessful && body?.success == true
                Toast.makeText(
                    this@LoginActivity,
                    body?.message ?: if (ok) "Reset token sent" else "Could not send a reset token",
                    Toast.LENGTH_LONG
                ).show()
                if (ok) {
                    // The email goes along as the extra that ResetPasswordActivity reads into its
                    // email field; this activity stays in the back stack underneath.
                    startActivity(Intent(this@LoginActivity, ResetPasswordActivity::class.java).putExtra("email", email))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Forgot password failed", e)
                Toast.makeText(this@LoginActivity, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        // Only the login button is disabled; the forgot password link stays active during a
        // request.
        btnLogin.isEnabled = !loading
    }

    private fun openMainScreen() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        /** The service's JSON error body in the shape of a success body, or null. */
        fun <T> errorBody(json: String?, type: Class<T>): T? =
            try {
                // Gson returns null for a null string, and malformed JSON throws, which the catch
                // turns into null; callers then fall back to their default messages.
                Gson().fromJson(json, type)
            } catch (e: Exception) {
                null
            }
    }
}
