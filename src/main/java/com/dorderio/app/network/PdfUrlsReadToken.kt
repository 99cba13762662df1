/*
 * Gson type token for reading stored PDF paths as MutableList<String>.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

fun pdfUrlsReadToken(): TypeToken<MutableList<String>> = object : TypeToken<MutableList<String>>() {}
