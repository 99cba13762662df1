package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Concrete subclass keeps the generic type OnDownload available to Gson at runtime.
 */
class OnDownloadTypeToken : TypeToken<OnDownload>()
