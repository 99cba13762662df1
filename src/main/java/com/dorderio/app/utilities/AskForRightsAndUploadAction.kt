/*
 * When invoked, drops the cached URL preference for this file's path and then starts
 * FileUploadService for that path, forwarding any caller extras.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.network.FileUploadService
import com.dorderio.core.base.removeKey
import com.dorderio.core.util.startServiceSafely
import java.io.File
import org.jetbrains.anko.intentFor

class AskForRightsAndUploadAction(private val file: File, private val activity: Activity, private val extras: Bundle?) : () -> Unit {

    override fun invoke() {
        // Clear the old ourUrl
        userPreferences.removeKey("prefsKeyUrlForPath_${file.path}")

        activity.apply {
            // The path goes under the "item" key; putExtras is applied afterwards and only for
            // non-null extras, so an "item" key inside extras replaces the path.
            startServiceSafely(intentFor<FileUploadService>("item" to file.path).apply {
                extras?.let(::putExtras)
            })
        }
    }

}
