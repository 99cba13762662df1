/*
 * Converts android.graphics.Rect values to and from Gson JSON objects with integer left, top,
 * right and bottom properties, so one registered object serves both directions. Null maps to JSON
 * null and back, and a malformed object is logged and read as null instead of failing the
 * surrounding parse.
 */
package com.dorderio.app.model

import android.graphics.Rect
import com.dorderio.core.util.Logger2
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

object RectDeserialization : JsonSerializer<Rect?>, JsonDeserializer<Rect?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Rect? {
        if (json == null || json.isJsonNull)
            return null

        return try {
            json.asJsonObject?.run {
                // A missing key or a value that can't be read as an int throws here, and the catch
                // below turns that into a null Rect.
                Rect(
                    getAsJsonPrimitive("left").asInt,
                    getAsJsonPrimitive("top").asInt,
                    getAsJsonPrimitive("right").asInt,
                    getAsJsonPrimitive("bottom").asInt
                )
            }
        } catch (e: Throwable) {
            // Coroutine cancellation keeps propagating; only other errors are swallowed.
            if (e is CancellationException) throw e

            Logger2.logException(5, e)
            null
        }
    }

    override fun serialize(src: Rect?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        if (src == null)
            JsonNull.INSTANCE
        else JsonObject().apply {
            addProperty("left", src.left)
            addProperty("top", src.top)
            addProperty("right", src.right)
            addProperty("bottom", src.bottom)
        }
}
