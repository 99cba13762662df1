/*
 * Finishes opening a project for viewing. It logs a view event with the page count and file size,
 * then waits for remote config. It hides the progress indicator if the caller showed one for that
 * wait, then starts ViewerActivity with the project's cache key and an editing-options flag read
 * from remote config.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.fetchRemoteConfig as awaitRemoteConfig
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.withContextCatching
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.jetbrains.anko.internals.AnkoInternals

internal suspend fun Projects.cellViewPressRest(project: Project, pendingRc: Boolean) {
    // The size is loaded on the IO dispatcher; when that call yields null, -1 is logged instead.
    Analytics.logEventWithData("View PDF", mapOf(
        "via" to dataKey,
        "pages" to project.printablePageCount.toString(),
        "size_mb" to (withContextCatching(ioDispatcher) { CellViewPressSizeLoader(project)() } ?: -1L).toString()
    ))

    awaitRemoteConfig()

    if (pendingRc)
        setMainProgressVisibility(View.GONE)

    // Returns without starting anything if no activity is attached; editing options are skipped
    // unless the config value equals "existing".
    AnkoInternals.createIntent(
        activity ?: return,
        ViewerActivity::class.java,
        "argProject" to project.getCacheKey(),
        "argSkipEditingOptions" to (Firebase.remoteConfig.getString("editing_options") != "existing")
    )?.let { startActivity(it) }
}
