/*
 * Neutral handler of DeleteRawProjectAlert; it asks the server to make the project private rather
 * than deleting it.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity

internal class DeleteRawProjectMakePrivate(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        project.makeProjectPrivateOnServer(activity)
    }
}
