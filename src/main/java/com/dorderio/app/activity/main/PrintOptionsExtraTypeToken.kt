/*
 * A Gson TypeToken that carries the full PrintOptions type at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOptions
import com.google.gson.reflect.TypeToken

class PrintOptionsExtraTypeToken : TypeToken<PrintOptions>()
