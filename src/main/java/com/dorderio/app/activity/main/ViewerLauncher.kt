/*
 * Opens a project in the viewer with editing options skipped. Alongside, it logs a "View PDF"
 * analytics event with the screen's dataKey, the printable page count and the file size in
 * megabytes. The logging runs in a coroutine on ioDispatcher in the lifecycle scope, so launch
 * returns at once and the viewer starts without waiting for it.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.sizeInMb
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import org.jetbrains.anko.internals.AnkoInternals
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

class ViewerLauncher(private val projects: Projects) : (Project) -> Unit {
    override fun invoke(project: Project) {
        projects.lifecycleScope.launch(ioDispatcher) {
            val screen = projects.dataKey
            val printablePages = project.printablePageCount
            // The size is rounded to whole megabytes, so 2.6 becomes 3. A file that cannot be
            // measured logs its error and reports -1 rather than dropping the event. Cancellation
            // is rethrown so the coroutine still stops.
            val sizeMb = try {
                File(project.path).sizeInMb().roundToLong()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                Logger2.printThrowable(6, e)
                -1L
            }
            Analytics.logEventWithData(
                "View PDF", mapOf(
                    "via" to screen,
                    "pages" to printablePages.toString(),
                    "size_mb" to sizeMb.toString()
                )
            )
        }

        val intent = projects.activity?.let {
            AnkoInternals.createIntent(
                it, ViewerActivity::class.java,
                "argProject" to project.getCacheKey(),
                "argSkipEditingOptions" to true
            )
        }
        if (intent != null) projects.startActivity(intent)
    }
}
