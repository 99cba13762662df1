/*
 * Supplies Gson the full generic type for reading a ConversionStatus.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ConversionStatus
import com.google.gson.reflect.TypeToken

class CommandTypeToken : TypeToken<ConversionStatus>()
