/*
 * Builds one shared OkHttp and Retrofit stack for the app and hands out the auth API from it. A
 * request passes the call logger, the BASIC logger and then AuthInterceptor, which adds the bearer
 * token, before the network logger sees it. On a 401, OkHttp asks TokenAuthenticator, which clears
 * the token, opens the login screen and returns null, so the 401 response reaches the caller. The
 * client, Retrofit and the service are created lazily on first use, and getInstance keeps only the
 * first instance.
 */
package io.renrador.bacmeter.data.api

import android.content.Context
import android.util.Log
import io.renrador.bacmeter.data.storage.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor(context: Context) {
    
    // The system property bacmeter.baseUrl points the app at another service, such as the
    // stand-in in stubs/ on this machine
    private val baseUrl = System.getProperty("bacmeter.baseUrl") ?: "https://service.example/"
    private val TAG = "RetrofitClient"
    /**
     * Built from the first caller's context. TokenAuthenticator creates its own TokenManager from
     * the same context.
     */
    private val tokenManager = TokenManager(context)
    
    private val okHttpClient: OkHttpClient by lazy {
        // Request lines and response codes only: bodies carry passwords and auth tokens
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        
        // Connection logging interceptor
        val connectionLoggingInterceptor = HttpLoggingInterceptor().apply {
            // As a network interceptor, this one logs each real exchange, including OkHttp's
            // retries and redirects. It runs after AuthInterceptor has added the header.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        
        OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    // Log all requests
                    Log.d(TAG, "Making network request: ${request.method} ${request.url}")
                    
                    try {
                        val response = chain.proceed(request)
                        Log.d(TAG, "Received response: ${response.code} for ${request.url}")
                        return response
                    } catch (e: Exception) {
                        Log.e(TAG, "Network error for ${request.url}", e)
                        throw e
                    }
                }
            })
            .addInterceptor(loggingInterceptor)
            .addNetworkInterceptor(connectionLoggingInterceptor)
            .addInterceptor(AuthInterceptor(tokenManager))
            .authenticator(TokenAuthenticator(context))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true) // Enable auto-retry on connection failures
            .build()
    }
    
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    
    val authApiService: AuthApiService by lazy {
        retrofit.create(AuthApiService::class.java)
    }
    
    companion object {
        @Volatile
        private var INSTANCE: RetrofitClient? = null
        
        fun getInstance(context: Context): RetrofitClient {
            // Double-checked locking: the volatile read skips the lock once INSTANCE is set, and
            // the second check inside the lock stops two threads from both constructing. Contexts
            // passed on later calls are ignored.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: RetrofitClient(context)
                INSTANCE = instance
                instance
            }
        }
    }
}
