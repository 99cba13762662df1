/*
 * Opens the crop screen for a video part, using a frame file as its source. Nothing happens unless
 * isReady is true, and a null file shows an error toast instead.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.toastError
import com.dorderio.core.base.getText
import com.dorderio.core.util.isReady
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File

fun VideoParts.startCropImage(file: File?, part: VideoPart) {
    if (isReady) {
        if (file != null) {
            val source = file.toUri()

            CropImage
                .activity(source)
                .apply {
                    // Region-bound and source-size validation are turned off for this crop.
                    setValidateCropRegionBounds(false)
                    setValidateSourceSizeForCroppedBitmap(false)
                    setAutoZoomEnabled(true)
                    setMinCropWindowSize(40, 40)
                    // The cropped output is resized to fit inside the part's base width and
                    // height.
                    setRequestedSize(part.baseWidth, part.baseHeight, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                    // The crop window starts at the part's stored crop area.
                    setInitialCropWindowRectangle(part.cropArea)
                    setCropMenuCropButtonTitle(R.string.action_crop.getText())
                }
                .let {
                    // If activity is null, the function returns without starting the crop; any
                    // result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    startActivityForResult(it.getIntent(activity ?: return), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
                }
        } else {
            activity.toastError()
        }
    }
}
