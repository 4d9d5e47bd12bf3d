/*
 * Declares the three Retrofit POST calls for signing in, asking for a password reset and setting a
 * new password. Each sends its request object as a JSON body and returns Response, so callers must
 * check the HTTP status themselves.
 */
package io.renrador.bacmeter.data.api

import io.renrador.bacmeter.data.model.ApiResponse
import io.renrador.bacmeter.data.model.ForgotPasswordRequest
import io.renrador.bacmeter.data.model.LoginRequest
import io.renrador.bacmeter.data.model.LoginResponse
import io.renrador.bacmeter.data.model.ResetPasswordRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {
    @POST("api/login")
    suspend fun login(@Body loginRequest: LoginRequest): Response<LoginResponse>
    
    @POST("api/forgot-password")
    suspend fun forgotPassword(@Body forgotPasswordRequest: ForgotPasswordRequest): Response<ApiResponse<Any?>>
    
    @POST("api/reset-password")
    suspend fun resetPassword(@Body resetPasswordRequest: ResetPasswordRequest): Response<ApiResponse<Any?>>
}
