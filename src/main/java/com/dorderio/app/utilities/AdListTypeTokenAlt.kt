package com.dorderio.app.utilities

import com.dorderio.app.model.Ad
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for parsing a list of ads.
 */
class AdListTypeTokenAlt : TypeToken<List<Ad>>()
