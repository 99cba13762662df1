/*
 * A Gson type token for the same list of MLS image URLs as MlsResultListToken.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.MlsResult
import com.google.gson.reflect.TypeToken

class MlsResultListTokenB : TypeToken<List<MlsResult.ImageUrls>>() {
}
