/*
 * Sends a chosen media file to one of three places: the screen that adds it to a video project, a
 * project already built from that file, or a new project. handleFile turns a Uri into a URL or
 * path string and passes it to handleUri. handleUri picks the route from the intent action, from
 * whether any projects exist, and from canCreateProject. For the search route it scans all
 * projects on the IO dispatcher through a chain of matches. If nothing matches, it builds a
 * project with VideoProject.openFromUri, swapping progress dialogs while heavy work runs.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.RequiredPermissions
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.showToast
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

abstract class VideoProjectRedirectActivity : FileHandlerActivity() {
    /** Whether the file is taken as a video (else as an image or GIF). */
    open val isSelectingVideo: Boolean get() = false
    /**
     * Passed unchanged to both the add-to-video redirect and VideoProject.openFromUri.
     */
    abstract val isUsingSegments: Boolean
    /** Whether the file is an image. */
    open val isImageSource: Boolean get() = false
    /** Whether the image is added as an overlay. */
    open val isOverlaySource: Boolean get() = false

    override val layoutRes get() = R.layout.activity_container_no_toolbar

    /**
     * Video selection asks for READ_VIDEO; every other mode asks for READ_MEDIA.
     */
    override val requiredPermission: String
        get() = if (isSelectingVideo) RequiredPermissions.READ_VIDEO else RequiredPermissions.READ_MEDIA

    /**
     * When true, a non-VIEW/EDIT intent goes to the add-to-video screen even if no project exists
     * yet, and the redirect is flagged with an empty project list.
     */
    open fun canCreateProject() = false

    fun handleFile(uri: Uri?, displayName: String?) {
        // URL strings are kept whole, while other Uris keep only their path part. A null Uri gives
        // null, which handleUri reports as a missing file.
        val path = if (uri == null) null else if (isUrl(uri.toString())) uri.toString() else uri.path

        handleUri(path, displayName)
    }

    internal fun handleUri(uri: String?, displayName: String?, originalPath: String? = null) {
        val allProjects = VideoProject.allProjects

        if (uri == null) {
            showToast(R.string.the_selected_file_seems_to_be_missing)
            finish()
        } else if (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_EDIT && (allProjects.isNotEmpty() || canCreateProject())) {
            RedirectTarget.ADD_TO_VIDEO.go(this, RedirectTarget.VideoRedirect(uri, displayName, isSelectingVideo || isImageSource, isUsingSegments, isOverlaySource, allProjects.isEmpty()).toJson(), andDo = { finish() })
        } else {
            lifecycleScope.launchOnMain {
                // substringAfterLast returns the whole string when there is no separator, so
                // "a/b.mp4" and "b.mp4" both give "b.mp4". originalPath wins over uri when it is
                // given.
                val name = originalPath?.substringAfterLast(File.separatorChar, originalPath) ?: uri.substringAfterLast(File.separatorChar, uri)
                var partToOpen: VideoPart? = null

                // Reuse a project that was already created from this file, if any
                val existingProject = withContext(ioDispatcher) {
                    // Matches are tried in order and the first hit wins: an exported project file
                    // for any video extension, then the first part's source, then any valid part's
                    // source, then the project file name. Only the part-based matches set
                    // partToOpen.
                    allProjects.firstOrNull { project ->
                        AppInfo.videoExtensions.values.any { ext ->
                            project.fileFor(this@VideoProjectRedirectActivity, ext).toUri().path == uri
                        }
                    } ?: allProjects.firstOrNull {
                        it.firstPart?.takeIf { part -> part.sourceUri == uri || part.sourceUri == originalPath }?.also { foundPart -> partToOpen = foundPart } != null
                    } ?: allProjects.firstOrNull {
                        it.validParts.firstOrNull { part -> part.sourceUri == uri || part.sourceUri == originalPath }?.also { foundPart -> partToOpen = foundPart } != null
                    } ?: allProjects.firstOrNull {
                        it.toFile(this@VideoProjectRedirectActivity).name == name
                    } ?: allProjects.firstOrNull {
                        // The condition uses only originalPath and uri, not the project. So when
                        // both file names are equal it picks the first project that has a first
                        // part.
                        it.firstPart?.takeIf { originalPath?.substringAfterLast(File.separatorChar, originalPath) == uri.substringAfterLast(File.separatorChar, uri) }?.also { foundPart -> partToOpen = foundPart } != null
                    } ?: allProjects.firstOrNull {
                        // Compares each valid part's source file name with name.
                        it.validParts.firstOrNull { part -> part.sourceUri?.let { sourceUri -> sourceUri.substringAfterLast(File.separatorChar, sourceUri) } == name }?.also { foundPart -> partToOpen = foundPart } != null
                    }
                }

                // Set once openFromUri reports heavy processing. The dismiss listeners read it to
                // decide whether dismissing should cancel the call.
                var heavyProcessing = false

                if (existingProject != null) {
                    // Opens the matched part by its index as a string, or passes null when the
                    // project was matched by file or name.
                    RedirectTarget.OPEN_VIDEO.go(this@VideoProjectRedirectActivity, existingProject.id, partToOpen?.let { existingProject.parts.indexOf(it).toString() }) { finish() }
                } else {
                    // On heavy processing, the old dismiss listener is cleared before the old
                    // dialog is dismissed, so closing it does not cancel the work. A new dialog
                    // labelled for downloading (when a call is given) or processing then replaces
                    // it.
                    VideoProject.openFromUri(this@VideoProjectRedirectActivity, uri, isSelectingVideo, isUsingSegments, onHeavyProcessing = { call ->
                        heavyProcessing = true

                        progressDialog?.setOnDismissListener(null)
                        dismissProgressDialog()
                        showProgressDialog(R.string.this_may_take_a_while, if (call != null) R.string.downloading_file else R.string.processing)

                        progressDialog?.setOnDismissListener {
                            // Dismissing the dialog during heavy processing cancels the pending
                            // call unless it is already cancelled.
                            if (heavyProcessing) call?.takeIf { !it.isCanceled() }?.cancel()
                        }
                    }) { newProject, error ->
                        if (heavyProcessing) {
                            // Once the result arrives, this replaces the cancelling listener, so a
                            // later dismiss only closes the dialog.
                            progressDialog?.setOnDismissListener {
                                dismissProgressDialog()
                            }
                        }

                        if (newProject != null) {
                            // Posted with zero delay for every created project, whether or not it
                            // ends up opened.
                            Event("cmdAddVideoProject", newProject).postDelayed(0L)
                        }

                        // If no dialog is still showing, the result is treated as abandoned: a
                        // created project is deleted and no message is shown.
                        if (isDialogShowing) {
                            if (newProject != null)
                                RedirectTarget.OPEN_VIDEO.go(this@VideoProjectRedirectActivity, newProject.id)
                            else if (error is IOException)
                                // An IOException counts as a missing file and any other error
                                // shows a generic error. No project and no error means the request
                                // was cancelled.
                                showToast(R.string.the_selected_file_seems_to_be_missing)
                            else if (error != null)
                                showError()
                            else
                                showToast(R.string.request_cancelled)
                        } else {
                            newProject?.delete(this@VideoProjectRedirectActivity)
                        }

                        // Runs after every outcome of the new-project path.
                        finish()
                    }
                }
            }
        }
    }
}
