/*
 * Gson type token that keeps the List<FormatCategory> element type for deserialization.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FormatSectionListTypeToken : TypeToken<List<FormatCategory>>()
