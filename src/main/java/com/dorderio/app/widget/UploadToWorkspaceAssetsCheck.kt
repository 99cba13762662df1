/*
 * Returns true only in the company flow with the assets_manage permission, and then only when the
 * context is not a VideoActionHandler with a brand kit context set.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isInCompanyFlow

internal object UploadToWorkspaceAssetsCheck : (VideoProject, Context) -> Boolean {
    override fun invoke(item: VideoProject, context: Context) =
        if (isInCompanyFlow && hasPermission("assets_manage"))
            (context as? VideoAction.VideoActionHandler)?.brandKitContext == null
        else
            false
}
