/*
 * Runs when the editor reports it has loaded. It clears the launch intent extras and dismisses the
 * progress dialog. If the callback data or the activity gives a project ID, it marks the project
 * as shared, drops a cached project with a different ID and runs the loaded steps; without an ID
 * it loads restrictions instead. In every case it then sets the workarea background color and
 * fetches the current page.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getColorRes
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class EditorLoadedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(data: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.apply {
            // Removed so later reads of this intent no longer find them.
            intent.removeExtra("argUrlString")
            intent.removeExtra("argPreviewBlankSize")
            intent.removeExtra("argPreviewRealSize")
            intent.removeExtra("argPreviewUrl")
            intent.removeExtra("argLicenseable")

            try {
                dismissProgressDialog()
            } catch (t: Throwable) {
                // Coroutine cancellation is rethrown; any other failure is only logged.
                if (t is CancellationException) throw t
                Logger2.logThrowable(6, t)
            }

            if (data != null || projectId != null) {
                // The ID from data takes priority. The !! fallback is reached only when data is
                // null, and the outer check then guarantees projectId is set.
                projectId = data?.getString("book_id") ?: projectId!!
                // Locks on fileSaver when present, otherwise on the activity itself.
                synchronized(fileSaver ?: this) {
                    isShared = true
                    try {
                        saveSnackbar?.get()?.dismiss()
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        Logger2.logThrowable(6, t)
                    }
                }
                Logger2.logDebug("EDITOR_LOADED with projectId: ${projectId!!}")
                Prefs.remove(userPreferences, "userPrefsKeyProjectCreatedWithoutOpening_" + projectId!!)

                project?.let {
                    // A cached project with another encoded ID is discarded, so the pages check
                    // below then triggers a refetch.
                    if (it.encodedId != projectId) {
                        Logger2.reportException(Exception("Loaded different project ID, was ${it.encodedId}, replaced by $projectId"))
                        project = null
                    }
                }

                // Without cached pages the project is refetched first, and onEditorLoaded (then the
                // layers screen's refresh, EditorLoadedCallback) runs only after that completes.
                if (project?.pages.isNullOrEmpty())
                    refetchProject2(false, EditorLoadedCallback(this))
                else {
                    onEditorLoaded()
                    layersFragment?.onScreenSelected()
                }
            } else
                loadRestrictions()

            editorWebView?.executeJs("AppBridge.editor.call('set_workarea_background_color', {color: '${formatColorHex(getColorRes(R.color.editor_background, this))}'})")

            fetchCurrentPage(closePopups = true)
        }
    }
}
