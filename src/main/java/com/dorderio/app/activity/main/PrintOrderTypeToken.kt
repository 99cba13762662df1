package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserializing a PrintOrder.
 */
/**
 * Carries the generic PrintOrder type for Gson deserialization.
 */
/**
 * Subclassing keeps the PrintOrder type argument available to Gson.
 */
/**
 * For use with [fromJsonOrNull] to obtain a [TypeToken] for type-erasure-safe deserialisation from
 * JSON to [PrintOrder].
 */
/**
 * Gson needs this subclass to keep the PrintOrder generic type at runtime.
 */
class PrintOrderTypeToken : com.google.gson.reflect.TypeToken<PrintOrder>()
