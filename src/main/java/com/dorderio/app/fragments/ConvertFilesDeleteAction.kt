/*
 * Deletes the project built from a conversion status's item id, clearing its PDF data first. It
 * then removes the stored conversion status preference and refreshes the ConvertFiles view fully
 * with no status.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Project
import com.dorderio.app.model.deleteAndNotify
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.base.Prefs

internal class ConvertFilesDeleteAction(private val status: ConversionStatus, private val files: ConvertFiles) : Function1<Activity, Unit> {

    override fun invoke(activity: Activity) {
        val p = Project.createFromUrl(status.itemId)
        clearPdfData(status.itemId)
        activity.deleteAndNotify(p)
        Prefs.remove(getUserPreferences(), "prefsKeyConvertStatus")
        // Passing null right after the preference removal keeps the view in step with the
        // now-empty stored status.
        files.updateStatus(null, full = true)
    }
}
