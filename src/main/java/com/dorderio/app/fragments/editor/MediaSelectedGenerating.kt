/*
 * Routes the outcome of a generating step. On success, the selected media uri either replaces
 * currentItem's media or is added to the project. On failure, callback receives an exception.
 * Nothing runs while activity is null.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import okhttp3.Call

fun VideoParts.handleGeneratingResult(
    statusCode: Boolean,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    replace: Boolean,
    currentItem: VideoPart?,
    onHeavyProcessing: (List<Any?>?) -> Unit,
    callback: (part: VideoPart?, t: Throwable?) -> Unit
) {
    activity?.apply {
        when {
            statusCode -> {
                // When adding, a negative addPosition is passed unchanged; otherwise partOffset is
                // added to it, so addPosition 2 with partOffset 3 inserts at 5.
                if (replace)
                    currentItem?.replaceVideoOrImage(this, project, uri, image, fromGif, onHeavyProcessing, callback)
                else
                    project.addMedia(this, uri, image, fromGif, if (addPosition < 0) addPosition else (partOffset + addPosition), onHeavyProcessing, callback)
            }
            else -> {
                callback(null, Exception("Ping generating for video part failed"))
            }
        }
    }
}
