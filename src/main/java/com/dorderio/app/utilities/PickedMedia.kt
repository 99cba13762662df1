package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.io.File
import java.net.URI

/**
 * Hands the file picked at [path] to the screens of [flow] as a local media (cmdMediaSelected, as
 * the pickers post it); without a path the user is told the file is missing.
 */
fun Activity.onMediaPicked(path: String?, flow: MediaPickingFlow) {
    if (path == null)
        return showToastRes(R.string.the_selected_file_seems_to_be_missing)

    Event("cmdMediaSelected", media = Media(Media.typeLocalUrl).apply { fileUrl = path }, flow = flow).postDelayed(0L)
}

/** The file this path or file: address names, when it is on the device; null otherwise. */
fun String.toLocalFile(): File? =
    (if (startsWith("file:")) File(URI(this)) else File(this)).takeIf { it.exists() }
