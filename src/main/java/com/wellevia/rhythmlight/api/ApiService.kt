/*
 * Retrofit interface with three endpoints. Each returns an RxJava Observable of ApiResponse, and
 * POST bodies are serialized to JSON by the converter that WelleviaApi sets up.
 */
package com.wellevia.rhythmlight.api

import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {

    @GET("/rhythmLamp/hdf/afdg")
    fun afdg(): Observable<ApiResponse>

    @POST("/rhythmLamp/hdf/hlea")
    fun hlea(@Body body: RequestPhoneInfo): Observable<ApiResponse>

    @POST("/rhythmLamp/hdf/dsgh")
    fun dsgh(@Body body: RequestMacAddrs): Observable<ApiResponse>
}
