/*
 * Adds the buttons to an upsell alert builder that the caller supplies. The positive button opens
 * the app link from the editor's activity and does nothing if no activity is found. Cancel has an
 * empty handler.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openLink
import com.dorderio.core.base.getActivity
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

class GifEditingUpsellDialog(private val activity: DesignEditorActivity) : (AlertBuilder<*>) -> Unit {

    override fun invoke(alert: AlertBuilder<*>) {
        with(alert) {
            positiveButton(R.string.get_dorderio_for_free) {
                (activity.getActivity() ?: return@positiveButton).openLink(App.DORDERIO.url, "GIF editing")
            }
            negativeButton(android.R.string.cancel) { }
        }
    }

}
