/*
 * Redirects to the add-to-video target with the first downloaded path as JSON, using the passed
 * download's format as a lowercase extension and flagging PNG output as a sticker.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.toJson

internal suspend fun OnDownload.onDownloadShareRedirect(context: Context, paths: List<String>, download: OnDownload) {
    RedirectTarget.ADD_TO_VIDEO.go(context, RedirectTarget.VideoRedirect(
        uri = paths.first(),
        extension = download.format.nameLowercase,
        fromImage = true,
        asSticker = download.format == Format.PNG
    ).toJson())
}
