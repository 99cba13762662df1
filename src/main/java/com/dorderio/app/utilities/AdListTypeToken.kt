package com.dorderio.app.utilities

import com.dorderio.app.model.Ad
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for parsing a list of ads.
 */
class AdListTypeToken : TypeToken<List<Ad>>()
