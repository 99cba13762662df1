/*
 * Captures the generic OnDownload type so Gson can deserialize JSON into it.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class OnDownloadTypeToken : TypeToken<OnDownload>()
