/*
 * Turns a layout-format selection event into a new design and opens it in the editor. The event
 * handler checks that the event is meant for this activity, then chooses between creating the
 * design and showing the sign-up prompt. It logs the choice to analytics in both cases.
 * createProject sends the request, caches and stores the returned project, and only then calls
 * back to open DesignEditorActivity. On failure it chooses a dialog by error type and can retry
 * through a two-step ping before sending the same request again.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.addProject
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.signUpRedirect as askToSignUp
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternalWithCallback
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompatCustomTitle
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/** The activity the selection runs in ([CustomFormatSelection.getActivity2]), as the create entry reads it. */
val CustomFormatSelection.activity: ToolbarActivity?
    get() = getActivity2()

interface CustomFormatSelection {
    fun getActivity2(): ToolbarActivity?
    fun hideProgress()
    fun isConnected(): Boolean

    fun onEventMainThread(event: Event) {
        // Goes on only for "cmdFormatSelected" events whose value equals this activity's hashCode.
        // If there is no activity, the elvis return ends the handler at once.
        if (event.command != "cmdFormatSelected" || (getActivity2()?.hashCode() ?: return) != event.value) return

        // The cast throws if the payload is not a LayoutFormat.
        val format = event.payload as LayoutFormat

        // Passed to createProject as its action, so it runs only after a successful create.
        fun onConfirm(project: Project?, projectId: String, folderId: Long) {
            Event("cmdDestroyEditor").postDelayed(0L)

            getActivity2()?.let { activity ->
                activity.startActivity<DesignEditorActivity>(
                    "argProjectId" to projectId,
                    "argProject" to project?.getCacheKey(),
                    "argFolderId" to folderId,

                    "argPreviewBlankSize" to
                            Size(format.width, format.height).toJson(),

                    "argCreatedFromTemplate" to true,
                    "argReopenAppOnFinish" to true
                )
            }

            // Only an implementer that is itself an Activity sets RESULT_OK and closes.
            if (this is Activity) {
                setResult(Activity.RESULT_OK)

                finish()
            }
        }

        // When isNotLoggedIn() is true, a create request is built. Otherwise the sign-up prompt is
        // shown, and its callback finishes the implementer if it is an Activity.
        if (isNotLoggedIn()) {
            // A format id that parses to a nonzero Long is sent as "format": id "42" gives
            // {"format":"42"}. An id such as "custom" parses to null, counts as 0, and sends
            // width, height and unit instead.
            val params = if ((format.id.toLongOrNull() ?: 0L) != 0L)
                JSONObject().put("format", format.id)
            else JSONObject().put("custom_format", JSONObject()
                    .put("width", format.width)
                    .put("height", format.height)
                    .put("unit", format.unit)
            )

            createProject(params, ::onConfirm)
        } else getActivity2()?.askToSignUp(R.string.sign_up_today_and_start_designing_right_away, { (this as? Activity)?.finish() })

        // Runs on both branches, so every handled selection is logged.
        onLayoutFormatSelected(format)
    }

    fun onLayoutFormatSelected(format: LayoutFormat) {
        // A null unit is logged as "unknown". Width and height are sent as strings.
        val id = if (format.isCustom) "custom" else format.key
        val width = format.width.toString()
        val height = format.height.toString()
        val unit = format.unit ?: "unknown"

        Analytics.logEventWithData(
            "Selected create format",
            mapOf(
                "id" to id,
                "width" to width,
                "height" to height,
                "unit" to unit
            )
        )
    }

    // joParams is changed in place, and a retry passes the same object back in. The "folder" key
    // is then simply written again with the same value.
    fun createProject(joParams: JSONObject, action: (project: Project?, projectId: String, folderId: Long) -> Unit) {
        val folderId = Folder.currentFolderId

        // A current folder id of 0 leaves "folder" out of the request.
        if (folderId != 0L)
            joParams.put("folder", folderId)

        getActivity2()?.showProgressDialog(R.string.processing)

        FirestarterK<JSONObject>(
            url = "brand/companies/%s/designs".format(getActiveCompanyIdString()),
            body = joParams.toRequestBody(),
            server = ServerConfig.baseUrl()
        ) {
            // Only a 201 status with a body counts as success. Any other response goes to the
            // error branch.
            if (it.statusCode == 201 && it.body != null) {
                val json = it.body!!
                val localProjectId = json.getString("encoded_id")
                val project = json.toProject(7, 2)
                project?.markCreatedWithoutOpening()

                if (project != null)
                    // The response is cached under the URL of the new design, built from the
                    // company id and the returned encoded_id.
                    putCachedResult(ServerConfig.baseUrl() + "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), localProjectId), json)

                if (project != null)
                    getActivity2()?.addProject(project, folderId, true)

                // The action runs only when dismissProgressDialog returns true. A missing activity
                // or a dialog that was not dismissed skips opening the editor.
                if (getActivity2()?.dismissProgressDialog() == true)
                    action(project, localProjectId, folderId)
            } else {
                if (userNeedsToGoOnline(getActivity2())) return@FirestarterK

                if (getActivity2()?.dismissProgressDialog() != true) return@FirestarterK

                val category = "create_project_${it.statusCode}"

                // Network errors are logged at level 5 and other failures at level 6.
                Logger2.log(if (it.isNetworkError) 5 else 6, Exception("Could not create project with format $joParams: ${it.statusCode} - ${NetworkErrors.describe(it.body.toString())}"))

                // A network error while isConnected() is true suggests contact. A network error
                // while offline offers a retry. Any other failure shows the contact error dialog.
                if (it.isNetworkError && isConnected())
                    getActivity2()?.showSuggestContactDialog(category, getTextResource(R.string.please_check_your_connection))
                else if (it.isNetworkError) {
                    getActivity2()?.alertCompatCustomTitle(R.string.please_check_your_internet_connection_and_try_again) {
                        positiveButton(R.string.retry) {
                            getActivity2()?.showProgressDialog(R.string.processing)
                            // The retry pings the external target first and the internal one only
                            // after that succeeds. Only when both succeed is createProject called
                            // again, which shows its own progress dialog.
                            getActivity2()?.pingExternal {
                                if (it) {
                                    getActivity2()?.pingInternalWithCallback { success ->
                                        hideProgress()
                                        if (success)
                                            createProject(joParams, action)
                                        else {
                                            if (getActivity2()?.dismissProgressDialog() != true) return@pingInternalWithCallback

                                            getActivity2()?.showSuggestContactDialog(category, getTextResource(R.string.please_check_your_connection))
                                        }
                                    }
                                } else {
                                    if (getActivity2()?.dismissProgressDialog() != true) return@pingExternal

                                    getActivity2()?.showToastRes(R.string.please_check_your_connection)
                                }
                            }
                        }
                        // Cancel only closes the dialog and leaves the failed request as it is.
                        negativeButton(android.R.string.cancel) {}
                    }.showDialog()
                } else
                    getActivity2()?.showContactErrorDialog(category, message = R.string.failed_to_create_project_from_template_please_contact_s)
            }
        }
    }
}
