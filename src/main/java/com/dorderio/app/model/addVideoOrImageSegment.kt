/*
 * Calls updateParts with the new segment as seek target, then always reports that segment as
 * success.
 */
package com.dorderio.app.model

internal fun VideoProject.addVideoOrImageSegment(
    originalSegments: List<VideoPart>,
    segment: VideoPart,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    updateParts(
        originalSegments = originalSegments,
        seekToPart = segment
    )

    callback(segment, null)
}
