/*
 * Opens a YouTube video referenced by an element action. It uses the YouTube app scheme when the
 * app is installed and a web watch URL otherwise.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.utilities.App
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.openUrl

internal suspend fun DesignEditorActivity.openYouTube(item: ElementAction) {
    // item.data.url is appended to the short-link host before normalizing.
    val url = normalizeUrl("www.youtu.be/${item.data.url}")
    val isInstalled = App.YOUTUBE.isInstalled(this@openYouTube)
    openUrl(
        if (isInstalled) "vnd.youtube:$url"
        else "https://www.youtube.com/watch?v=$url"
    )
}
