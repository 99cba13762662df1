/*
 * Converts android.graphics.RectF values to and from Gson JSON objects with float left, top, right
 * and bottom properties, so one registered object handles both reading and writing. Null maps to
 * JSON null and back, and a malformed object is logged and read as null rather than breaking the
 * enclosing parse.
 */
package com.dorderio.app.model

import android.graphics.RectF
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

object RectFDeserialization : JsonSerializer<RectF?>, JsonDeserializer<RectF?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): RectF? {
        if (json == null || json.isJsonNull)
            return null

        return try {
            json.asJsonObject?.run {
                // A missing key or a non-numeric value throws here, and the catch below turns that
                // into a null RectF.
                RectF(
                    getAsJsonPrimitive("left").asFloat,
                    getAsJsonPrimitive("top").asFloat,
                    getAsJsonPrimitive("right").asFloat,
                    getAsJsonPrimitive("bottom").asFloat
                )
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still works; only other errors
            // are swallowed.
            if (e is CancellationException) throw e

            Logger2.logException(5, e)
            null
        }
    }

    override fun serialize(src: RectF?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        if (src == null)
            JsonNull.INSTANCE
        else JsonObject().apply {
            addProperty("left", src.left)
            addProperty("top", src.top)
            addProperty("right", src.right)
            addProperty("bottom", src.bottom)
        }
}
