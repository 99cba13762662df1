package com.dorderio.app.network.ws

import io.sentry.okhttp.SentryOkHttpEventListener
import io.sentry.okhttp.SentryOkHttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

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

    companion object {
        /** A builder for a socket to [url]. */
        fun with(url: String): SocketBuilder = SocketBuilder(Request.Builder().url(url))
    }

    /** The client of the sockets built here. */
    internal val client: OkHttpClient get() = _httpClient

    /** Keep-alive pings at this interval; only applies before the client is first used. */
    fun setPingInterval(interval: Long, unit: TimeUnit): SocketBuilder = apply {
        clientBuilder.pingInterval(interval, unit)
    }

    /** Closes the idle connections of this builder's client. */
    fun dispose() = disposeConnections()

    /**
     * The client is built once on first use, so changes to clientBuilder after that are not
     * applied.
     */
    internal val _httpClient by lazy {
        clientBuilder.build()
    }
}
