package io.renrador.bacmeter.data.api

import android.content.Context
import android.content.Intent
import android.util.Log
import io.renrador.bacmeter.LoginActivity
import io.renrador.bacmeter.data.storage.TokenManager
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(private val context: Context) : Authenticator {
    
    private val TAG = "TokenAuthenticator"
    private val tokenManager = TokenManager(context)
    
    override fun authenticate(route: Route?, response: Response): Request? {
        Log.d(TAG, "Authentication challenge received: ${response.code} for ${response.request.url}")
        
        if (response.code == 401) {
            // Token is expired or invalid, we need to force logout
            Log.d(TAG, "Received 401 Unauthorized, clearing token and redirecting to login")
            tokenManager.clearAuthToken()
            
            // Redirect to login screen
            try {
                val intent = Intent(context, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Put a flag to show a message on login screen
                intent.putExtra("token_expired", true)
                context.startActivity(intent)
                Log.d(TAG, "Redirected to login screen due to expired token")
            } catch (e: Exception) {
                Log.e(TAG, "Error redirecting to login screen", e)
            }
        } else {
            Log.d(TAG, "Non-401 authentication challenge: ${response.code}")
        }
        
        // Return null so the request is not retried
        return null
    }
}
