package com.dorderio.app.model

private fun VideoProject.addVideoOrImageSegment(
    originalSegments: MutableList<VideoPart>,
    segment: VideoPart,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    updateParts(
        original = originalSegments,
        copy = segment
    )

    // The callback always reports success with the segment and never passes an error.
    callback(segment, null)
}
