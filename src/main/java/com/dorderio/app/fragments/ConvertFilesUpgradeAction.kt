/*
 * Shows the upgrade message, using "Convert faster" for FileAction.UPGRADE_PROCESSING and "Convert
 * bigger files" for every other action.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.showUpgradeMessage

internal class ConvertFilesUpgradeAction(private val action: FileAction) : Function1<Activity, Unit> {

    override fun invoke(activity: Activity) {
        activity.showUpgradeMessage(if (action == FileAction.UPGRADE_PROCESSING) "Convert faster" else "Convert bigger files")
    }
}
