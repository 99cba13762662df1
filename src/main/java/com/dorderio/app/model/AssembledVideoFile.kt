/*
 * Chooses the assembled output file in the videos folder, named from the title with separators
 * stripped and a counter suffix added on clashes.
 */
package com.dorderio.app.model

import android.content.Context
import java.io.File

internal suspend fun VideoProject.assembledVideoFile(context: Context, extension: String): File {
    val dir = VideoProject.videosFolder(context, extension)

    var name = title.replace(File.separator, "")
    var fileName = "$name.$extension"
    var i = 0

    // An existing writable file passes and is reused, so title "My/Clip" gives "MyClip.mp4" and
    // then "MyClip-1.mp4".
    while (
        parts.any {
            it.sourceUri?.substringAfterLast(File.separator) == fileName
        } ||
        File(dir, "$name.$extension").let { it.exists() && !it.canWrite() }
    ) {
        i++
        name = "${title.replace(File.separator, "")}-$i"
        fileName = "$name.$extension"
    }

    return File(dir, "$name.$extension")
}
