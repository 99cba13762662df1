/*
 * A brand kit videos screen that opens, downloads or adds videos. Editing a file first looks up a
 * file path saved in preferences under the URL and opens a stored video project that uses that
 * path. When no path or project is found, it downloads the project from the URL under a progress
 * indicator and opens the result or reports the failure. The "addNewVideoClip" event picks media
 * directly, hands off to an accessible Dorderio app, or asks the user through a dialog which way
 * to go.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.UI
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.showFragmentToast
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import java.io.IOException
import java.lang.ref.WeakReference

class BrandKitVideos : ScreenFragment() {

    fun onMediaSelected(media: Media) {
        add {
            mediaId = media.mediaId
        }
    }

    /**
     * The key "prefsKeyPdfFilePathForUrl_" + url must match the one the saved path was stored
     * under, or every call downloads again.
     */
    fun BrandKitFile.edit(
        url: String
    ) {
        lifecycleScope.launch {
            val savedFilePath = Prefs.getString(userPreferences,
                "prefsKeyPdfFilePathForUrl_$url"
            )

            // An empty saved path skips the lookup and goes straight to the download.
            if (savedFilePath.isNotEmpty()) {
                val projects = VideoProject.allProjects

                // Match either the project's own file or the first part of the project
                val matchingFileProject = projects.firstOrNull {
                    // While the fragment has no activity, no project matches by its own file, so
                    // only the any-part search below can find one.
                    val activity = activity ?: return@firstOrNull false
                    it.getProjectFile(activity).path == savedFilePath ||
                        it.parts.firstOrNull()?.path == savedFilePath
                }

                // The fallback takes the first project with the path in any part, so a project
                // matching by its own file or first part always wins.
                val project = matchingFileProject ?: projects.firstOrNull { proj ->
                    proj.parts.any { it.path == savedFilePath }
                }

                if (project != null) {
                    withContext(UI) {
                        openProject(project, currentFolderId)
                    }
                    // Returning here skips the download, so an already stored project is never
                    // fetched twice.
                    return@launch
                }
            }

            // Captured now, so the downloaded project opens in the folder that was current when
            // the download started.
            val folderId = currentFolderId
            // The download callbacks reach the fragment only through this weak reference, so a
            // fragment that is gone by then is not kept alive and those callbacks do nothing.
            val fragmentRef = WeakReference(this@BrandKitVideos)
            fragmentRef.get()?.setMainProgressVisibility(View.VISIBLE)

            // Cleared by onCancel, so a cancelled download does not dismiss the progress dialog
            // again.
            var heavyProcessing = true

            fragmentRef.get()?.activity?.let { activity ->
                VideoProject.downloadProject(
                    activity, url,
                    origin = origin,
                    onCancel = {
                        heavyProcessing = false
                        fragmentRef.get()?.setMainProgressVisibility(View.GONE)
                    },
                    onDownloaded = { project, e ->
                        fragmentRef.get()?.let { fragment ->
                            if (heavyProcessing) {
                                // The listener is removed first, so dismissing the dialog here
                                // does not run whatever dismiss handling it carried.
                                fragment.progressDialog?.setOnDismissListener(null)
                                fragment.dismissProgressDialog()
                            }
                            fragment.setMainProgressVisibility(View.GONE)

                            // A project opens; an IOException means the file is missing; any other
                            // error shows the generic error; no project and no error means the
                            // request was cancelled.
                            if (project != null)
                                fragment.openProject(project, folderId)
                            else if (e is IOException)
                                showFragmentToast(fragment, R.string.the_selected_file_seems_to_be_missing)
                            else if (e != null)
                                fragment.activity.showError()
                            else
                                showFragmentToast(fragment, R.string.request_cancelled)
                        }
                    }
                )
            }
        }
    }

    /**
     * The dialog has no message and offers only the store page of DORDERIO or cancel.
     */
    fun onAddClick() {
        alertCompat(message = null) {
            positiveButton(R.string.get_dorderio_for_free) {
                activity?.openAppInStore(App.DORDERIO.packageName, "GIF editing")
            }

            negativeButton(android.R.string.cancel) { }
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.name) {
            "addNewVideoClip" -> lifecycleScope.launch {
                // Video flavors, and the ADD type in any flavor, pick media here; a payload that
                // is not a VideoPart.Type is passed as null.
                if (isVideoOrSompFlavor() || event.payload == VideoPart.Type.ADD) {
                    pickMediaForType(event.payload as? VideoPart.Type)
                    return@launch
                }

                // Outside of video clips, go straight to an installed Dorderio app
                if (event.payload != VideoPart.Type.VIDEO &&
                    (App.DORDERIO.hasAccess(this@BrandKitVideos) || App.DORDERIO_PRO.hasAccess(this@BrandKitVideos))
                ) {
                    // Without an activity, the event does nothing.
                    val activity = activity ?: return@launch
                    activity.openInApp(
                        if (App.DORDERIO_PRO.hasAccess(this@BrandKitVideos)) App.DORDERIO_PRO else App.DORDERIO,
                        RedirectTarget.ADD_VIDEO.nameLowercase + "?company=${brandKitContext.lowercase()}&type=${event.payload}"
                    )
                    return@launch
                }

                // DORDERIO_PRO is preferred over DORDERIO when the user has access to both.
                val dorderioInstalled = when {
                    App.DORDERIO_PRO.hasAccess(this@BrandKitVideos) -> App.DORDERIO_PRO
                    App.DORDERIO.hasAccess(this@BrandKitVideos) -> App.DORDERIO
                    else -> null
                }

                // The positive button edits in the accessible app or opens the store; the neutral
                // button skips editing and opens the video picker for the library in the current
                // brand kit context and folder.
                alertCompat(R.string.want_to_quickly_edit_your_videos_first_before_uploading_them_to_your_designs_q, null) {
                    if (dorderioInstalled != null) {
                        positiveButton(R.string.edit) {
                            activity?.openInApp(
                                dorderioInstalled,
                                RedirectTarget.ADD_VIDEO.nameLowercase + "?company=${brandKitContext.lowercase()}&type=${event.payload}"
                            )
                        }
                    } else positiveButton(R.string.get_dorderio_for_free) {
                        activity?.openAppInStore(App.DORDERIO.packageName, "video editing")
                    }

                    neutralPressed(R.string.add_video) {
                        activity?.intentFor<VideoPickerActivity>(
                            Pair("argMediaPickingFlow", "LIBRARY_VIDEO"),
                            Pair("argBrandKitContext", brandKitContext.ordinal),
                            Pair("argFolderId", currentFolderId)
                        )?.let { startActivity(it) }
                    }
                }.showCompat()
            }
            else -> super.onEventMainThread(event)
        }
    }

}
