/*
 * Gson-mapped reply to a text query: result text, success flag, optional error.
 */
package com.dorderio.app.network.model.ai

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AiTextResponse(
    @SerializedName("result")
    val aiAnswer: String?,
    val success: Boolean,
    val error: AiApiError? = null
) {

    /**
     * Outside the constructor, so data-class equals, hashCode and copy ignore it.
     */
    var isConnectionIssue = false
}
