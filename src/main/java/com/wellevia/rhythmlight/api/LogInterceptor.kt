/*
 * Runs as an OkHttp interceptor: the request line is logged before chain.proceed, and the reply
 * after the call returns.
 */
package com.wellevia.rhythmlight.api

import com.wellevia.rhythmlight.util.JLog
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and the code and body of its response.
 */
class LogInterceptor : Interceptor {
    private val TAG = LogInterceptor::class.java.simpleName

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        JLog.D(TAG, "[request]: ${request.method} ${request.url}")
        val response = chain.proceed(request)
        // peekBody copies at most 64 KiB and leaves the real body unread, so the caller can still
        // read the whole response.
        JLog.D(TAG, "[response]: ${response.code} ${response.peekBody(64 * 1024).string()}")
        return response
    }
}
