/*
 * Takes a JSON log string, writes it to a file on an IO coroutine, then switches to the main
 * thread and either asks the user about attaching a large file or opens the feedback form
 * directly. The page id is resolved before the coroutine starts, from the activity's current
 * project and page. The public companion function sendFeedbackReport builds the form fields from
 * joData plus project, page, reason and sanitized error, so other callers can send a report with
 * the same fields.
 */
package com.dorderio.app.activity.main

import android.text.format.Formatter
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.fileSizeMb
import com.dorderio.app.utilities.sanitizeForLog
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.base.filesDir
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FeedbackLogCallback(
    private val activity: DesignEditorActivity,
    private val reason: String?,
    private val joData: JSONObject?,
    private val error: String?
) : (String) -> Unit {

    companion object {
        fun sendFeedbackReport(
            file: File?,
            activity: DesignEditorActivity,
            reason: String?,
            joData: JSONObject?,
            pageId: Long,
            error: String?
        ) {
            // A reason of "bad_pdf" selects UNHAPPY, and any other value, including null, selects
            // LIVE_BUG. joData keys are copied first, so project_id and page_id overwrite keys
            // with the same name.
            activity.showFeedbackForm(if (reason == "bad_pdf") Support.UNHAPPY else Support.LIVE_BUG, true, file, fields = {
                joData?.keys()?.forEach { k ->
                    it.put(k, joData[k])
                }
                it.put("project_id", activity.projectId)
                it.put("page_id", pageId)
                if (reason != null) it.put("reason", reason)
                if (error != null) it.put("error", sanitizeForLog(error))
            })
        }
    }

    override fun invoke(logJsonString: String) {
        val project = activity.project
        // currentPage is 1-based, hence the minus one, and getOrNull yields null for an
        // out-of-range index instead of throwing.
        val currentPage = project?.pages?.getOrNull(activity.currentPage - 1)
        // With no project or no page at that index, the 1-based page number itself is sent as the
        // id.
        val pageId = currentPage?.id ?: activity.currentPage.toLong()

        activity.lifecycleScope.launch(ioDispatcher) {
            // Write the log to a file so it can be attached to the report
            val file = File(filesDir, "persistSvg.html")
            try {
                FileOutputStream(file).use { out ->
                    out.write(logJsonString.toByteArray())
                    out.flush()
                }
            } catch (e: IOException) {
                logThrowable(4, e)
            }

            val sizeStr = Formatter.formatShortFileSize(activity, file.length())

            // Above half a megabyte, for example a 0.8 MB log, the user sees the size and is asked
            // before attaching. Smaller logs go straight to the form.
            if (file.fileSizeMb > 0.5) {
                // The coroutine runs on the IO dispatcher, so both UI paths switch back to the
                // main dispatcher.
                withContext(mainDispatcher) {
                    activity.showAttachDesignInfoDialog(sizeStr, file, reason, joData, pageId, error)
                }
            } else {
                withContext(mainDispatcher) {
                    sendFeedbackReport(file, activity, reason, joData, pageId, error)
                }
            }
        }
    }
}
