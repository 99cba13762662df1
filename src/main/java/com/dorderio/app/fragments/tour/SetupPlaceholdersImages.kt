/*
 * Fills four image placeholders with pictures. Each key, image_primary to image_quaternary, is
 * paired with a view id, and that view shows the image's thumbnail. A tap opens the library image
 * picker. An uploaded photo comes back through onPhotoUploaded as a new IMAGE-type image, which is
 * handed on with currentKey.
 */
package com.dorderio.app.fragments.tour

import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.core.view.ProgressBar
import com.dorderio.presentations.R

/**
 * Set-up step that fills the image placeholders with pictures: tapping one opens the photo picker
 * and the picked picture becomes that placeholder's image.
 */
class SetupPlaceholdersImages : PlaceholderImageAssetSetup<BrandKitImage>(
    null,
    "image_primary" to R.id.bPrimary,
    "image_secondary" to R.id.bSecondary,
    "image_tertiary" to R.id.bTertiary,
    "image_quaternary" to R.id.bQuaternary
) {
    override fun dialogScreen() = DialogScreen.SETUP_PLACEHOLDERS_IMAGES

    override fun layoutId() = R.layout.dialog_setup_placeholders_images

    override val pickingFlow = MediaPickingFlow.LIBRARY_IMAGE

    /**
     * Looked up on every access, so it is null whenever the fragment has no view.
     */
    override val progressContainer: FrameLayout? get() = view?.findViewById(R.id.flProgress)

    override val progressBar: ProgressBar? get() = view?.findViewById(R.id.progressBarUpload)

    override fun setAssetView(v: ViewGroup?, key: String, bka: BrandKitImage?) = bindImagePlaceholder(v, bka?.thumbnailUrl)

    override fun onAssetSet(v: ViewGroup?, key: String, bka: BrandKitImage?) {
        // With a null view the picker is not opened.
        if (v != null)
            launchPhotoPicker(v, key, bka)
    }

    override fun valueString(bka: BrandKitImage): String? = bka.url

    override fun onPhotoUploaded(media: Media) {
        // Only the IMAGE type and the uploaded url (as source) are set on the new image.
        addNewAndUpdateOrAdd(BrandKitImage().apply {
            imageType = BrandKitImage.Type.IMAGE
            source = media.url
        }, currentKey)
    }
}
