package com.dorderio.app.utilities

import com.dorderio.app.model.GoogleFontFamily
import com.google.gson.reflect.TypeToken

/**
 * Gson type of the Google fonts list that older versions kept in the default preferences.
 */
class GoogleFontsTypeToken : TypeToken<List<GoogleFontFamily>>()
