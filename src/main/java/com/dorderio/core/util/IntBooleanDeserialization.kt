/*
 * Turns a JSON value into a Boolean for Gson: "true" or "false" in any letter case map directly,
 * and any other value is read as an integer where above zero means true.
 */
package com.dorderio.core.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

object IntBooleanDeserialization : JsonDeserializer<Boolean?> {

        override fun deserialize(
            element: JsonElement?,
            type: Type?,
            context: JsonDeserializationContext?
        ): Boolean? = element?.let {
            try {
                it.asString.toLowerCaseUS().run {
                    when {
                        equals("true", ignoreCase = true) -> true
                        equals("false", ignoreCase = true) -> false
                        else -> try {
                            // For example "2" gives true, while "0" or "-1" give false;
                            // non-numeric text throws and yields null below.
                            it.asInt > 0
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            L(5, t)
                            null
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown; any other failure, such as an element without a string
                // form, goes to L and yields null.
                throw e
            } catch (t: Throwable) {
                L(5, t)
                null
            }
        }
    }
