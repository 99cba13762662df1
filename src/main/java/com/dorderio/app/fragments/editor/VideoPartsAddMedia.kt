package com.dorderio.app.fragments.editor

import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.addVideoOrImage
import com.dorderio.app.model.pickVideoOrImage

/**
 * Adds a video or image part made from [uri] to the project at [position] (a negative position
 * appends it), the add counterpart of [VideoPart.replaceVideoOrImage]: [loading] gets the call of a
 * download or conversion that may take long, [callback] the new part or the error.
 */
internal fun VideoProject.addMedia(
    activity: FragmentActivity,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    position: Int,
    loading: (List<Any?>?) -> Unit,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    // Taken before the part is added, so the parts added since are announced with the new one.
    val originalSegments = validParts

    VideoProject.pickVideoOrImage(activity, uri, image, fromGif, loading) { asyncContext, part, e ->
        addVideoOrImage(asyncContext, part, e, position, originalSegments, callback)
    }
}
