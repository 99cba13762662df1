/*
 * Lets Gson read and write Licenseable values. The written JSON carries no type marker, so reading
 * has to attempt each concrete type in turn. A null source or a null context serialises to JSON
 * null.
 */
package com.dorderio.app.model

import com.dorderio.core.util.logException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

/**
 * Serialises [Licenseable]s as their concrete [Media] or [EditorElement] type, and deserialises them by trying [Media] first and
 * [EditorElement] second.
 */
object LicenseableDeserialization : JsonSerializer<Licenseable>,
    JsonDeserializer<Licenseable> {
    override fun serialize(
        src: Licenseable?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement =
        src?.run {
            // Passing the concrete class makes Gson serialise that class's own fields.
            when (this) {
                is Media -> context?.serialize(this, Media::class.java)
                is EditorElement -> context?.serialize(this, EditorElement::class.java)
                else -> context?.serialize(this, typeOfSrc)
            }
        } ?: JsonNull.INSTANCE

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Licenseable? {
        // JSON null becomes a Kotlin null instead of an attempted parse.
        if (json == null || json.isJsonNull)
            return null

        return try {
            // Any JSON that Media parses without throwing is returned as a Media, so this order
            // decides the result for ambiguous input.
            context?.deserialize<Media>(json, Media::class.java)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(2, e)

            try {
                // Reached only after Media throws. If EditorElement also fails, the result is
                // null.
                context?.deserialize<EditorElement>(json, EditorElement::class.java)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(5, e)
                null
            }
        }
    }
}
