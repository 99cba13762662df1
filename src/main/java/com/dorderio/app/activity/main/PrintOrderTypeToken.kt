package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

/**
 * Gson needs this subclass to keep the PrintOrder generic type at runtime.
 */
class PrintOrderTypeToken : com.google.gson.reflect.TypeToken<PrintOrder>()
