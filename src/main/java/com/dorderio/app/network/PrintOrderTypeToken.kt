/*
 * Gson type token describing a nullable PrintOrder for generic deserialization.
 */
package com.dorderio.app.network

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

class PrintOrderTypeToken : TypeToken<PrintOrder?>()
