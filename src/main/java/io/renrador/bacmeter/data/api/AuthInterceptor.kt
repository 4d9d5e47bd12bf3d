/*
 * Adds a bearer token to outgoing requests when one is stored. The token is read from TokenManager
 * on every call, so a token saved or cleared elsewhere takes effect on the next request without
 * rebuilding the client.
 */
package io.renrador.bacmeter.data.api

import android.util.Log
import io.renrador.bacmeter.data.storage.TokenManager
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenManager: TokenManager) : Interceptor {
    
    private val TAG = "AuthInterceptor"
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        
        Log.d(TAG, "Processing request: ${original.method} ${original.url}")
        
        val authToken = tokenManager.getAuthToken()
        
        // Without a token nothing is added. With one, header() replaces any Authorization value
        // the caller had already set.
        if (authToken == null) {
            Log.d(TAG, "No auth token available, proceeding without authentication")
            // Pass through the original request without modification
            return try {
                chain.proceed(original)
            } catch (e: Exception) {
                Log.e(TAG, "Network error during unauthenticated request", e)
                throw e
            }
        }
        
        // Add authorization header with bearer token
        val newRequest = original.newBuilder()
            .header("Authorization", "Bearer $authToken")
            .build()
            
        Log.d(TAG, "Added auth token to request: ${newRequest.url}")
        
        // Exceptions are only logged and then rethrown, so callers still see the failure.
        return try {
            chain.proceed(newRequest)
        } catch (e: Exception) {
            Log.e(TAG, "Network error during authenticated request", e)
            throw e
        }
    }
}
