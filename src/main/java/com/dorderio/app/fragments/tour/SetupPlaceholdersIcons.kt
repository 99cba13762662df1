/*
 * Fills four icon placeholders with pictures. Each key, icon_primary to icon_quaternary, is paired
 * with a view id, and that view shows the icon's thumbnail. A tap opens the library icon picker.
 * An uploaded photo comes back through onPhotoUploaded as a new icon, which is handed on with
 * currentKey.
 */
package com.dorderio.app.fragments.tour

import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.Media
import com.dorderio.core.view.ProgressBar
import com.dorderio.presentations.R

/**
 * Set-up step that fills the icon placeholders with pictures: tapping one opens the photo picker
 * and the picked picture becomes that placeholder's icon.
 */
class SetupPlaceholdersIcons : PlaceholderImageAssetSetup<BrandKitIcon>(
    null,
    "icon_primary" to R.id.bPrimary,
    "icon_secondary" to R.id.bSecondary,
    "icon_tertiary" to R.id.bTertiary,
    "icon_quaternary" to R.id.bQuaternary
) {
    override fun dialogScreen() = DialogScreen.SETUP_PLACEHOLDERS_ICONS

    override fun layoutId() = R.layout.dialog_setup_placeholders_icons

    override val pickingFlow = MediaPickingFlow.LIBRARY_ICON

    /**
     * Looked up on every access, so it is null whenever the fragment has no view.
     */
    override val progressContainer: FrameLayout? get() = view?.findViewById(R.id.flProgress)

    override val progressBar: ProgressBar? get() = view?.findViewById(R.id.progressBarUpload)

    override fun setAssetView(v: ViewGroup?, key: String, bka: BrandKitIcon?) = bindImagePlaceholder(v, bka?.thumbnailUrl)

    override fun onAssetSet(v: ViewGroup?, key: String, bka: BrandKitIcon?) {
        if (v != null)
            launchPhotoPicker(v, key, bka)
    }

    override fun valueString(bka: BrandKitIcon): String? = bka.url

    override fun onPhotoUploaded(media: Media) {
        addNewAndUpdateOrAdd(BrandKitIcon().apply {
            // Format is 2 when the media counts as SVG, either by its confirmed extension or by a
            // url ending in .svg in any letter case (e.g. "pic.SVG"); otherwise it is 1 (e.g.
            // "pic.png").
            format = if (media.confirmedExtension == "svg" || media.url?.endsWith(".svg", true) == true) 2 else 1
            url = media.url
        }, currentKey)
    }
}
