/*
 * Handles a tap on an ad's call-to-action. If the ad names an app that the host activity reports
 * as installed, it opens that app and stops. Otherwise, if there is a URL, it logs an analytics
 * event and opens the URL in a new task.
 */
package com.dorderio.app.utilities

import android.content.Intent
import com.dorderio.app.model.Ad
import com.dorderio.core.util.toWebUri

internal class AdClickHandler(private val app: App?, private val holder: OurAdList.AdViewHolder<*>, private val url: String?, private val ad: Ad) {
    suspend fun handleClick() {
        if (app != null) {
            val activity = holder.recycler?.hostActivity
            if (activity != null && app.isAppInstalled(activity)) {
                holder.recycler?.hostActivity?.openApp(app)
                return
            }
        }

        if (url != null) {
            // The logged id is the ad's type when set, else its id, which must then be non-null.
            val id = ad.type ?: ad.id!!
            Analytics.logEventWithData("App ad click", mapOf("id" to id, "url" to url))
            holder.recycler?.hostActivity?.let { activity ->
                val intent = Intent(Intent.ACTION_VIEW, url.toWebUri())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        }
    }
}
