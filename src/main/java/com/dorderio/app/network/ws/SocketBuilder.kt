package com.dorderio.app.network.ws

import io.sentry.okhttp.SentryOkHttpEventListener
import io.sentry.okhttp.SentryOkHttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request

class SocketBuilder private constructor(
    internal val requestBuilder: Request.Builder
) {
    /**
     * Every client built here records requests and connection events through the Sentry
     * interceptor and event listener.
     */
    private val clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
        addInterceptor(SentryOkHttpInterceptor())
        eventListener(SentryOkHttpEventListener())
    }

    companion object

    /**
     * The client is built once on first use, so changes to clientBuilder after that are not
     * applied.
     */
    internal val _httpClient by lazy {
        clientBuilder.build()
    }
}
