/*
 * Builds a Typeface from a font file inside an async context, then hands the result, possibly
 * null, with the file, extension and non-null extras to processSelectedTtf.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.uiThread
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun AsyncContext<ToolbarActivity>.loadTypeface(file: File, extension: String, extras: Bundle?) {
    val typeface = try {
        Typeface.createFromFile(file)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger2.log(5, e)
        null
    }

    // processSelectedTtf always runs on the UI thread, even when loading failed and typeface is null.
    uiThread {
        processSelectedTtf(
            activity = it,
            typeface = typeface,
            extension = extension,
            selectedFile = file,
            extras = extras ?: Bundle()
        )
    }
}
