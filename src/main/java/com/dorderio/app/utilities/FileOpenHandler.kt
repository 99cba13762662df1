/*
 * Opens the first path in openPaths through the activity, with a chooser unless the file extension
 * maps to the PDF MIME type.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import java.io.File

class FileOpenHandler(
    private val openPaths: List<String>,
    private val event: Event,
    private val activity: ToolbarActivity
) : (Boolean) -> Unit {
    override fun invoke(hasAgreed: Boolean) {
        // openPaths must be non-empty, or first() throws.
        val file = File(openPaths.first())
        val isPdf = file.extension.mimeTypeOf == "application/pdf"

        activity.open(file, useChooser = !isPdf)
    }
}
