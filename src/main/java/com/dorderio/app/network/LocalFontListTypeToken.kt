package com.dorderio.app.network

import com.dorderio.app.model.GoogleFontFamily
import com.google.gson.reflect.TypeToken

/**
 * Type token for reading the locally stored Google font list.
 */
class LocalFontListTypeToken : TypeToken<List<GoogleFontFamily>>()
