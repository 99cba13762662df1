package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

/**
 * Carries the generic PrintOrder type for Gson deserialization.
 */
class PrintOrderTypeToken : TypeToken<PrintOrder>()
