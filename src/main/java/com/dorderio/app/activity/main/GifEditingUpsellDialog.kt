package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openLink
import com.dorderio.core.base.getActivity
import com.dorderio.presentations.R
import org.jetbrains.anko.a_2

/**
 * Fills the GIF editing upsell alert with a store link button and a cancel button.
 */
class GifEditingUpsellDialog(private val activity: DesignEditorActivity) : (a_2) -> Unit {

    override fun invoke(alert: a_2) {
        with(alert) {
            d(R.string.get_dorderio_for_free) {
                (activity.getActivity() ?: return@d).openLink(App.DORDERIO.url, "GIF editing")
            }
            b(android.R.string.cancel) { }
        }
    }

}
