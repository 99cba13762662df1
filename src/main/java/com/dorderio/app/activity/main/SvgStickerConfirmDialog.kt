/*
 * Adds an OK button to the SVG confirmation alert. Its click handler is an SvgStickerConfirmClick
 * sharing this terms flag, media and PNG URL.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Media
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class SvgStickerConfirmDialog(
    private val acceptedSvgTerms: Ref.BooleanRef,
    private val media: Media,
    private val pngUrl: String?,
    private val activity: StickerViewEditorActivity
) : (AlertBuilder<*>, View) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<*>, view: View) {
        alertBuilder.positiveButton(
            android.R.string.ok, SvgStickerConfirmClick(acceptedSvgTerms, media, pngUrl, activity)
        )
    }
}
