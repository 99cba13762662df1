/*
 * Gson type token used when writing PDF paths as List<String>.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

fun pdfUrlsWriteToken(): TypeToken<List<String>> = object : TypeToken<List<String>>() {}
