package com.dorderio.app.fragments.library

import android.view.View
import android.widget.TextView
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.openInStore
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

/** The empty videos list's "use the app" button with [app] installed: opens that app. */
private class AppClickListener(private val videos: BrandKitVideos, private val app: App) : View.OnClickListener {
    override fun onClick(v: View?) {
        videos.activity.openApp(app)
    }
}

/** The same button without an installed app: opens the app's store page to get it. */
private class GetDorderioClickListener(private val videos: BrandKitVideos) : View.OnClickListener {
    override fun onClick(v: View?) {
        videos.context?.openInStore(App.DORDERIO.pkg)
    }
}

/** Binds the empty list's "use the app" button (open the installed app, else get it from the store). */
internal suspend fun BrandKitVideos.bindDisclaimer(useDorderio: TextView) = EmptyViewHolderSetup(this, useDorderio).run()
