/*
 * Fills four background placeholders with pictures. Each key, background_primary to
 * background_quaternary, is paired with a view id, and that view shows the asset's thumbnail. A
 * tap opens the library background picker. An uploaded photo comes back through onPhotoUploaded as
 * a new BACKGROUND image, which is handed on with currentKey.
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
 * Set-up step that fills the background placeholders with pictures: tapping one opens the photo picker
 * and the picked picture becomes that placeholder's background.
 */
class SetupPlaceholdersBackgrounds : PlaceholderImageAssetSetup<BrandKitImage>(
    null,
    "background_primary" to R.id.bPrimary,
    "background_secondary" to R.id.bSecondary,
    "background_tertiary" to R.id.bTertiary,
    "background_quaternary" to R.id.bQuaternary
) {
    override fun dialogScreen() = DialogScreen.SETUP_PLACEHOLDERS_BACKGROUNDS

    override fun layoutId() = R.layout.dialog_setup_placeholders_backgrounds

    override val pickingFlow = MediaPickingFlow.LIBRARY_BACKGROUND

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
        // Only the type and the uploaded url (as source) are set on the new image.
        addNewAndUpdateOrAdd(BrandKitImage().apply {
            imageType = BrandKitImage.Type.BACKGROUND
            source = media.url
        }, currentKey)
    }
}
