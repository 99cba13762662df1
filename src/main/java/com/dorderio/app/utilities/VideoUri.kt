/*
 * Builds a FileProvider URI for a video, using fileUrl itself when it names an existing file,
 * otherwise its parsed URI path.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.dorderio.app.model.Media
import java.io.File

internal fun videoUri(ctx: Context, video: Media) = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", File(video.fileUrl!!.let {
    if (File(it).exists())
        it
    else
        Uri.parse(video.fileUrl!!).path!!
}))
