/*
 * Suspend callback for a media resize response. It takes the "original" URL from the JSON result
 * and logs the outcome. On success it updates the placeholder and justCreated, then passes the
 * success flag and the raw response to the optional callback.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.hideUrl
import com.dorderio.core.util.Logger
import com.dorderio.core.util.optStringNull
import org.json.JSONObject

internal class TemplatePlaceholderResizeImage(private val mediaUrl: String, private val placeholder: Placeholder, private val justCreated: MutableSet<String>?, private val callback: ((Boolean, ApiResponse<JSONObject>) -> Unit)?) : suspend (ApiResponse<JSONObject>) -> Unit {
    override suspend fun invoke(it: ApiResponse<JSONObject>) {
        val resizedUrl = it.result?.let { result -> optStringNull("original", null, result) }

        Logger.log(if (resizedUrl != null) 4 else 5,
            "Media resize triggered for url: $mediaUrl\n" +
                "Resize request " + if (it.status == 201) "succeeded with URL ${resizedUrl?.hideUrl()}" else "failed")

        if (resizedUrl != null) {
            placeholder.resizedUrl = resizedUrl
            // The path is the text after /mobile/, or the whole URL if that marker is absent, and
            // both justCreated and mobilePath receive it. isResizing is cleared only on success.
            resizedUrl.substringAfter("/mobile/").also { path ->
                justCreated?.add(path)
                placeholder.mobilePath = path
                placeholder.isResizing = false
            }
        }

        callback?.invoke(resizedUrl != null, it)
    }
}
