/*
 * Gson type token that keeps the List<LayoutFormat> element type despite generic erasure.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class LayoutFormatListTypeToken : TypeToken<List<LayoutFormat>>()
