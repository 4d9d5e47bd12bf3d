/*
 * Covers sign-in and session handling against AppSession's web service. It checks where
 * LoginActivity leads with and without a stored token, login with valid, empty and refused input,
 * the forgot- and reset-password flow, an expired token on a cloud request, and logout from
 * MainActivity. Each test opens its own session, signed out except for the logout test, and reads
 * the token through TokenManager. Started activities are read from Robolectric's shadows rather
 * than launched, and follow-up screens are built from the captured intents so their extras pass
 * through.
 */
package io.renrador.bacmeter

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.renrador.bacmeter.data.repository.TestResultRepository
import io.renrador.bacmeter.data.storage.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private var session: AppSession? = null

    @After
    fun tearDown() {
        session?.close()
    }

    private fun fill(activity: android.app.Activity, id: Int, value: String) =
        activity.findViewById<TextInputEditText>(id).setText(value)

    /**
     * Returns the TextInputLayout's error text, or null when none is set.
     */
    private fun error(activity: android.app.Activity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun launchShowsLoginWithoutTokenAndMainWithIt() {
        session = AppSession.signedOut()
        // With no token stored, LoginActivity stays and shows its login button. With one stored,
        // it is expected to start MainActivity and finish during setup.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin).visibility)

        TokenManager(app).saveAuthToken("stored")
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun loginKeepsTokenAndOpensMainScreen() {
        session = AppSession.signedOut()
        // the HTTP client logs through java.util.logging here, the app through android.util.Log
        val logged = mutableListOf<String>()
        // The handler goes on the logger named after OkHttpClient before the login screen exists,
        // so every line logged during this login is captured.
        val httpLog = java.util.logging.Logger.getLogger(okhttp3.OkHttpClient::class.java.name)
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        httpLog.addHandler(handler)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, R.id.etEmail, AppSession.EMAIL)
        fill(activity, R.id.etPassword, AppSession.PASSWORD)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        Waits.until("main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        // Removed as soon as the main screen starts: the logger is shared across the JVM, so a
        // handler left on it would keep collecting in later tests.
        httpLog.removeHandler(handler)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Reads back the token saved by the login; the non-null assertion fails the test if none
        // was saved.
        val token = TokenManager(app).getAuthToken()!!
        assertTrue(token.isNotEmpty())

        // neither the password nor the token reaches the log
        logged += org.robolectric.shadows.ShadowLog.getLogs().map { it.msg }
        // The request line must be found first, or the check below would pass on an empty capture.
        assertTrue(logged.any { it.contains("/api/login") })
        // Neither the password as a JSON field nor the token value may appear in any captured
        // line.
        assertTrue(logged.none { it.contains("\"password\":\"${AppSession.PASSWORD}\"") || it.contains(token) })
    }

    @Test
    fun emptyFieldsAndRefusedLoginShowErrors() {
        session = AppSession.signedOut()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An empty form is rejected without a request, so both errors are there right after the
        // click.
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Email is required", error(activity, R.id.tilEmail))
        assertEquals("Password is required", error(activity, R.id.tilPassword))

        fill(activity, R.id.etEmail, AppSession.EMAIL)
        fill(activity, R.id.etPassword, "wrong")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // The refusal arrives over HTTP, so the test waits for a toast; its text is the service's
        // message.
        Waits.until("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("These credentials do not match our records.", ShadowToast.getTextOfLatestToast())
        // A refused login stores no token and starts no screen.
        assertNull(TokenManager(app).getAuthToken())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun forgotAndResetPassword() {
        session = AppSession.signedOut()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicked with an empty field, the dialog shows the error on its layout and stays in use
        // for the next click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Email is required", dialog.findViewById<TextInputLayout>(R.id.til_email_reset)!!.error.toString())

        dialog.findViewById<TextInputEditText>(R.id.et_email_reset)!!.setText(AppSession.EMAIL)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the emailed-token toast, the started intent is kept to build
        // ResetPasswordActivity, while the token itself is read from the session's web service.
        Waits.until("reset screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("We have emailed your password reset token.", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        val token = session!!.stub.resetToken(AppSession.EMAIL)!!

        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, intent).setup().get()
        fill(reset, R.id.etToken, token)
        fill(reset, R.id.etPassword, "new-secret")
        fill(reset, R.id.etConfirmPassword, "other")
        reset.findViewById<View>(R.id.btnResetPassword).performClick()
        // Mismatched passwords are caught on the screen before any request is made.
        assertEquals("Passwords do not match", error(reset, R.id.tilConfirmPassword))

        fill(reset, R.id.etConfirmPassword, "new-secret")
        reset.findViewById<View>(R.id.btnResetPassword).performClick()
        // The reset screen finishing and starting LoginActivity marks a successful reset.
        Waits.until("back to login") { reset.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(reset).nextStartedActivity.component!!.className)

        // Logging in with the new password through the API shows that the service took the change.
        val login = runBlocking {
            io.renrador.bacmeter.data.api.RetrofitClient.getInstance(app).authApiService
                .login(io.renrador.bacmeter.data.model.LoginRequest(AppSession.EMAIL, "new-secret"))
        }
        assertTrue(login.body()!!.success)
    }

    @Test
    fun expiredSessionClearsTokenAndReturnsToLogin() {
        session = AppSession.signedOut()
        TokenManager(app).saveAuthToken("expired")
        // A cloud request with a token the service rejects returns an empty list, clears the
        // stored token and starts LoginActivity from the application with token_expired set.
        val results = runBlocking { TestResultRepository(app).getCloudTestResults() }
        assertTrue(results.isEmpty())
        assertNull(TokenManager(app).getAuthToken())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("token_expired", false))

        // Building LoginActivity from that same intent shows the expiry toast and still offers the
        // login form.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin).visibility)
    }

    @Test
    fun mainScreenSwitchesTabsAndLogsOutAfterConfirmation() {
        session = AppSession.signedIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view)
        // The Device tab is shown first, since its Connect button is found; selecting the results
        // item swaps in the screen with the tab layout.
        assertTrue(activity.findViewById<View>(R.id.button_connect) != null)
        nav.selectedItemId = R.id.navigation_results
        Waits.idle(100)
        assertTrue(activity.findViewById<View>(R.id.tab_layout) != null)

        // Logout asks for confirmation first; only confirming clears the token, starts
        // LoginActivity and finishes the main screen.
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.logout_confirmation), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Waits.idle(10)
        assertNull(TokenManager(app).getAuthToken())
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
