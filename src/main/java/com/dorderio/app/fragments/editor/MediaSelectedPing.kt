/*
 * Acts on the status code of a ping for selected media. On success, the uri replaces currentItem's
 * media or is added to the project. On failure, callback gets an exception. Nothing runs while
 * activity is null.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import okhttp3.Call

fun VideoParts.pingForMediaSelected(
    statusCode: Int?,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    replace: Boolean,
    currentItem: VideoPart?,
    onHeavyProcessing: (List<Any?>?) -> Unit,
    callback: (part: VideoPart?, t: Throwable?) -> Unit
): Boolean {
    activity?.apply {
        when {
            // Only status 200 counts as success; null or any other code reaches the error branch,
            // with the code in the message.
            statusCode == 200 -> {
                if (replace)
                    currentItem?.replaceVideoOrImage(this, project, uri, image, fromGif, onHeavyProcessing, callback)
                else
                    project.addMedia(this, uri, image, fromGif, if (addPosition < 0) addPosition else (partOffset + addPosition), onHeavyProcessing, callback)
            }
            else -> {
                callback(null, Exception("Ping existing for video part failed with $statusCode"))
            }
        }
    }

    // The result is false on every path.
    return false
}
