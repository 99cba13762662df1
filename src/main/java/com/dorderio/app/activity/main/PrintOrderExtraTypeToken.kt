/*
 * A Gson TypeToken that carries the full PrintOrder type at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

class PrintOrderExtraTypeToken : TypeToken<PrintOrder>()
