/*
 * Gson TypeToken subclass capturing PrintOrder as a reflectable type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

internal class CachedPrintOrderTypeToken : TypeToken<PrintOrder>()
