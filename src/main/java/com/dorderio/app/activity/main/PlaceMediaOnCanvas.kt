/*
 * Places one media item through placeSelectedPhotos when invoked, with no picking flow and
 * subscription ignored.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

private class PlaceMediaOnCanvas(
    private val activity: DesignEditorActivity,
    private val media: Media
) : () -> Unit {
    override fun invoke() {
        DesignEditorActivity.placeSelectedPhotos(activity, media, null, ignoreSubscription = true)
    }
}
