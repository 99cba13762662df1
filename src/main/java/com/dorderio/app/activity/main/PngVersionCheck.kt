/*
 * Checks whether the sticker's URL responds and then, on the UI thread, either adds it as an
 * element sticker or shows an error-tinted snackbar.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.base.getColorRes
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R

suspend fun AsyncContext<StickerViewEditorActivity>.checkPngVersion(media: Media, a: StickerViewEditorActivity) {
    // The network check runs before the switch to the UI thread, and a null url throws here.
    val pngExists = pingUrl(media.url!!)

    uiThread {
        if (pngExists)
            it.addOrReplaceDrawableSticker(media, type = DrawableSticker.Type.ELEMENT, stickerToReplace = null)
        else
            it.showSnackbarRes(R.string.sorry_we_couldnt_find_a_png_version_of_this_sticker, tint = getColorRes(R.color.error, a))
    }

}
