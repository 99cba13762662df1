/*
 * Request body that Gson serializes with the query text under raw_query.
 */
package com.dorderio.app.network.model.ai

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AiTextRequest(
    @SerializedName("raw_query")
    val rawQuery: String
)
