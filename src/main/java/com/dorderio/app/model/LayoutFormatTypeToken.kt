/*
 * Gson type token used when deserializing a LayoutFormat.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class LayoutFormatTypeToken : TypeToken<LayoutFormat>()
