/*
 * Downloads the URL carried in an editor callback's object argument and shows a notification for
 * each progress callback. A non-null progress shows download progress, and a null progress shows a
 * download failure, both keyed by the URL and a shortened name.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.utilities.downloadFile
import com.dorderio.core.util.Logger
import com.dorderio.core.util.stripQueryAndPath

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivitySetUpEditorEventListeners3(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        args?.run {
            // getString throws JSONException when "url" is missing, so such a payload ends the
            // handler before any download starts.
            val url = getString("url")
            // The stripped URL becomes the name shown in notifications, and the full URL is still
            // used as the key.
            val name = url.stripQueryAndPath()

            Logger.d("Editor: File caught in catch file: $url")

            activity.downloadFile(url) { progress ->
                if (progress != null)
                    FileNotificationService.downloadNotifications.showDownloadProgress(url, name)
                else
                    FileNotificationService.downloadNotifications.showDownloadFailure(url, name, url)
            }
        }
    }
}
