/*
 * Gives JSON parsing and writing, JSON kept in Bundles, org.json lookups and request bodies
 * several call forms: extension, top-level and reified. Each form passes its arguments unchanged
 * to one shared helper (fromJson, toJson, getExtra, putJson, optStringNull or toJsonRequestBody),
 * so forms over the same helper behave alike.
 */
package com.dorderio.core.util

import android.os.Bundle
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Parses the JSON with Gson; null (and a log entry) when it cannot be read as T. */
fun <T> String.fromJsonOrNull(token: TypeToken<T>, errorPrefix: String = ""): T? = fromJson(token, errorPrefix)

/**
 * The anonymous TypeToken subclass keeps T's generic arguments, such as List<String> rather than
 * bare List, which erasure would otherwise drop; errorPrefix keeps its default.
 */
inline fun <reified T> String.fromJsonOrNull(): T? = fromJson(object : TypeToken<T>() {})

/**
 * Without this name the JVM would see two static fromJsonOrNull(String, TypeToken, String)
 * methods, this one and the extension form, and the file would not compile.
 */
@JvmName("fromJsonOrNullOf")
fun <T> fromJsonOrNull(json: String, token: TypeToken<T>, errorPrefix: String = ""): T? = json.fromJson(token, errorPrefix)

fun <T> parseJson(json: String, token: TypeToken<T>, errorPrefix: String = ""): T? = json.fromJson(token, errorPrefix)

fun Any.toJsonString(): String = toJson()

/**
 * On the JVM this and Any.toJsonString() would both be static toJsonString(Object), so this one
 * takes another name.
 */
@JvmName("toJsonStringOf")
fun toJsonString(value: Any): String = value.toJson()

fun Any.serialize(): String = toJson()

fun <T> serialize(token: TypeToken<T>, value: T): String = value.toJson(token)

/**
 * T is the type seen at the call site, not the runtime class of the value.
 */
inline fun <reified T> T.toTypedJson(): String = toJson(object : TypeToken<T>() {})

fun <T> toTypedJson(token: TypeToken<T>, value: T): String = value.toJson(token)

// ---- Bundles holding JSON ----

fun <T> Bundle.getJson(key: String?, token: TypeToken<T>): T? = getExtra(key, token)

inline fun <reified T> Bundle.getJson(key: String?): T? = getExtra(key, object : TypeToken<T>() {})

/**
 * Renamed for the same JVM clash with Bundle.getJson(key, token).
 */
@JvmName("getJsonOf")
fun <T> getJson(bundle: Bundle, key: String?, token: TypeToken<T>): T? = bundle.getExtra(key, token)

fun <T> Bundle.getObject(key: String?, token: TypeToken<T>): T? = getExtra(key, token)

@JvmName("getObjectOf")
fun <T> getObject(bundle: Bundle, key: String?, token: TypeToken<T>): T? = bundle.getExtra(key, token)

fun <T> deserialize(bundle: Bundle, key: String?, token: TypeToken<T>): T? = bundle.getExtra(key, token)

fun Bundle.putObject(key: String?, value: Any) = putJson(key, value)

/**
 * Renamed because Bundle.putObject has the same JVM signature.
 */
@JvmName("putObjectOf")
fun putObject(bundle: Bundle, key: String?, value: Any) = bundle.putJson(key, value)

// ---- org.json ----

/** The string under name, or fallback when it is missing, empty or JSON null. */
fun jsonString(name: String, fallback: String?, json: JSONObject): String? = json.optStringNull(name, fallback)

fun stringOrNull(name: String, fallback: String?, json: JSONObject): String? = json.optStringNull(name, fallback)

fun JSONObject.stringOrNull(name: String, fallback: String?): String? = optStringNull(name, fallback)

fun optStringOrNull(name: String, fallback: String?, json: JSONObject): String? = json.optStringNull(name, fallback)

/**
 * The fallback is null, so a missing, empty or JSON-null value gives null.
 */
fun JSONObject.optStringOrNull(name: String): String? = optStringNull(name, null)

fun JSONArray.optStringOrNull(index: Int): String? = optStringNull(index)

/** Whether any element of the array equals value. */
fun JSONArray.jsonArrayContains(value: Any?): Boolean = contains(value)

fun String.asJsonBody(): RequestBody = toJsonRequestBody()
