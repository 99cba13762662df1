/*
 * Gson type token that keeps the generic type of a list of MlsResult.ImageUrls.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.MlsResult
import com.google.gson.reflect.TypeToken

class MlsResultListTypeToken : TypeToken<List<MlsResult.ImageUrls>>()
