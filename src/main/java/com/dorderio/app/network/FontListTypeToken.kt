package com.dorderio.app.network

import com.dorderio.app.model.GoogleFontFamily
import com.google.gson.reflect.TypeToken

/**
 * Gives Gson the List<GoogleFontFamily> type for deserialising font lists.
 */
class FontListTypeToken : TypeToken<List<GoogleFontFamily>>()
