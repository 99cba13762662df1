/*
 * Captures the full List<MlsResult.ImageUrls> type so Gson can deserialize it despite erased
 * generics.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.MlsResult
import com.google.gson.reflect.TypeToken

class MlsResultListToken : TypeToken<List<MlsResult.ImageUrls>>() {
}
