/*
 * Gson type token capturing LayoutFormat, for deserializing it by type.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.LayoutFormat
import com.google.gson.reflect.TypeToken

class LayoutFormatTypeToken : TypeToken<LayoutFormat>()
