// Stands in for the image cropper's entry point (com.theartofdev.edmodo.cropper.CropImage): a builder
// for the Intent that opens CropImageActivity on an image, and the result that screen returns.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    internal const val CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS"
    internal const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"

    /** Starts building the crop screen for the image at [uri]. */
    @JvmStatic
    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri)

    /** The crop screen's settings, sent to it as a Bundle. */
    class ActivityBuilder internal constructor(private val source: Uri?) {
        private val options = Bundle()

        /** Whether the crop window must stay inside the image. */
        fun setValidateCropRegionBounds(validate: Boolean) = apply { options.putBoolean(OPTION_VALIDATE_BOUNDS, validate) }

        /** Whether the requested output size is checked against the source size. */
        fun setValidateSourceSizeForCroppedBitmap(validate: Boolean) =
            apply { options.putBoolean(OPTION_VALIDATE_SOURCE_SIZE, validate) }

        fun setAutoZoomEnabled(enabled: Boolean) = apply { options.putBoolean(OPTION_AUTO_ZOOM, enabled) }

        /** The smallest crop window, in screen pixels. */
        fun setMinCropWindowSize(minCropWindowWidth: Int, minCropWindowHeight: Int) = apply {
            options.putInt(OPTION_MIN_WIDTH, minCropWindowWidth)
            options.putInt(OPTION_MIN_HEIGHT, minCropWindowHeight)
        }

        /** The size wanted for a cropped bitmap and how to reach it. */
        fun setRequestedSize(reqWidth: Int, reqHeight: Int, options: CropImageView.RequestSizeOptions) = apply {
            this.options.putInt(OPTION_REQUESTED_WIDTH, reqWidth)
            this.options.putInt(OPTION_REQUESTED_HEIGHT, reqHeight)
            this.options.putString(OPTION_REQUESTED_SIZE_OPTIONS, options.name)
        }

        /** The crop window to start with, in image pixels (null: the whole image). */
        fun setInitialCropWindowRectangle(initialCropWindowRectangle: Rect?) =
            apply { options.putParcelable(OPTION_INITIAL_WINDOW, initialCropWindowRectangle) }

        /** The label of the button that confirms the crop. */
        fun setCropMenuCropButtonTitle(title: CharSequence?) = apply { options.putCharSequence(OPTION_CROP_TITLE, title) }

        fun getIntent(context: Context): Intent = Intent(context, CropImageActivity::class.java)
            .putExtra(CROP_IMAGE_EXTRA_SOURCE, source)
            .putExtra(CROP_IMAGE_EXTRA_OPTIONS, Bundle(options))
    }

    /** What the crop screen returns: the image's whole area and the chosen crop, both in image pixels. */
    class ActivityResult internal constructor(
        val originalUri: Uri?,
        cropRect: Rect?,
        wholeImageRect: Rect
    ) : CropImageView.CropResult(cropRect, wholeImageRect), Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(originalUri, flags)
            dest.writeParcelable(cropRect, flags)
            dest.writeParcelable(wholeImageRect, flags)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ActivityResult> {
                @Suppress("DEPRECATION")
                override fun createFromParcel(source: Parcel): ActivityResult {
                    val loader = ActivityResult::class.java.classLoader
                    return ActivityResult(
                        source.readParcelable(loader),
                        source.readParcelable(loader),
                        source.readParcelable(loader) ?: Rect()
                    )
                }

                override fun newArray(size: Int) = arrayOfNulls<ActivityResult>(size)
            }
        }
    }

    internal const val OPTION_VALIDATE_BOUNDS = "validateCropRegionBounds"
    internal const val OPTION_VALIDATE_SOURCE_SIZE = "validateSourceSizeForCroppedBitmap"
    internal const val OPTION_AUTO_ZOOM = "autoZoomEnabled"
    internal const val OPTION_MIN_WIDTH = "minCropWindowWidth"
    internal const val OPTION_MIN_HEIGHT = "minCropWindowHeight"
    internal const val OPTION_REQUESTED_WIDTH = "requestedWidth"
    internal const val OPTION_REQUESTED_HEIGHT = "requestedHeight"
    internal const val OPTION_REQUESTED_SIZE_OPTIONS = "requestedSizeOptions"
    internal const val OPTION_INITIAL_WINDOW = "initialCropWindowRectangle"
    internal const val OPTION_CROP_TITLE = "cropMenuCropButtonTitle"
}
