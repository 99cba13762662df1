/*
 * Turns a tapped template into the next step of the template-picking flow: an editor session, a
 * viewer, a sub-screen, an upgrade prompt or a permission fetch. Implementors supply the fragment,
 * item list, flow, project, formats and restriction state through the abstract getters. select
 * decides what a tap means and may recurse once data has loaded. selectTemplate builds the
 * editor's JSON parameters and dispatches on the flow. It goes through createDesign for new
 * designs and ends in loadEditorForProjectAndSetFormatAndParams, which chooses the editor URL and
 * start-up script. onEventMainThread reacts to bus events by calling back into the same entry
 * points, and two helpers compare stored and server template version ids.
 */
package com.dorderio.app.fragments.template

import com.dorderio.core.util.serialize
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.withArgs as withArguments
import com.dorderio.app.utilities.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.GridTemplate
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.dorderio.app.network.ExpensesRepository
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.companyId as brandCompanyId
import com.dorderio.app.utilities.creditBalance
import com.dorderio.app.utilities.handleError
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.hasPremium
import com.dorderio.app.utilities.isCreditsEnabled as isCreditBased
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isWattpadFlavor as isWattpad
import com.dorderio.app.utilities.launchInFragment
import com.dorderio.app.utilities.loadCredits
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showLockedDialog
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesDorderioTemplates
import com.dorderio.core.base.Config
import com.dorderio.core.base.readString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.asUri
import com.dorderio.core.util.canProceed
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.logWithPriority
import com.dorderio.core.util.pageIndex
import com.dorderio.core.util.reportException
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals.createIntent
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Mixes template selection behaviour into a screen; everything it reads about the current screen
 * comes from the getters below, so their values at call time decide every branch.
 */
interface TemplateActions : TemplateBase {
    fun getFragment(): ScreenFragment
    /**
     * The list positions passed to select and selectTemplate index into this list, and the
     * restricted-page arithmetic in selectTemplate and onEventMainThread counts over it.
     */
    fun getItems(): ArrayList<Template>
    /**
     * Template restrictions used as the default for select and selectTemplate; a null value is
     * what makes select fetch a restricted template's permissions first.
     */
    fun getDefaultParams(): JSONObject?
    fun getFlow(): PickTemplateFlow
    fun getProject(): Project?
    fun isShowAll(): Boolean
    fun isRestricted(): Boolean
    fun getDefaultFormat(): LayoutFormat?
    fun getFormatOf(item: Template): LayoutFormat?
    fun isLocked(): Boolean
    fun isInEditor(): Boolean
    fun opensInDorderioApp(): Boolean
    fun getRestrictedTemplate(): RestrictedTemplate?
    fun getExpensesRepository(): ExpensesRepository
    fun getSourceName(): String

    suspend fun getPreviewUri(view: View?, position: Int, item: Template): Uri?
    fun setPage(page: Int)
    fun notifyOwnedTemplatesChanged()

    /**
     * Converts a map into an array so it can be spread into the vararg pair parameters of
     * createIntent and withArguments.
     */
    fun <K, V> Map<K, V>.toPairs(): Array<Pair<K, V>> = toList().toTypedArray()

    /**
     * Builds the screen arguments that describe an item. The format falls back from the given
     * string to the item's format and then to the default format. argRestrictedTemplate takes the
     * given string or else the item when it is a RestrictedTemplate. argTemplate is filled only
     * for other items. The editor page falls back from pageIndex to the fragment argument and then
     * to 0. "item" carries this object's hashCode, the value cmdUseCreditOnTemplate events are
     * matched against.
     */
    fun getTemplateArguments(item: Template, pageIndex: Int?, format: String?, restrictedTemplate: String?): Map<String, Any?> =
        mapOf(
            "argLayoutFormat" to (format ?: (getFormatOf(item) ?: getDefaultFormat())?.toJsonString()),
            "argRestrictedTemplate" to (restrictedTemplate ?: (item as? RestrictedTemplate)?.toJsonString()),
            "argTemplate" to (if (item is RestrictedTemplate) null else item.toJsonString()),
            "argShowAll" to isShowAll(),
            "argProject" to getProject()?.serialize(),
            "argEditorCurrentPage" to (pageIndex ?: getFragment().arguments?.getInt("argEditorCurrentPage") ?: 0),
            "argPickTemplateFlowType" to getFlow(),
            "index" to getFragment().pageIndex(),
            "item" to hashCode()
        )

    /**
     * Resolves the campaign of the template's format by scanning all campaigns for the format's
     * campaignId; null when there is no format, no campaignId or no match.
     */
    fun getCampaign(template: Template): FormatCategory? =
        getFormatOf(template)?.campaignId?.let { campaignId -> Dorderio.formatsRepository.getAllCampaigns().find { it.id == campaignId } }

