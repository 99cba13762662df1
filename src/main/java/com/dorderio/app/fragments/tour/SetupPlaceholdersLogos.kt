/*
 * Fills four logo placeholders with pictures. Each key, logo_primary to logo_quaternary, is paired
 * with a view id, and that view shows the logo's thumbnail. A tap opens the library logo picker.
 * An uploaded photo comes back through onPhotoUploaded as a new logo, which is handed on with
 * currentKey.
 */
package com.dorderio.app.fragments.tour

import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.Media
import com.dorderio.core.view.ProgressBar
import com.dorderio.presentations.R

/**
 * Set-up step that fills the logo placeholders with pictures: tapping one opens the photo picker
 * and the picked picture becomes that placeholder's logo.
 */
class SetupPlaceholdersLogos : PlaceholderImageAssetSetup<BrandKitLogo>(
    null,
    "logo_primary" to R.id.bPrimary,
    "logo_secondary" to R.id.bSecondary,
    "logo_tertiary" to R.id.bTertiary,
    "logo_quaternary" to R.id.bQuaternary
) {
    override fun dialogScreen() = DialogScreen.SETUP_PLACEHOLDERS_LOGOS

    override fun layoutId() = R.layout.dialog_setup_placeholders_logos

    override val pickingFlow = MediaPickingFlow.LIBRARY_LOGO

    /**
     * Looked up on every access, so it is null whenever the fragment has no view.
     */
    override val progressContainer: FrameLayout? get() = view?.findViewById(R.id.flProgress)

    override val progressBar: ProgressBar? get() = view?.findViewById(R.id.progressBarUpload)

    override fun setAssetView(v: ViewGroup?, key: String, bka: BrandKitLogo?) = bindImagePlaceholder(v, bka?.thumbnailUrl)

    override fun onAssetSet(v: ViewGroup?, key: String, bka: BrandKitLogo?) {
        if (v != null)
            launchPhotoPicker(v, key, bka)
    }

    override fun valueString(bka: BrandKitLogo): String? = bka.url

    override fun onPhotoUploaded(media: Media) {
        addNewAndUpdateOrAdd(BrandKitLogo().apply {
            // Format is 2 when the confirmed extension is svg or the url ends in .svg in any
            // letter case (e.g. "logo.Svg"); otherwise it is 1, including when the url is null and
            // the extension is something else.
            format = if (media.confirmedExtension == "svg" || media.url?.endsWith(".svg", true) == true) 2 else 1
            url = media.url
        }, currentKey)
    }
}
