/*
 * Declares the test-result endpoints: asking the server for an upload URL, sending a file to that
 * URL, saving a result and reading results back. uploadFileToSignedUrl takes a full URL through
 * @Url, which Retrofit uses instead of the base URL, plus headers supplied per call, and it
 * expects no body back. getTestResults sends no paging parameters, so it gets whatever page the
 * server returns by default.
 */
package io.renrador.bacmeter.data.api

import io.renrador.bacmeter.data.model.ApiResponse
import io.renrador.bacmeter.data.model.PaginatedResponse
import io.renrador.bacmeter.data.model.SignedUrlRequest
import io.renrador.bacmeter.data.model.TestResultRequest
import io.renrador.bacmeter.data.model.TestResultResponse
import io.renrador.bacmeter.data.model.UploadUrlResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

interface TestResultApiService {
    @POST("api/test-results/upload-url")
    suspend fun requestUploadUrl(@Body request: SignedUrlRequest): Response<ApiResponse<UploadUrlResponse>>

    @PUT
    suspend fun uploadFileToSignedUrl(
        @Url signedUrl: String, 
        @Body file: RequestBody,
        @HeaderMap headers: Map<String, String>
    ): Response<Void>

    @POST("api/test-results")
    suspend fun saveTestResult(@Body testResult: TestResultRequest): Response<ApiResponse<TestResultResponse>>
    
    @GET("api/test-results")
    suspend fun getTestResults(): Response<ApiResponse<PaginatedResponse<TestResultResponse>>>
    
    @GET("api/test-results/{id}")
    suspend fun getTestResultById(@Path("id") id: String): Response<ApiResponse<TestResultResponse>>
}