    /**
     * Builds editor parameters for the chosen item and dispatches on getFlow(). Change-template
     * flows reopen the editor, add-page flows load it directly, and CREATE first creates the
     * design on the server. Any other flow does nothing. Failures other than cancellation are
     * reported, hide the progress indicator and go to handleError.
     */
    fun selectTemplate(
        position: Int,
        item: Template,
        itemView: View? = null,
        format: LayoutFormat? = getFormatOf(item),
        restrictions: JSONObject? = getDefaultParams(),
        credits: Int = (item as? DesignTemplate)?.requiredCredits(format) ?: 1,
        previewOverrideUrl: String? = null,
        useCreditStartingOnPage: Int? = null,
        skipViewer: Boolean = false
    ) {
        try {
            // A grid template or a design template with id 0 is handled as a blank page, so no
            // designed template parameters are sent for it.
            val blankTemplateOrGrid = item is GridTemplate || item is DesignTemplate && item.id == 0L

            // The size is rebuilt on each call, so each JSON object that embeds it gets its own
            // instance; with a null format all three keys are absent (JSONObject.put removes a key
            // for a null value).
            fun sizeJson() = JSONObject()
                .put("width", format?.width)
                .put("height", format?.height)
                .put("unit", format?.unit)

            // A missing or non-numeric id gives 0, and 0 is used throughout as "no format".
            val formatId = (format?.id ?: (item as? DesignTemplate)?.formatId)?.toLongOrNull() ?: 0L
            // Set only for restricted templates, or for blank design templates while restricted; a
            // non-null value suppresses the format keys in designParams and makes createDesign
            // send "template" instead.
            var templateId: Long? = null
            var startAtPage: Int? = null
            val designParams = JSONObject()
            // editorParams is the JSON later passed to the editor's template setter; it stays null
            // for blank design templates and unknown item types.
            val editorParams: JSONObject? = when (item) {
                is RestrictedTemplate -> {
                    templateId = item.id
                    val page = if (isInEditor()) {
                        // 1-based page among the restricted templates up to this position
                        val pagesBefore = getItems().subList(0, position)
                        // Example: at position 3 with items [R, D, R, R], the first three items
                        // hold one non-restricted entry, so the page is 3 - 1 + 1 = 3.
                        val pagesBeforeThatUsePlaceholders = pagesBefore.count { it !is RestrictedTemplate }
                        position - pagesBeforeThatUsePlaceholders + 1
                    } else useCreditStartingOnPage ?: 1
                    // Kept so the CREATE callback can open the editor directly on this page.
                    startAtPage = page
                    JSONObject().put(
                        "restricted",
                        JSONObject()
                            .put("page", page)
                            .put("id", item.templateKey)
                    )
                }
                is DesignTemplate -> {
                    if (!blankTemplateOrGrid) {
                        JSONObject()
                            .put("size", sizeJson())
                            .put("designed", JSONObject().put("id", item.id))
                    } else {
                        // In restricted mode a blank page still refers to the screen's restricted
                        // template, which also keeps the format keys out of designParams.
                        if (isRestricted())
                            templateId = getRestrictedTemplate()?.id
                        null
                    }
                }
                is GridTemplate -> {
                    // A grid carries its photo count and its index in the set; the size and, when
                    // known, the numeric format id are added to the same object.
                    JSONObject().put(
                        "grid",
                        JSONObject()
                            .put("number_of_photos", item.photos.length())
                            .put("index_in_set", item.indexInSet)
                    ).apply {
                        put("size", sizeJson())
                        if (formatId != 0L) put("format", formatId)
                    }
                }
                else -> null
            }

            // A new design needs either a format id or an explicit width, height and unit when no
            // template id defines it.
            if (templateId == null) {
                if (formatId != 0L)
                    designParams.put("format", formatId)
                else
                    designParams.put("custom_format", sizeJson())
            }

            val activity = getFragment().toolbarActivity()
            // The flow goes on unless the activity is already destroyed (state code 0); with no
            // activity it goes on as well.
            if (activity == null || activity.stateCode() != 0) {
                when (getFlow()) {
                    // Reopens the design editor for the current project with a script to run once
                    // it has loaded; getProject() must be non-null and currentPageIndex must index
                    // its designs.
                    PickTemplateFlow.CHANGE_TEMPLATE, PickTemplateFlow.EDITOR_CHANGE_TEMPLATE -> {
                        // The stored editor page is 1-based, so 1 is subtracted to compare it with
                        // the fragment's 0-based pageIndex.
                        val pageIndex = getFragment().ensureArguments().getInt("argEditorCurrentPage") - 1
                        val currentPageIndex = getFragment().pageIndex()
                        val jsString = "AppBridge.editor.call('page', 'move_to', {'design_id': ${getProject()!!.designs[currentPageIndex].remoteId}} )"
                        val jsStringChangeTemplate = "AppBridge.design.set('template', $editorParams)"

                        // When the editor sits on another page in EDITOR_CHANGE_TEMPLATE, the load
                        // script only moves to the right design. The template is then applied by
                        // the page-changed script added below. Otherwise the template is applied
                        // as soon as the editor loads.
                        val pairs = arrayOf<Pair<String, Any?>>(
                            "argProject" to getProject()!!.serialize(),
                            "argEditorCurrentPage" to currentPageIndex + 1,
                            "argOnEditorLoadedJsStringToRun" to if (getFlow() != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE || pageIndex == currentPageIndex) jsStringChangeTemplate else jsString
                        )
                        val pageIntent = getFragment().activity?.let { createIntent(it, DesignEditorActivity::class.java, *pairs) }
                            ?.apply {
                                if (getFlow() == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE && pageIndex != currentPageIndex)
                                    putExtra("argOnPageChangedJsStringToRun", jsStringChangeTemplate)

                                // These flags bring an existing editor instance to the front
                                // instead of stacking a new one.
                                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            }

                        if (pageIntent != null) {
                            // In the editor flow the screen is started through the toolbar
                            // activity with a FinishWithOkResult; otherwise the fragment waits for
                            // a result under request code 9100.
                            if (getFlow() == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
                                val editorActivity = getFragment().toolbarActivity()
                                editorActivity?.startScreen(pageIntent, FinishWithOkResult(editorActivity))
                            } else {
                                getFragment().startActivityForResult(pageIntent, 9100)
                            }
                        }
                    }

                    // Adding a page needs no new design, so the editor is loaded at once with the
                    // current project and folder.
                    PickTemplateFlow.ADD_PAGE, PickTemplateFlow.EDITOR_ADD_PAGE ->
                        loadEditorForProjectAndSetFormatAndParams(position, item, itemView, format, true, getProject(), previewOverrideUrl, blankTemplateOrGrid, editorParams, null, null, Folder.currentFolderId, useCreditStartingOnPage != null, skipViewer)

                    // The design is created on the server first; the callback then opens the
                    // editor on the new design's id.
                    PickTemplateFlow.CREATE -> createDesign(position, item, templateId, formatId, (item as? DesignTemplate)?.isPremium == true, credits, designParams) { project, projectId, folderId ->
                        if (getFlow() == PickTemplateFlow.CREATE) {
                            // createDesign passes a null project, so the design count reads as 0
                            // here. The start page is therefore dropped exactly when restricted
                            // mode grants function_change_page_order.
                            if (isRestricted() && hasPermission("function_change_page_order", restrictions) && (project?.designs?.size ?: 0) < 2)
                                startAtPage = null
                        } else {
                            startAtPage = null
                        }

                        // Editor parameters are forwarded only for blank or grid pages or when a
                        // template id was set.
                        loadEditorForProjectAndSetFormatAndParams(position, item, itemView, format, false, project, previewOverrideUrl, blankTemplateOrGrid, if (blankTemplateOrGrid || templateId != null) editorParams else null, projectId, startAtPage, folderId, useCreditStartingOnPage != null, skipViewer)
                    }

                    else -> {}
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // template error.
            throw e
        } catch (e: Throwable) {
            reportException(Exception("Template $item", e))

            getFragment().setProgressVisibility(View.GONE)
            getFragment().activity?.handleError(throwable = e)
        }
    }

    /**
     * Posts a new design to the company's designs endpoint. On success it calls callback with a
     * null project, the new design id and the folder id read at call time. On failure it hides
     * progress and shows an error. The progress indicator stays visible on success for the
     * callback's next step.
     */
    fun createDesign(
        position: Int,
        item: Template,
        templateId: Long?,
        formatId: Long,
        isPremiumTemplate: Boolean,
        credits: Int,
        params: JSONObject,
        callback: (project: Project?, projectId: String, folderId: Long) -> Unit
    ) {
        getFragment().setProgressVisibility(View.VISIBLE)
        // Read before the request, so a premium status change during the call does not affect the
        // purchase bookkeeping below.
        val hasPremium = hasPremium()
        val folderId = Folder.currentFolderId

        // A template id takes precedence; the format id is sent only when there is no template.
        if (templateId != null)
            params.put("template", templateId)
        else if (formatId != 0L)
            params.put("format", formatId)

        // Folder id 0 means no folder, so the key is left out.
        if (folderId != 0L)
            params.put("folder", folderId)

        // Designs created from the generated templates screen ask the server to fill their
        // placeholders.
        if (getFragment().screen == Screen.GENERATED_TEMPLATES) {
            params.put("replace_placeholders", true)
        }

        if (isWattpad()) {
            val wattpadParams = userPrefs().readString("prefsKeyWattpadParams")
            if (wattpadParams.contains("storyId=", true)) {
                // The replace with ignoreCase rewrites any casing of the key to "storyId=", so the
                // case-sensitive substringAfter finds it. Example: "a=1&StoryID=42&b=2" yields
                // "42".
                val externalReference = wattpadParams
                    .replace("storyId=", "storyId=", true)
                    .substringAfter("storyId=")
                    .substringBefore('&')
                params.put("external_reference", externalReference)
            }
        }

        FirestarterK<JSONObject>(
            url = "brand/companies/%s/designs".format(userCompanyId()),
            body = params.toJsonRequestBody(),
            apiVersion = Constants.apiVersion,
            retry = true
        ) { response ->
            val design = response.result
            if (design != null) {
                // A premium template used without premium is recorded as purchased, so later
                // premium checks in select treat it as owned.
                if (isPremiumTemplate && !hasPremium && templateId != null)
                    Cache.purchasedTemplates.add(templateId)
                // Only the new design's id is passed on; an absent id becomes an empty string
                // through optString.
                callback(null, design.optString("id"), folderId)
            } else {
                getFragment().setProgressVisibility(View.GONE)
                getFragment().showError()
            }
        }
    }

    /**
     * Picks the editor URL and the script to run once it loads, then starts DesignEditorActivity.
     * A null URL leaves it to the editor to use the project or project id arguments. The branches
     * are tried in order: in-editor blank or add-page, a new unrestricted design with a format, a
     * start page, and otherwise only a template script.
     */
    private fun loadEditorForProjectAndSetFormatAndParams(
        position: Int,
        item: Template,
        itemView: View?,
        format: LayoutFormat?,
        addPage: Boolean,
        project: Project?,
        previewOverrideUrl: String?,
        blankTemplateOrGrid: Boolean,
        editorParams: JSONObject?,
        projectId: String?,
        startAtPage: Int?,
        folderId: Long,
        useCredit: Boolean,
        skipViewer: Boolean
    ) {
        logDebug("PickTemplate: loadEditorForProjectAndSetFormatAndParams: pid:${project?.remoteId}, params: $editorParams")
        logDebug("flow: ${getFlow()}, project: ${project?.remoteId}, format: ${format?.key}, params: $editorParams")
        var jsString: String? = null
        // Yields an empty string or a 1-based page_number entry for the script objects; example:
        // pageIndex 2 gives "'page_number': 3, ".
        val pageNumber = if (getFragment().pageIndex() < 0) "" else "'page_number': ${getFragment().pageIndex() + 1}, "
        val url: String?

        if (isInEditor() && (blankTemplateOrGrid || addPage)) {
            // Inside the editor the size falls back from the format to the project's first design
            // and then to 1024 by 1024 px.
            val width = format?.width ?: project?.designs?.firstOrNull()?.width ?: 1024
            val height = format?.height ?: project?.designs?.firstOrNull()?.height ?: 1024
            val unit = format?.unit ?: project?.designs?.firstOrNull()?.unit ?: "px"
            val size = "{ $pageNumber'size': {'width': $width, 'height': $height, 'unit': '$unit'} }"
            // A blank or grid page only adds a design; otherwise the template is applied after the
            // add promise resolves.
            jsString = if (blankTemplateOrGrid)
                "AppBridge.project.call('design', 'add', $size);"
            else
                "AppBridge.project.call('design', 'add', $size).then(function() { AppBridge.design.set('template', $editorParams); });"
            url = null
        } else if (!isRestricted() && projectId == null && format != null) {
            // Outside restricted mode, with no server-side design yet, the editor opens on a URL
            // instead of a project id.
            val baseUrl = Constants.webBaseUrl
            if (editorParams != null || addPage) {
                val size = "{ $pageNumber'size' : {'width': ${format.width}, 'height': ${format.height}, 'unit': '${format.unit}'} }"
                jsString = if (addPage && editorParams != null) {
                    // A format unknown to the app keeps the stage size of the project
                    val knownFormat = Dorderio.formatsRepository.getFlattenedFormats().firstOrNull {
                        it.id == format.id && it.height == format.height && it.width == format.width && it.unit == format.unit
                    }
                    // The flag has to be set before the script string below is built, because the
                    // string embeds editorParams' text at that moment.
                    if (knownFormat == null) editorParams.put("keep_stage_size", true)
                    "AppBridge.project.call('design', 'add', $size).then(function() { AppBridge.design.set('template', $editorParams); });"
                } else if (addPage) {
                    "AppBridge.project.call('design', 'add', $size);"
                } else {
                    "AppBridge.design.set('template', $editorParams);"
                }
                // Sent only when a script was built.
                Event("cmdEditorClearCache").send(0L)
                logMessage("jsString: $jsString")
            }
            // A fresh design opens the create page with the format's size; adding a page opens the
            // existing project, so a missing project is reported and the method stops.
            url = if (!addPage) {
                "${baseUrl}editor/create?d=dorderio&clean=true&width=${format.width}&height=${format.height}&unit=${format.unit}"
            } else {
                if (project == null) {
                    reportException(Exception("No project in loadEditorForProjectAndSetFormatAndParams add flow"))
                    getFragment().showError()
                    return
                }
                "${baseUrl}editor/?id=${project.remoteId}&clean=true"
            }
        } else if (startAtPage != null) {
            // A design created from a restricted template is opened and moved straight to the
            // chosen page.
            jsString = "AppBridge.editor.call('page', 'move_to', {'page_number' : $startAtPage} );"
            url = null
        } else {
            // Template parameters are applied here for non-restricted items, or for restricted
            // ones only in restricted mode when inside the editor or for a single-page template.
            if (editorParams != null && (item !is RestrictedTemplate || isRestricted() && (isInEditor() || item.pages?.size == 1))) {
                jsString = "AppBridge.design.set('template', $editorParams);"
            }
            url = null
        }

        val restrictedTemplate = item as? RestrictedTemplate
        // Nothing is started once the fragment can no longer proceed; the preview lookup is
        // suspending, so it runs inside the fragment's coroutine.
        if (getFragment().canProceed()) {
            getFragment().launchInFragment {
                // An explicit override, such as an event's text, wins over the preview computed
                // from the item view.
                val previewUrl = previewOverrideUrl ?: getPreviewUri(itemView, position, item)?.toString()
                val pairs = arrayOf<Pair<String, Any?>>(
                    "argProject" to project?.serialize(),
                    "argProjectId" to projectId,
                    "argUrl" to url,
                    "argPreviewUrl" to previewUrl,
                    "argRestrictedTemplate" to restrictedTemplate?.toJsonString(),
                    "argLayoutFormat" to format?.toJsonString(),
                    "argEditorCurrentPage" to startAtPage,
                    "argOnEditorLoadedJsStringToRun" to jsString,
                    "argFolderId" to folderId,
                    "argUseCredit" to useCredit,
                    "argBlankTemplateOrGrid" to blankTemplateOrGrid,
                    "argSkipViewer" to skipViewer
                )
                getFragment().activity?.let { createIntent(it, DesignEditorActivity::class.java, *pairs) }
                    ?.let { getFragment().startActivity(it) }
            }
        }
    }

    /**
     * Handles bus events. Position-based events compare the item at event.number with
     * event.longValue, so a list that has changed since the event was sent does not act on a
     * different item.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyOwnedTemplatesChanged" -> notifyOwnedTemplatesChanged()

            "cmdStartTemplateAutomationActivity" -> if (getFragment().isActiveScreen && event.flag != true) {
                val item = getItems().getOrNull(event.number)
                if (item is RestrictedTemplate && item.id == event.longValue) {
                    // Premium templates need a pro user; others open the automation screen with
                    // the campaign id and title when a campaign exists.
                    if (item.isPremium && !isProUser()) {
                        getFragment().activity.openUpgrade("Automate premium template")
                    } else {
                        val campaign = getCampaign(item)
                        val pairs = arrayOf<Pair<String, Any?>>(
                            "argTemplateId" to item.id,
                            "argCampaignId" to campaign?.id,
                            "text" to campaign?.title
                        )
                        getFragment().activity?.let { createIntent(it, TemplateAutomationActivity::class.java, *pairs) }
                            ?.let { getFragment().startActivity(it) }
                    }
                }
            }

            "cmdUseCreditOnTemplate" -> if (event.number == hashCode()) {
                // The event's template is used, else the screen's restricted template; with
                // neither the event is ignored.
                val item = event.data as? Template ?: getRestrictedTemplate() ?: return
                val page = event.extra as? Int
                // event.extra is a 0-based page among restricted templates. Example: page 2 over
                // [D, R, R, R] skips one other item, giving position 3.
                val itemPosition = if (getRestrictedTemplate() != null && page != null) {
                    var index = page
                    if (getRestrictedTemplate() != null) {
                        // Turn the page number into a list position by skipping the items that aren't restricted templates
                        var restrictedCount = 0
                        var otherCount = 0
                        while (restrictedCount < page) {
                            if (getItems()[restrictedCount + otherCount] is RestrictedTemplate) restrictedCount++
                            else otherCount++
                        }
                        index += otherCount
                    }
                    index
                } else null
                // Without a page the item's own index is used; -1 means it is not in the list and
                // nothing happens.
                val position = itemPosition ?: getItems().indexOf(item)
                if (position > -1) {
                    selectTemplate(
                        position,
                        item,
                        previewOverrideUrl = event.text,
                        useCreditStartingOnPage = max(1, if (page != null) page + 1 else -1)
                    )
                }
            }

            "cmdOpenTemplateEdit" -> if (getFragment().isActiveScreen) {
                val item = getItems().getOrNull(event.number)
                if (item is RestrictedTemplate && item.id == event.longValue) {
                    // A true event flag asks to skip the viewer.
                    select(null, event.number, item, skipViewer = event.flag == true)
                }
            }
        }
    }

    /**
     * Decides what a tap on a template does. The branches are checked in order, and the first that
     * matches wins. Some branches load data asynchronously and then call select again with the
     * loaded restrictions or purchase state, so a later pass takes a different branch. Failures
     * other than cancellation are reported with the view, position and list size.
     */
    fun select(
        v: View?,
        position: Int,
        item: Template,
        restrictions: JSONObject? = getDefaultParams(),
        showOptions: Boolean = false,
        skipViewer: Boolean = false
    ) {
        try {
            val format = getFormatOf(item)
            // A locked screen only shows the locked dialog, whatever the item is.
            if (isLocked()) {
                getFragment().activity.showLockedDialog("Pick locked template", null)
            } else if (!opensInDorderioApp() && item is RestrictedTemplate && !isInEditor() && isRestricted() && restrictions == null &&
                (item.isMultiPage || item.hasPermissions)
            ) {
                // The template's permissions are needed before it can be used
                getFragment().setProgressVisibility(View.VISIBLE)
                // The permissions are broadcast as cmdRestrictionsLoaded, then select runs again
                // with them as restrictions, so this branch cannot repeat. With showOptions the
                // options event is sent instead.
                FirestarterK<JSONObject>(
                    getFragment().lifecycleScope,
                    "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(brandCompanyId(), item.id),
                    apiVersion = Constants.apiVersion
                ) { response ->
                    getFragment().setProgressVisibility(View.GONE)
                    val permissions = response.result
                    if (permissions != null) {
                        Event("cmdRestrictionsLoaded", data = permissions, longValue = item.id).send(0L)
                        if (showOptions) {
                            val campaign = getCampaign(item)
                            Event(
                                "cmdShowTemplateOptions",
                                text = campaign?.id,
                                number = position,
                                data = item.isEditable,
                                flag = campaign?.isAutomated,
                                longValue = item.id
                            ).send(0L)
                        } else {
                            select(v, position, item, permissions, showOptions, skipViewer)
                        }
                    } else {
                        getFragment().showError()
                    }
                }
            } else if (!opensInDorderioApp() && item is RestrictedTemplate && !isInEditor() && item.isMultiPage &&
                (!isRestricted() || hasPermission("function_add_page", restrictions)) &&
                (getFragment().screen == Screen.GENERATED_TEMPLATES || getFlow() != PickTemplateFlow.CREATE ||
                    item.isPremium && !hasPremium() && !Cache.purchasedTemplates.contains(item.id) && (format == null || !format.isUnlocked))
            ) {
                // Multi-page restricted templates go to the viewer in CREATE outside generated
                // templates. Otherwise the same screen type opens again for the template, with any
                // loaded restrictions as a string argument.
                if (getFragment().screen != Screen.GENERATED_TEMPLATES && getFlow() == PickTemplateFlow.CREATE) {
                    val pairs = arrayOf(
                        *getTemplateArguments(item, null, null, null).toPairs(),
                        "argRequiredCredit" to item.requiredCredits(format)
                    )
                    getFragment().activity?.let { createIntent(it, ViewerActivity::class.java, *pairs) }
                        ?.let { getFragment().startActivity(it) }
                } else {
                    getFragment().toolbarActivity()?.let { activity ->
                        val screenFragment = getFragment().screen!!.create()
                        screenFragment.withArguments(*getTemplateArguments(item, null, null, null).toPairs())
                        if (restrictions != null) {
                            screenFragment.ensureArguments().putString("argRestrictions", restrictions.toString())
                        }
                        activity.showScreen(screenFragment, R.id.container, Transition.OPEN, true, true)
                    }
                }
            } else if (!opensInDorderioApp() && !isRestricted() && item is DesignTemplate && isSignedIn() && item.isPremium && !hasPremium() &&
                !Cache.purchasedTemplates.contains(item.id) && (format == null || !format.isUnlocked)
            ) {
                // A premium design template not yet owned: credits (only when credit-based) and
                // expenses load in parallel, and checkCompletion acts once both flags are set.
                getFragment().setProgressVisibility(View.VISIBLE)
                // Starts as true when credits are not used, so only the expenses load is awaited.
                var creditLoaded = !isCreditBased()
                var expensesLoaded = false
                var ownedTemplatesHaveChanged = false
                var error = false

                // Called by both loads; it does nothing until both have finished, and shows
                // nothing once the fragment is no longer alive.
                fun checkCompletion() {
                    if (creditLoaded && expensesLoaded) {
                        getFragment().setProgressVisibility(View.GONE)
                    }
                    if (creditLoaded && expensesLoaded && getFragment().isAlive()) {
                        if (error) {
                            getFragment().showError()
                        } else if (Cache.purchasedTemplates.contains(item.id)) {
                            // The expenses load can mark the template as purchased, and then
                            // select runs again and reaches a non-premium branch.
                            select(v, position, item, restrictions, showOptions)
                        } else if (getFragment().screen != Screen.GENERATED_TEMPLATES && getFlow() == PickTemplateFlow.CREATE && item is RestrictedTemplate) {
                            val pairs = arrayOf(
                                *getTemplateArguments(item, null, null, null).toPairs(),
                                "argRequiredCredit" to item.requiredCredits(format)
                            )
                            getFragment().activity?.let { createIntent(it, ViewerActivity::class.java, *pairs) }
                                ?.let { getFragment().startActivity(it) }
                        } else if (creditBalance() < item.requiredCredits(format)) {
                            // Too few credits: the shortfall is tracked with the format key or
                            // format id and the template key, name or id, and the upgrade screen
                            // opens.
                            Analytics.track(
                                "Insufficient credits for template",
                                mapOf(
                                    "format" to (format?.key ?: item.formatId.toString()),
                                    "template" to ((item as? RestrictedTemplate)?.templateKey ?: item.name ?: item.id.toString())
                                )
                            )
                            getFragment().toolbarActivity()?.openUpgrade("Pick premium template")
                        } else if (isCreditBased()) {
                            // Enough credits: the available credit screen offers to spend them (its
                            // cmdUseCreditOnTemplate selects the template) or to upgrade.
                            getFragment().lifecycleScope.launchCatching {
                                // The explicit receiver calls the interface's four-argument
                                // checkCompletion rather than this local function.
                                this@TemplateActions.checkCompletion(v, position, item, format)
                            }
                        } else {
                            getFragment().toolbarActivity()?.openUpgrade("Pick premium template")
                        }
                    }
                    // Listeners are told about changed owned templates only after both loads,
                    // whatever the other outcome.
                    if (creditLoaded && expensesLoaded && ownedTemplatesHaveChanged) {
                        Event("cmdNotifyOwnedTemplatesChanged").send(0L)
                    }
                }

                // The expenses load runs in the activity's scope rather than the fragment's;
                // checkCompletion's isAlive check covers a fragment that is gone by then.
                getFragment().activity?.lifecycleScope?.launch {
                    val expenses = getExpensesRepository().load()
                    if (!expenses.success) error = true
                    ownedTemplatesHaveChanged = expenses.ownedTemplatesChanged
                    expensesLoaded = true
                    checkCompletion()
                }

                if (!creditLoaded) {
                    getFragment().toolbarActivity()?.loadCredits { credit ->
                        if (credit == null) error = true
                        creditLoaded = true
                        checkCompletion()
                    }
                }
            } else if (!opensInDorderioApp() && item is GridTemplate && item.photos.length() == 0) {
                // An empty grid opens the grid templates screen with the same arguments minus the
                // template entries, so the grid's templates can be listed.
                val arguments = getTemplateArguments(item, null, null, null).toMutableMap()
                arguments.remove("argTemplate")
                arguments.remove("argRestrictedTemplate")
                getFragment().toolbarActivity()?.let { activity ->
                    val screenFragment = Screen.GRID_TEMPLATES.create()
                    screenFragment.withArguments(*arguments.toPairs())
                    activity.showScreen(screenFragment, R.id.container, Transition.OPEN, true, true)
                }
            } else {
                // The remaining cases run in a coroutine so the suspending preview lookup and app
                // checks can happen off the tap.
                getFragment().lifecycleScope.launchCatching {
                    // When templates open in the external app and it is installed, a create deep
                    // link is sent to it, preferring App.DORDERIO_PRO. Example path: campaign 5,
                    // format 7 gives "create/campaign/5/format/7".
                    if (opensInDorderioApp() && (format != null || item is DesignTemplate)) {
                        val activity = getFragment().activity
                        if (activity != null && (App.DORDERIO.isInstalled(activity) || App.DORDERIO_PRO.isInstalled(activity))) {
                            val path = if (format != null) {
                                "campaign/${format.campaignId}/format/${format.id}"
                            } else {
                                "format/${(item as DesignTemplate).formatId}"
                            }
                            val intent = Intent(Intent.ACTION_VIEW, "${Constants.webBaseUrl}create/$path".asUri())
                            val usePro = getFragment().activity?.let { App.DORDERIO_PRO.isInstalled(it) } ?: false
                            intent.setPackage((if (usePro) App.DORDERIO_PRO else App.DORDERIO).packageName)
                            getFragment().startActivity(intent)
                            return@launchCatching
                        }
                    }

                    // Signed-in users get the options event or go straight into selectTemplate;
                    // everyone else is sent to the viewer with the template arguments.
                    if (!opensInDorderioApp() && isSignedIn()) {
                        if (showOptions) {
                            val campaign = getCampaign(item)
                            // The cast means showOptions is only used with restricted templates
                            // here.
                            val templateId = (item as RestrictedTemplate).id
                            Event(
                                "cmdShowTemplateOptions",
                                text = campaign?.id,
                                number = position,
                                data = item.isEditable,
                                flag = campaign?.isAutomated,
                                longValue = templateId
                            ).send(0L)
                        } else {
                            // Credits are charged only for a premium, unowned, locked design
                            // template seen by a signed-in user without premium; otherwise 0.
                            val credits = if (item is DesignTemplate && isSignedIn() && item.isPremium && !hasPremium() &&
                                !Cache.purchasedTemplates.contains(item.id) && (format == null || !format.isUnlocked)
                            ) item.requiredCredits(format) else 0
                            selectTemplate(position, item, v, format, restrictions, credits, skipViewer = skipViewer)
                        }
                    } else {
                        val pairs = getTemplateArguments(item, null, null, null).toPairs()
                        getFragment().activity?.let { createIntent(it, ViewerActivity::class.java, *pairs) }
                            ?.let { getFragment().startActivity(it) }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reportException(Exception("view: ${getFragment().view}, position: $position, items.size: ${getItems().size}", e))
            getFragment().toolbarActivity()?.handleError(throwable = e)
        }
    }

    /**
     * Stores the numeric version id for dataKey when the endpoint name is the versioned API. It
     * returns null when skipped, when the id is not numeric, or when no storage exists. Example:
     * "123?x=1" stores 123.
     */
    fun saveTemplatesApi(dataKey: String, templatesApi: Pair<String, String>): Unit? {
        if (templatesApi.second != Constants.versionedApi) return null
        return try {
            Config.storage?.putLong(templatesApi.first.substringBefore('?').toLong(), dataKey)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logWithPriority(5, e)
            null
        }
    }

    /**
     * @return whether the server's template version is newer than the one stored for [dataKey],
     * or `null` if the versions can't be compared.
     */
    fun isNewerVersion(dataKey: String, payingList: Boolean, format: LayoutFormat?, campaignId: Long?): Boolean? {
        // Paying lists, and lists with no campaign whose format is missing or is the collage
        // collection, have no comparable version.
        if (payingList || campaignId == null && (format == null || format.key == "COLLAGE_COLLECTION"))
            return null

        // The shared Dorderio catalogue is checked when all templates are shown and the app uses
        // Dorderio templates; otherwise the brand's own company is checked.
        val companyId = if (isShowAll() && usesDorderioTemplates()) "dorderio" else brandCompanyId()
        val url = if (format != null)
            "brand/companies/%1\$s/formats/%2\$s/templates?consume".format(companyId, format.id)
        else
            "brand/companies/%1\$s/campaigns/%2\$s/templates?consume".format(companyId, campaignId)

        // The resolved pair holds the version id first and the API name second.
        val (versionId, apiName) = Dorderio.versionedEndpointsRepository.resolveEndpoint(url, "")

        if (apiName != Constants.versionedApi) return null
        return try {
            // A missing stored value counts as 0, so any positive server version is newer.
            // Example: stored 120, server "125?…" gives true.
            versionId.substringBefore('?').toLong() > (Config.storage?.getLong(dataKey) ?: 0L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logWithPriority(5, e)
            null
        }
    }
}
