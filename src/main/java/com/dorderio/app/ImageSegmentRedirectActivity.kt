/*
 * Opens an image picked from the launching intent as a segment image in a video project, passing
 * its uri straight to handleFile with no fallback.
 */
package com.dorderio.app

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.ImageProvider
import com.dorderio.presentations.R

@StabilityInferred(parameters = 0)
class ImageSegmentRedirectActivity : VideoProjectRedirectActivity() {

    override val isUsingSegments get() = false
    override val isImageSource = true

    override val permissionMessage get() =
        R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

    override fun openFile() {
        Analytics.logEvent("Open image segment", true, true)

        ImageProvider.fetchImage(intent, this) {
            // When fetchImage yields null, handleFile receives a null uri, so the base class
            // handles the missing image.
            handleFile(it?.uri, null)
        }
    }
}
