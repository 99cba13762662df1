package com.dorderio.app.utilities

import okhttp3.OkHttpClient

/**
 * The app's shared HTTP client. The application replaces it at start with one that has a disk
 * cache (initHttpClients) and publishes the same instance as core's client.
 */
var okHttpClient: OkHttpClient = OkHttpClient()
