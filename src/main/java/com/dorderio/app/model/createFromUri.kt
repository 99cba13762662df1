/*
 * Builds a uniquely titled project off the main thread from a file path, adds the file as a video
 * or image part, and returns the project only if that part was created.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.toLowerCaseUS
import java.io.File
import kotlinx.coroutines.withContext

internal suspend fun buildProjectFromUri(
    uri: String,
    context: Context,
    name: String?,
    fromGif: Boolean,
    fromImage: Boolean,
    onHeavyProcessing: (newCall: okhttp3.Call?) -> Unit,
    callback: (VideoProject?, Throwable?) -> Unit
) {
    val file = File(uri)
    // Without a name, "clip.v2.mp4" gives "clip.v2", and a file name with no dot stays whole.
    val projectName = name ?: file.name.substringBeforeLast(".", file.name)
    val extension = AppInfo.extensionMimeTypes[if (fromGif) "gif" else file.extension.toLowerCaseUS()]

    val p = withContext(ioDispatcher) {
        buildProject(projectName, extension, context)
    }

    p.addVideoOrImage(context, uri, fromImage, fromGif, -1, onHeavyProcessing) { part, e ->
        callback(p.takeIf { part != null }, e)
    }
}
