package com.dorderio.app.utilities

import com.dorderio.core.util.toJsonRequestBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/*
 * Mapping JSON arrays into collections, and JSON objects into request bodies, in the forms
 * callers use.
 */

/** Adds [transform] of each object of this array to [destination], in order, and returns it. */
inline fun <T, C : MutableCollection<in T>> JSONArray.mapObjectsTo(destination: C, transform: (JSONObject) -> T): C {
    for (i in 0 until length())
        destination.add(transform(getJSONObject(i)))
    return destination
}

inline fun <T, C : MutableCollection<in T>> JSONArray.mapTo(destination: C, transform: (JSONObject) -> T): C =
    mapObjectsTo(destination, transform)

inline fun <T, C : MutableCollection<in T>> JSONArray.mapJsonArrayTo(destination: C, transform: (JSONObject) -> T): C =
    mapObjectsTo(destination, transform)

@JvmName("mapJsonArrayToFrom")
inline fun <T : Any, C : MutableCollection<in T>> mapJsonArrayTo(array: JSONArray, destination: C, transform: (JSONObject) -> T?): C {
    // Objects the transform cannot map (null) are skipped.
    for (i in 0 until array.length())
        transform(array.getJSONObject(i))?.let { destination.add(it) }
    return destination
}

/** Like [mapObjectsTo] for arrays whose items the transform casts itself. */
inline fun <T, C : MutableCollection<in T>> JSONArray.mapInto(destination: C, transform: (Any) -> T): C {
    for (i in 0 until length())
        destination.add(transform(get(i)))
    return destination
}

/** This object as a JSON request body. */
fun JSONObject.toJsonRequestBody(): RequestBody = toString().toJsonRequestBody()

fun JSONObject.toJsonBody(): RequestBody = toJsonRequestBody()

fun jsonRequestBody(json: JSONObject): RequestBody = json.toJsonRequestBody()

val JSONObject.jsonRequestBody: RequestBody
    get() = toJsonRequestBody()

/** Adds the non-null results of [transform] for each object in this array to [destination]. */
inline fun <T : Any, C : MutableCollection<in T>> JSONArray.mapJsonStringsTo(destination: C, transform: (JSONObject) -> T?): C {
    for (i in 0 until length()) optJSONObject(i)?.let(transform)?.let { destination += it }
    return destination
}

/** Runs [action] on each object in this array (other elements are skipped). */
inline fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
    for (i in 0 until length()) optJSONObject(i)?.let(action)
}

/** The results of [transform] for each object in this array. */
inline fun <T> JSONArray.mapJO(transform: (JSONObject) -> T): List<T> = mapObjectsTo(ArrayList(), transform)

/** The objects in this array that match [predicate]. */
inline fun JSONArray.filterJsonArray(predicate: (JSONObject) -> Boolean): List<JSONObject> {
    val result = ArrayList<JSONObject>()
    forEachObject { if (predicate(it)) result += it }
    return result
}
