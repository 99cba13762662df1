/*
 * Gson type token for parsing a LayoutFormat from JSON.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.LayoutFormat
import com.google.gson.reflect.TypeToken

class LayoutFormatTypeToken : TypeToken<LayoutFormat>()
