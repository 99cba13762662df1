package com.dorderio.app.network

import com.dorderio.app.model.FontFamily2
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for reading the font list stored on disk.
 */
class LocalFontListTypeToken : TypeToken<List<FontFamily2>>()
