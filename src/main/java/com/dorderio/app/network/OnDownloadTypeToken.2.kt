package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Gives Gson the full generic type of OnDownload so stored share-after-download JSON can be read
 * back with fromJson.
 */
class OnDownloadTypeToken : TypeToken<OnDownload>()
