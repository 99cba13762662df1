package com.dorderio.app.fragments.library

import android.view.View
import android.widget.TextView
import com.dorderio.app.utilities.App
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

/**
 * Changes the title only when either Dorderio app is installed; otherwise the existing text stays
 * as it is.
 */
private class AddGifTitleUpdate(
    private val videos: BrandKitVideos,
    private val view: View
) {
    suspend fun run() {
        if (App.DORDERIO.isInstalled(videos) || App.DORDERIO_PRO.isInstalled(videos))
            view.findViewById<TextView>(R.id.tvTitle).text = "${R.string.plus_gif.getTextResource()} ${R.string.beta.getTextResource()}"
    }
}

/** Sets up the add-GIF row [v] (its title names the GIF option when the app is installed). */
internal suspend fun BrandKitVideos.addGifPlaceholder(v: View) = AddGifTitleUpdate(this, v).run()
