/*
 * Wraps one search result's JSON and derives an id, title, description and image URL list from it
 * once, at construction, in declaration order. Title and description read the shared key lists at
 * that moment, so those must be set before any instance is built. Building the images removes
 * "combinedFeedImages" from the passed object, and equals, hashCode and toString then see the JSON
 * without it.
 */
package com.dorderio.app.model

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.base.getString
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.host
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class MlsResult(
    val joKeys: JSONObject
) {
    companion object {
        var titleKeys = listOf<String>()
        /**
         * Takes the list that titleKeys holds when the companion is initialized; reassigning
         * titleKeys later does not change it.
         */
        var descriptionKeys = titleKeys
    }

    /**
     * Falls back from "_id" to "_index", then to the whole JSON text, which still includes
     * "combinedFeedImages" because that key is removed only later.
     */
    val id: String = joKeys.optStringNull("_id") ?: joKeys.optStringNull("_index") ?: joKeys.toString()

    /**
     * Missing keys are skipped in the joined title, since null optStringNull results are
     * dropped before joining.
     */
    val title = titleKeys.asSequence().mapNotNull { joKeys.optStringNull(it) }.joinToString(" ")
    val description = descriptionKeys.asSequence().mapNotNull { joKeys.optStringNull(it) }.joinToString(getString(R.string.syntax_enumeration, ""))
    val listKey = joKeys.optStringNull("_source.list_key")

    val images: List<ImageUrls> = run {
        // A missing array, or one Gson can't read as a List of ImageUrls, yields an empty list.
        joKeys.optJSONArray("combinedFeedImages")?.toString()?.let { string ->
            return@run string.fromJsonOrNull<List<ImageUrls>>(ImageUrlListTypeToken()) ?: emptyList()
        }

        return@run emptyList()
    }.onEach {
        // URLs on one particular storage host are kept as they are; all others go through
        // normalizeUrl, and the same rule applies to full below.
        it::thumbnail.set(it.thumbnail?.let { thumbnail ->
            if (thumbnail.host == "smarteragent.photos.s3.amazonaws.com")
                thumbnail
            else
                normalizeUrl(thumbnail)
        })

        it::full.set(it.full?.let { full ->
            if (full.host == "smarteragent.photos.s3.amazonaws.com")
                full
            else
                normalizeUrl(full)
        })
    }.also {
        joKeys.remove("combinedFeedImages")
    }

    @StabilityInferred(parameters = 0)
    class ImageUrls {
        @SerializedName("thumbnail") var thumbnail: String? = null
        @SerializedName("full") var full: String? = null
    }

    class ImageUrlListTypeToken : TypeToken<List<ImageUrls>>()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MlsResult) return false

        if (joKeys != other.joKeys) return false

        return true
    }

    override fun hashCode(): Int {
        return joKeys.hashCode()
    }

    override fun toString(): String {
        return "MlsResult(joKeys=$joKeys)"
    }
}
