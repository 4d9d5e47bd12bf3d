package io.renrador.bacmeter

import io.renrador.bacmeter.data.api.RetrofitClient
import io.renrador.bacmeter.data.storage.TokenManager
import io.renrador.bacmeter.stubs.WebServiceStub
import org.robolectric.RuntimeEnvironment

/** The web service stand-in with one account, the app pointed at it, and a fresh RetrofitClient. */
class AppSession private constructor() : AutoCloseable {
    val stub: WebServiceStub = WebServiceStub().addAccount(EMAIL, PASSWORD, "Demo User")

    init {
        pointAt(stub.baseUrl())
    }

    /** Logs in through the app's own API and stores the token, as the login screen does. */
    fun login(): AppSession {
        val app = RuntimeEnvironment.getApplication()
        val response = kotlinx.coroutines.runBlocking {
            RetrofitClient.getInstance(app).authApiService.login(io.renrador.bacmeter.data.model.LoginRequest(EMAIL, PASSWORD))
        }
        TokenManager(app).saveAuthToken(response.body()!!.token!!)
        return this
    }

    override fun close() = stub.stop()

    companion object {
        const val EMAIL = "demo@example.com"
        const val PASSWORD = "password"

        fun signedOut() = AppSession()
        fun signedIn() = AppSession().login()

        fun pointAt(baseUrl: String) {
            System.setProperty("bacmeter.baseUrl", baseUrl)
            // the client keeps the base URL and context it was first made with
            RetrofitClient::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }
}
