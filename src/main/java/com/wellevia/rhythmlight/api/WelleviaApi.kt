/*
 * Singleton wrapper around a Retrofit client. initApi builds the HTTP stack and ApiService, and
 * the three methods below forward to it and return its Observables. initApi must run before any
 * call, otherwise the lateinit apiService throws UninitializedPropertyAccessException.
 */
package com.wellevia.rhythmlight.api

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object WelleviaApi {

    private lateinit var retrofit: Retrofit
    private lateinit var apiService: ApiService
    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = WelleviaApi::class.java.simpleName

    fun initApi(context: Context) {

        // This preferences file is named after the package, so it is separate from the one
        // RhyLightApplication opens.
        sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        // The base URL comes from the rhythmlight.api system property and falls back to the
        // default when it is unset. Connect, write and read each time out after 10 seconds, and a
        // whole call times out after 30.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("rhythmlight.api", "http://api.example"))
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(LogInterceptor())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .build()
            )
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit
            .create(ApiService::class.java)


    }

    // Api
    fun afdg() = apiService.afdg()
    fun hlea(body: RequestPhoneInfo) : Observable<ApiResponse> {
        return apiService.hlea(body)
    }
    fun dsgh(body: RequestMacAddrs) = apiService.dsgh(body)

}
