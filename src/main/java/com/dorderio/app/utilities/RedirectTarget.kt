/*
 * Routes a named redirect target, given an optional id and action, to the screen it stands for,
 * then logs the call to analytics. go first drops calls that lack a required id or name a TAB that
 * can't be opened this way. UPGRADE without a "business" action, DOWNGRADE and REPORT_ISSUE are
 * handled directly. Every other target either goes straight to the local closeAllActivitiesAndGo,
 * or first sends an editor close event and checks Dorderio.reopenRequested.
 * closeAllActivitiesAndGo builds one Intent per target and sets its task flags from the calling
 * context. When both isNotLoggedIn() and isOfflineMode() return false, nothing opens until the
 * signUpRedirect callback calls go again with the same arguments.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
import android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.VideoProject
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.base.contains
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.popInProgress
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.report
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.tryNothingOnCatch
import com.dorderio.presentations.R
import com.dorderio.dynamic.VideoEditorActivity
import org.jetbrains.anko.intentFor

/**
 * Constants built with true have requiresId set, so go ignores them unless a non-empty id is
 * given. This also lets later branches use id!! safely for those targets, for example in UPGRADE.
 */
enum class RedirectTarget(
    private val requiresId: Boolean = false
) {
    FORMAT(true),
    PDF,
    CONVERT,
    ADD_VIDEO(true),
    OPEN_VIDEO(true),
    ADD_TO_VIDEO(true),
    CREATE_PRINT,
    CREATE_SOCIAL,
    REMOVE_BACKGROUND,
    TEMPLATE_COLLECTION(true),
    TAB(true),
    INCENTIVE(true),
    UPGRADE(true),
    DOWNGRADE,
    REPORT_ISSUE(true),
    LOG_OUT,
    OPEN_EDITOR(true),
    /**
     * The id should be in the form "folderId:folderName"
     */
    OPEN_FOLDER(true),
    ;

    /** Goes to this target (see [go]) with [id], then runs [andDo]. */
    operator fun invoke(context: Context, id: String? = null, andDo: (() -> Unit)? = null) = go(context, id, andDo = andDo)

    /**
     * loggedId only changes what analytics records; it defaults to id. project is read only by
     * OPEN_EDITOR, and fromEditor skips the editor close event.
     */
    fun go(
        context: Context,
        id: String? = null,
        action: String? = null,
        loggedId: String? = id,
        fromEditor: Boolean = false,
        project: Project? = null,
        andDo: (() -> Unit)? = null
    ) {
        // With requiresId, both a null id and "" end the call here, before analytics is logged.
        if (requiresId && id.isNullOrEmpty()) return

        // For TAB, "IMPORT_PDF" in any letter case is gated only by isPresentationsUnlocked(). Any
        // other id must match a BottomTab name after upper-casing, and that tab must support deep
        // links. A null result from tryNothingOnCatch counts the same as an unsupported tab.
        if (this == RedirectTarget.TAB) {
            if ("IMPORT_PDF".equals(id, ignoreCase = true)) {
                if (!isPresentationsUnlocked())
                    return
            } else if (tryNothingOnCatch { !BottomTab.valueOf(id!!.toUpperCaseUS()).supportDeepLink() } ?: true)
                return
        }

        // Builds the intent for this target and starts it
        fun closeAllActivitiesAndGo() {
            // Cleared only by OPEN_EDITOR, so that its editor intent is not given CLEAR_TASK
            // further down.
            var newComponentRequired = true

            val intent = when (this) {
                RedirectTarget.FORMAT -> {
                    context.intentFor<MainActivity>("argFormatToOpen" to id).apply {
                        // A numeric action such as "12" is passed on as argTemplateId 12L. A
                        // non-numeric action adds no template extra.
                        tryNothingOnCatch { action?.toLong() }?.let {
                            putExtra("argTemplateId", it)
                        }
                    }
                }
                // The order of these cases matters. A parsed result with an id opens the editor
                // even when presentations are locked. The lock is checked only after that.
                RedirectTarget.PDF -> {
                    when {
                        action == "parsed" && !id.isNullOrEmpty() -> {
                            // Parsed successfully, so the id is that of the generated document
                            context.intentFor<DesignEditorActivity>("argProjectId" to id, "argProjectIsPdf" to true)
                        }
                        !isPresentationsUnlocked() -> {
                            context.intentFor<MainActivity>("first_page" to 1)
                        }
                        action == "parsed" -> {
                            DrawerItem.APP_SPECIFIC_PROJECTS.createIntent().setClass(context, MainActivity::class.java).addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        // Any action other than null, "parsed" or "handled" counts as a failed
                        // parse. It is sent to SendPdfActivity when an id exists; otherwise the
                        // failure is reported.
                        action != "handled" && action != null -> { // Parsing failed
                            if (!id.isNullOrEmpty())
                                context.intentFor<SendPdfActivity>("argProjectId" to id)
                            else {
                                report(Exception("Missing project ID on failed PDF import (action: $action)"))
                                DrawerItem.APP_SPECIFIC_PROJECTS.createIntent().setClass(context, MainActivity::class.java).addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                            }
                        }
                        else -> { // The action was "handled" or is missing
                            DrawerItem.APP_SPECIFIC_PROJECTS.createIntent().setClass(context, MainActivity::class.java).addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                        }
                    }
                }
                RedirectTarget.CONVERT -> {
                    // id and action are forwarded as "item" and "argAction" only when they are
                    // present. REORDER_TO_FRONT keeps this intent out of the task clearing below.
                    DrawerItem.CONVERT.createIntent().setClass(context, MainActivity::class.java).apply {
                        if (id != null)
                            putExtra("item", id)

                        if (action != null)
                            putExtra("argAction", action)
                    }.addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                }
                RedirectTarget.ADD_VIDEO -> {
                    // The id is forwarded as argAction, not as a project id.
                    DrawerItem.BRAND_ASSETS.createIntent().setClass(context, MainActivity::class.java).apply {
                        if (id != null)
                            putExtra("argAction", id)
                    }.addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                }
                RedirectTarget.OPEN_VIDEO -> {
                    // Starts the video editor here and returns null, so none of the flag or
                    // clipboard handling below applies. An action of "2" gives argPart 2; a
                    // missing or non-numeric action gives -1.
                    context.startActivity(context.intentFor<VideoEditorActivity>("argProjectId" to id, "argPart" to (action?.parseIntOrNull() ?: -1)))

                    null
                }
                RedirectTarget.ADD_TO_VIDEO -> {
                    // The id carries a JSON VideoRedirect. If it can't be parsed, the intent is
                    // null and nothing opens.
                    val videoRedirect = id?.fromJsonOrNull<VideoRedirect>()

                    if (videoRedirect != null) {
                        // A hasNoProjects value sent in the payload overrides the check of
                        // VideoProject.allProjects. The prompt to pick a project is shown only
                        // when projects exist.
                        val hasNoProjects = videoRedirect.hasNoProjects ?: VideoProject.allProjects.isEmpty()

                        if (!hasNoProjects) {
                            // The image wording is used only for a still image; a GIF gets the
                            // file wording.
                            context.applicationContext.showToastRes(if (videoRedirect.fromImage && !videoRedirect.fromGif) R.string.select_a_project_to_add_this_image_to else R.string.select_a_project_to_add_this_file_to)
                        }

                        context.intentFor<MainActivity>(
                            "argAddUriToVideoProject" to videoRedirect.uri,
                            "argExtension" to videoRedirect.extension,
                            "argFromImage" to videoRedirect.fromImage,
                            "argFromGif" to videoRedirect.fromGif,
                            "argAsSticker" to videoRedirect.asSticker)
                    } else null
                }
                RedirectTarget.CREATE_PRINT -> {
                    // The home tab opens the printables collection. Without it, format selection
                    // opens, limited to print units.
                    if (BottomTab.HOME.isDisplayed()) {
                        context.intentFor<MainActivity>("argTemplatesCollection" to TemplateCollection.PRINTABLES.ordinal)
                    } else {
                        context.intentFor<FormatSelectionActivity>("UNITS" to arrayOf("cm", "mm", "in"))
                    }
                }
                RedirectTarget.CREATE_SOCIAL -> {
                    if (BottomTab.HOME.isDisplayed()) {
                        context.intentFor<MainActivity>("argTemplatesCollection" to TemplateCollection.SOCIAL_MEDIA.ordinal)
                    } else {
                        context.intentFor<FormatSelectionActivity>("UNITS" to arrayOf("px"))
                    }
                }
                RedirectTarget.REMOVE_BACKGROUND -> {
                    context.intentFor<MainActivity>("argMediaPickingFlow" to "REMOVE_BACKGROUND")
                }
                RedirectTarget.TEMPLATE_COLLECTION -> {
                    // The id is upper-cased and matched to a TemplateCollection name. An unknown
                    // name, a null id or a hidden home tab yields null, so nothing opens.
                    if (BottomTab.HOME.isDisplayed() && id != null) {
                        tryNothingOnCatch { TemplateCollection.valueOf(id.toUpperCaseUS()) }?.let {
                            context.intentFor<MainActivity>("argTemplatesCollection" to it.ordinal)
                        }
                    } else null
                }
                RedirectTarget.TAB -> {
                    (if ("IMPORT_PDF".equals(id, ignoreCase = true)) {
                        DrawerItem.APP_SPECIFIC_PROJECTS
                    } else {
                        // The id is first read as a BottomTab name and then mapped to the
                        // DrawerItem of the same name. If that yields nothing, the raw id must
                        // match a DrawerItem name exactly, or valueOf throws.
                        tryNothingOnCatch(3) { DrawerItem.valueOf(BottomTab.valueOf(id!!.toUpperCaseUS()).name) }
                            ?: DrawerItem.valueOf(id!!)
                    }).createIntent().apply {
                        if ("IMPORT_PDF".equals(id, ignoreCase = true))
                            putExtra("argCreateFlow", true)
                    }.setClass(context, MainActivity::class.java)
                        .addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                }
                RedirectTarget.INCENTIVE -> {
                    context.intentFor<MainActivity>("argIncentive" to id)
                }
                RedirectTarget.LOG_OUT -> {
                    // andDo goes to logOut, and the null intent skips the redirect below, so andDo
                    // is not run twice.
                    context.logOut(LogOutFlow.ACTIVE, redirectUri = id?.parseUri(), andDo = andDo)
                    null
                }
                RedirectTarget.OPEN_EDITOR -> {
                    newComponentRequired = false

                    val editorRequest = context.intentFor<DesignEditorActivity>()

                    when {
                        // A project that has pages is passed by its cacheKey; one without pages is
                        // serialised to JSON. The id is used only when no project is given.
                        project != null -> editorRequest.putExtra(
                            "argProject",
                            if (project.pages.isNotEmpty()) project.cacheKey else project.toJson()
                        )

                        else -> editorRequest.putExtra("argProjectId", id)
                    }

                    // The action "argStartSession" becomes a boolean flag; any other non-null
                    // action is passed on as argAction.
                    when (action) {
                        null -> {}
                        "argStartSession" ->
                            editorRequest.putExtra("argStartSession", true)
                        else -> editorRequest.putExtra("argAction", action)
                    }

                    editorRequest
                }
                RedirectTarget.OPEN_FOLDER -> {
                    DrawerItem.APP_SPECIFIC_PROJECTS.createIntent().setClass(context, MainActivity::class.java).apply {
                        // For "42:Clients", argFolderId is "42" and text is "Clients". For "42",
                        // with no colon, the whole id is the folder id and no text is added.
                        putExtra("argFolderId", id?.substringBefore(':', id ?: ""))

                        id?.substringAfter(':', "")?.nullIfEmpty()?.let { folderName ->
                            putExtra("text", folderName)
                        }

                        if (action != null)
                            putExtra("argAction", action)
                    }.addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
                }
                RedirectTarget.UPGRADE -> {
                    // UPGRADE reaches this point only with an action that starts with "business",
                    // because other actions are handled in the first branch below. "business" on
                    // its own opens AccountSetupActivity. "businessretail" gives the workspace
                    // "retail".
                    if (canTransferBetweenDevices() && !isUpgradeBlocked()) {
                        if (!isInCompanyFlow()) {
                            if (action != null && action.removePrefix("business").isNotEmpty()) {
                                // Hyphens become underscores before snakeToTitle builds the
                                // display text.
                                val workspace = action.removePrefix("business")

                                context.intentFor<TemplateAutomationActivity>(
                                    "argOnboardingWorkspaceForCustomization" to workspace,
                                    "argReason" to id,
                                    "text" to workspace.replace('-', '_').snakeToTitle())
                            } else {
                                context.intentFor<AccountSetupActivity>(
                                    "argCreateWorkspaceFlow" to (id!!.contains("upsell") || id.contains("Create workspace")),
                                    "argSkipWelcome" to true,
                                    "argReason" to id)
                            }
                        } else {
                            // Switching company takes over navigation, so no intent is returned.
                            context.changeCompany(1L, arrayOf("argCreateWorkspaceFlow" to true, "argReason" to id), null)
                            null
                        }
                    } else {
                        context.showToastRes(R.string.could_not_load_url)
                        null
                    }
                }
                else -> throw UnsupportedOperationException("$name not allowed here")
            }
            intent?.let { i ->
                val fromClipboard = context is ClipboardUrlHost

                // Android requires NEW_TASK when an activity is started from a non-Activity
                // context. A ClipboardUrlHost context also gets it.
                if (fromClipboard || context !is Activity)
                    i.addFlags(FLAG_ACTIVITY_NEW_TASK)

                // Prefers the toolbar activity's startScreen, which receives andDo. Otherwise it
                // starts the intent directly and runs andDo right away.
                val redirect: () -> Unit = {
                    val activity = context.getToolbarActivity()
                    if (activity != null)
                        activity.startScreen(i, andDo)
                    else {
                        context.startActivity(i)
                        andDo?.invoke()
                    }
                }

                // For a clipboard redirect to anything other than MainActivity, MainActivity is
                // brought forward without animation first. The target starts only when that
                // finishes.
                if (fromClipboard && i.component?.className != MainActivity::class.java.name) {
                    // Bring up the main screen first, then open the target on top of it
                    i.addFlags(FLAG_ACTIVITY_NEW_TASK)

                    val mainIntent = context.intentFor<MainActivity>().addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_NO_ANIMATION)
                    context.getToolbarActivity()?.startScreen(mainIntent, redirect) ?: run {
                        context.startActivity(mainIntent)
                        redirect()
                    }
                } else {
                    // Intents without REORDER_TO_FRONT (other than the editor) replace the whole
                    // task. For example, FORMAT clears the task, but CONVERT is only brought to
                    // the front.
                    if ((i.flags and FLAG_ACTIVITY_REORDER_TO_FRONT) == 0 && newComponentRequired) {
                        i.addFlags(FLAG_ACTIVITY_CLEAR_TASK)
                        i.addFlags(FLAG_ACTIVITY_NEW_TASK)
                    }

                    redirect()
                }

                // Clear the fragment back stack when opening the editor
                if (!fromClipboard && i.component?.className == DesignEditorActivity::class.java.name) {
                    // This runs after redirect() has been started, and only when the context is a
                    // FragmentActivity with entries on its back stack.
                    val fm = (context as? FragmentActivity)?.supportFragmentManager

                    if (fm != null && fm.backStackEntryCount > 0) {
                        // popInProgress is true only while clearBackStack runs, then reset.
                        popInProgress = true
                        fm.clearBackStack(null)
                        popInProgress = false
                    }
                }
            }
        }

        // isNotLoggedIn() or isOfflineMode() must be true to navigate now. Otherwise the work
        // waits for signUpRedirect below.
        if (isNotLoggedIn() || isOfflineMode()) {
            // MainActivity is brought forward first, and the upgrade screen opens once it is
            // ready.
            if (this == RedirectTarget.UPGRADE && (action == null || !action.startsWith("business"))) {
                val intent = context.intentFor<MainActivity>().addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_NO_ANIMATION)
                val upgrade: () -> Unit = {
                    context.startUpgradeActivity(
                        id!!, false,
                        proPlus = action != null && action.contains("pro_plus") || id.contains("Use paid") || id.contains("Remove background"),
                        productLine = when {
                            // Checked in order. "pro_plus_annual_prompt" gives "pro_plus_annual"
                            // and also sets maximiseForUpgrade, because it contains "prompt".
                            action == null -> null
                            action.contains("annual") -> "pro_plus_annual"
                            action.contains("monthly") -> "pro_plus_monthly"
                            action.contains("weekly") -> "pro_plus_weekly"
                            else -> null
                        },
                        maximiseForUpgrade = action != null && action.contains("prompt")
                    )
                }
                context.getToolbarActivity()?.startScreen(intent, upgrade) ?: run {
                    if (context !is Activity)
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    upgrade()
                }
            } else if (this == RedirectTarget.DOWNGRADE) {
                // Settings opens if isProPlusActive is false or prefsKeyCancelledInApp is already
                // stored. Otherwise downgrade() runs.
                if (!isProPlusActive || userPrefs.contains("prefsKeyCancelledInApp")) {
                    val intent = context.intentFor<SettingsActivity>()
                    val activity = context.getToolbarActivity()
                    if (activity != null)
                        activity.startScreen(intent, andDo)
                    else {
                        // Without a toolbar activity, an Activity found from the context starts
                        // the screen. Only the plain-context fallback needs NEW_TASK.
                        getActivity(context)?.startActivity(intent) ?: run {
                            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                        andDo?.invoke()
                    }
                } else {
                    downgrade(context, andDo)
                }
            } else if (this == RedirectTarget.REPORT_ISSUE) {
                // The id is sent to the feedback form under "reason".
                getActivity(context)?.showFeedbackForm { it.put("reason", id) }
            } else if (fromEditor) {
                // Coming from the editor, no close event is sent; the target opens at once.
                closeAllActivitiesAndGo()
            } else {
                // The flag is reset before the event is sent, so that only a handler reacting to
                // this event can set it. If a handler sets it (an open editor: it closes its page,
                // then goes itself), only andDo runs here.
                Dorderio.reopenRequested = false

                // id, action and this target ride on the event so that a handler can repeat the
                // redirect itself.
                Event("cmdEditorCloseAndGo", id, 0, action, this).send(0L)

                if (Dorderio.reopenRequested)
                    andDo?.invoke()
                else
                    closeAllActivitiesAndGo()
            }
        } else {
            // The notice is shown for every target except LOG_OUT. The callback calls go again
            // with the context it receives and all the original arguments, so every check runs
            // once more.
            context.signUpRedirect(if (this != RedirectTarget.LOG_OUT) R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in else null, null) {
                if (this != RedirectTarget.LOG_OUT)
                    go(it, id, action, loggedId, fromEditor, project, andDo)
                else
                    andDo?.invoke()
            }
        }

        // Logged on every call that passes the early returns, including calls that only wait for
        // signUpRedirect. The repeated call from that callback logs a second event. loggedId and
        // action are added only when not null.
        Analytics.logEventWithData(if (fromEditor) "Redirect from editor" else "Redirect", mutableMapOf("target" to nameLowercase).apply {
            if (loggedId != null)
                this["id"] = loggedId

            if (action != null)
                this["action"] = action
        })
    }

    /**
     * Parsed from the JSON id of ADD_TO_VIDEO. Fields left out take these defaults, and a null
     * hasNoProjects means the project list is checked instead.
     */
    data class VideoRedirect(
        val uri: String,
        val extension: String? = null,
        val fromImage: Boolean = false,
        val fromGif: Boolean = false,
        val asSticker: Boolean = false,
        val hasNoProjects: Boolean? = null
    )
}
