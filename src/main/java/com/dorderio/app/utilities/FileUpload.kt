/*
 * Names three end states of an upload, and its companion holds one OkHttpClient built from
 * httpClient with timeouts long enough for large transfers.
 */
package com.dorderio.app.utilities

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

enum class FileUpload {
    COMPLETED, FAILED, CANCELED;

    companion object {
        private val HTTP_CLIENT = httpClient.newBuilder().apply {
            connectTimeout(30L, TimeUnit.SECONDS)
            writeTimeout(30L, TimeUnit.MINUTES)
            readTimeout(30L, TimeUnit.MINUTES)
            callTimeout(1L, TimeUnit.HOURS)
        }.build()

        fun getHttpClient() = HTTP_CLIENT
    }
}
