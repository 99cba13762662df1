package com.dorderio.app.fragments.library

import android.widget.TextView
import com.dorderio.app.utilities.App
import com.dorderio.presentations.R
import com.dorderio.core.util.setTextResource

private class EmptyViewHolderSetup(
    private val videos: BrandKitVideos,
    private val useDorderio: TextView
) {
    suspend fun run() {
        // Pro is checked before the regular app
        val app = listOf(App.DORDERIO_PRO, App.DORDERIO).find { dorderioApp ->
            dorderioApp.isInstalled(videos)
        }

        // With an installed app the button opens it. Without one, the label becomes a
        // free-download prompt and the click leads to getting Dorderio.
        if (app != null) {
            useDorderio.setOnClickListener(AppClickListener(videos, app))
        } else {
            useDorderio.setTextResource(R.string.get_dorderio_for_free)
            useDorderio.setOnClickListener(GetDorderioClickListener(videos))
        }
    }
}
