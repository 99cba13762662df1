/*
 * Action that sets the toolbar title of the ToolbarActivity it receives to "Import PDF".
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.setToolbarTitle
import com.dorderio.core.activity.ToolbarActivity

internal object ImportPdfTitle : (ToolbarActivity) -> Unit {
            override fun invoke(activity: ToolbarActivity) {
                activity.setToolbarTitle(0, "Import PDF")
            }
        }
