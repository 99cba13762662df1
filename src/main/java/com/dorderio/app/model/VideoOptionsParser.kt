/*
 * Turns one video option JSON object into a Source built from its "source" and "thumb_src"
 * strings. It returns null when either is missing, and a non-JSONObject input throws.
 */
package com.dorderio.app.model

import com.dorderio.core.util.optStringNull
import org.json.JSONObject

object VideoOptionsParser : (Any?) -> EditorElement.Source? {
    override fun invoke(j: Any?): EditorElement.Source? {
        j as JSONObject
        val source = j.optStringNull("source")
        val thumb_src = j.optStringNull("thumb_src")

        return if (source != null && thumb_src != null)
            EditorElement.Source(source, thumb_src)
        else
            null
    }
}
