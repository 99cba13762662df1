/*
 * Captures the PrintOrder type as a Gson TypeToken for reading order arguments.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

internal class PrintOrderToken : TypeToken<PrintOrder>()
