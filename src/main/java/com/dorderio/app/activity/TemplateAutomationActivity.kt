/*
 * Runs a paged form in which the user fills a template's, collection's or workspace's placeholders
 * and then submits them so the content is created automatically. The top-level suspend helpers
 * load the company, campaign, template, assets, user details and placeholder assets concurrently
 * through asyncAll, and the top-level fetchData turns the results into sections. The activity's
 * own fetchData first checks Cache and fetches only what is missing on the IO dispatcher;
 * onDataFetched then stores the sections and rebuilds the pager, one page per section at the same
 * index. A forward move validates the current page, and the last page starts the submit chain:
 * submitWhenAllImagesResized, then submitWhenAllImagesAccessible, then submit. Ids, the validated
 * page index and the MLS selection are saved in onSaveInstanceState and read back in onCreate.
 */
package com.dorderio.app.activity

import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.UI
import com.dorderio.core.util.asyncAll
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.fragments.create.TemplatePlaceholdersHost
import com.dorderio.app.fragments.create.TemplatePlaceholdersPage
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BrandKitAsset2
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.model.MlsResult
import com.dorderio.app.model.Placeholder
import com.dorderio.app.model.TemplatePlaceholderResizeImage
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.model.TemplatePlaceholderSection
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.errorDescription
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getFirebaseToken
import com.dorderio.app.utilities.getLanguageCode
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingDefaultTimeout
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.widget.SwipeDirection
import com.dorderio.app.widget.SwipingDelegate
import com.dorderio.app.widget.SwitchableViewPager
import com.dorderio.app.widget.progressFab.ProgressFab
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.putValue
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.string
import com.dorderio.core.base.stringValue
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getJson
import com.dorderio.core.util.isAlive
import com.dorderio.app.utilities.getActiveCompanyIdLong
import com.dorderio.core.util.argumentsNeedingWorkaround
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.launchSafely
import com.dorderio.core.base.notificationManager
import com.dorderio.core.util.lockOrientation
import com.dorderio.core.util.logD
import com.dorderio.core.util.logException
import com.dorderio.core.util.logW
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toJsonRequestBody
import com.dorderio.core.util.putJson
import com.dorderio.core.util.setIndex
import com.dorderio.core.util.setSearchText
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.core.util.unlockOrientation
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import com.dorderio.core.util.withArgs
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Fetches the content assets of the activity's brandKitContext. Only the response's success flag
 * is checked here. An unsuccessful fetch throws, so the caller counts this load as failed.
 */
private suspend fun TemplateAutomationActivity.loadAssets() {
    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, this).apply {
        if (!success)
            throw IllegalStateException("No assets found")
    }
}

/**
 * Writes the campaign JSON into the shared Ref, so the caller can read it once every concurrent
 * load has finished. Null data, or data that is not a JSONObject, throws instead.
 */
private suspend fun TemplateAutomationActivity.loadCampaign(campaignObject: Ref.ObjectRef<JSONObject?>) {
    repository.fetchCampaign(campaignId, true, getActiveCompanyId()).apply {
        campaignObject.element = (data as? JSONObject) ?: let {
            throw IllegalStateException("No campaign found")
        }
    }
}

/**
 * Loads the customisation of the company named by workspaceId. The response itself may be null
 * (this?.data); a null response and non-object data both throw.
 */
private suspend fun TemplateAutomationActivity.loadCompany(companyObject: Ref.ObjectRef<JSONObject?>) {
    repository.api.getCompanyCustomisation(workspaceId).apply {
        companyObject.element = (this?.data as? JSONObject) ?: let {
            throw IllegalStateException("No company found")
        }
    }
}

/**
 * Only a null result counts as a failure. The fetched value is not kept here.
 */
private suspend fun TemplateAutomationActivity.loadPlaceholderAssets() {
    (repository.fetchUserPlaceholderAssets() ?: throw IllegalStateException("No user placeholder assets found"))
}

/**
 * Loads the template and, when campaignId is still unknown (negative), resolves the campaign
 * through the template's format. For example, with campaignId -1 and a template whose format maps
 * to a campaign, both templateObject and campaignObject end up filled.
 */
private suspend fun TemplateAutomationActivity.loadTemplate(templateObject: Ref.ObjectRef<JSONObject?>, campaignObject: Ref.ObjectRef<JSONObject?>) {
    // A missing template is recorded here rather than thrown at once, so the campaign steps below
    // still run when they can. It is raised only at the end.
    var exception: Throwable? = null

    val template = repository.api.getCompanyTemplate(templateId, true, getActiveCompanyId()).apply {
        // The data is stored before the error check, so the Ref holds whatever the server
        // returned, even null.
        templateObject.element = data

        // For statuses 400–402, 404 and 500 this hides the progress and shows the blocking error
        // on the main thread; loading continues either way.
        checkMajorError("template", status)

        data ?: let {
            exception = IllegalStateException("No template found")
        }
    }
    val templateJson = template.data

    if (templateJson != null && campaignId < 0L) {
        // The campaign is not known yet, so it is looked up through the template's format
        val formatId = templateJson.optLong("format").takeIf { it >= 0L } ?: throw IllegalStateException("No format found")
        // The path takes the active company id and the format id in that order. The response is
        // expected to carry the format's campaign_id.
        val format = repository.request(
            "brand/companies/%1\$s/formats/%2\$s".format(getActiveCompanyId(), formatId),
            baseUrl = ServerConfig.apiUrl()
        )

        // The activity's own campaignId is overwritten, so automationType and every later load use
        // the campaign found through the format.
        campaignId = (format.data as JSONObject?)?.optLong("campaign_id") ?: 0L

        campaignId.takeIf { it >= 0L } ?: throw IllegalStateException("No campaign found")

        // This is the only place that fills campaignObject on this path, because fetchData starts
        // loadCampaign only when campaignId was already non-negative.
        repository.fetchCampaign(campaignId, true, getActiveCompanyId()).apply {
            campaignObject.element = data

            checkMajorError("collection", status)
        }
    } else if (campaignId < 0L)
        throw IllegalStateException("No campaign found")

    // The template error is thrown last, after an already-known campaign has been fetched.
    exception?.let { throw it }
}

private suspend fun TemplateAutomationActivity.loadUserDetails() {
    // Any result other than a Success with non-null data counts as an error. A Fail, a Success
    // whose data is null, and any other response type all make the as? chain yield null.
    val error = networkClient.fetchUserDetails().let { it is UserDetailsResponse.Fail || (it as? UserDetailsResponse.Success)?.result?.data == null }

    if (error)
        throw IllegalStateException("No user details found")
}

/**
 * Each true flag skips its load, and skipped loads are passed to asyncAll as null. Content assets
 * reload whenever isInCompanyFlow holds, whatever their flag says. All UI work afterwards runs on
 * the UI context.
 */
private suspend fun TemplateAutomationActivity.fetchData(
    customizationCompanyLoaded: Boolean,
    campaignLoaded: Boolean,
    templateLoaded: Boolean,
    contentAssetsLoaded: Boolean,
    userDetailsLoaded: Boolean,
    userPlaceholderAssetsLoaded: Boolean,
    companyObject: Ref.ObjectRef<JSONObject?>,
    campaignObject: Ref.ObjectRef<JSONObject?>,
    templateObject: Ref.ObjectRef<JSONObject?>
) {
    // The started loads run concurrently. Their failures come back as the errors list, which must
    // be empty for the sections to be built.
    val errors = asyncAll(
        if (!customizationCompanyLoaded) suspend { loadCompany(companyObject) } else null,
        if (!campaignLoaded && campaignId >= 0L) suspend { loadCampaign(campaignObject) } else null,
        if (!templateLoaded) suspend { loadTemplate(templateObject, campaignObject) } else null,
        if (!contentAssetsLoaded || isInCompanyFlow) suspend { loadAssets() } else null,
        if (!userDetailsLoaded) suspend { loadUserDetails() } else null,
        if (!userPlaceholderAssetsLoaded) suspend { loadPlaceholderAssets() } else null
    )

    if (errors.isEmpty()) {
        try {
            // The campaign JSON is preferred, and the company JSON is used when no campaign was
            // loaded. If neither exists, the !! throws and the catch below shows the same error as
            // a failed load.
            val theCampaignObject = campaignObject.element ?: companyObject.element!!
            // A null result means there are no placeholders, which leads to showNoPlaceholders.
            val templateCustomizations = formPlaceholderSections(theCampaignObject, templateObject.element)

            if (templateCustomizations != null) {
                // In the company flow, a section preset to MLS needs the active company's
                // mlsTitleFields and mlsSearchTypes. If either is missing, the company list is
                // fetched again to obtain them.
                if (templateCustomizations.any { it.presetType == TemplatePlaceholdersGroupType.MLS } && isInCompanyFlow
                    && (getActiveCompany()?.mlsTitleFields == null || getActiveCompany()?.mlsSearchTypes == null)
                ) {
                    // The match is made by the active company's long id. No match gives null,
                    // which is still passed on to onCompanyLoaded.
                    val company = repository.fetchCompanies(false).data?.firstOrNull { it.id == getActiveCompanyIdLong() }

                    withContext(UI) {
                        onCompanyLoaded(company, templateCustomizations)
                    }
                } else withContext(UI) {
                    onActiveCompanyLoaded(templateCustomizations)
                }
            } else withContext(UI) {
                showNoPlaceholders()
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so that cancelling the coroutine is not reported to the
            // user as a loading error.
            if (t is CancellationException)
                throw t

            Logger2.log(6, t)

            withContext(UI) {
                // The same error handler runs as when any of the concurrent loads fails.
                FetchDataShowError(this@fetchData)()
            }
        }
    } else {
        withContext(UI) {
            FetchDataShowError(this@fetchData)()
        }
    }
}

/**
 * One pager page exists per entry of sections, and pages, fragments and sections share the same
 * index. The SwipingDelegate decides swipes through canNavigate, TemplatePlaceholdersHost serves
 * placeholders per page, and OnlineSearchBox supplies the search views below.
 */
class TemplateAutomationActivity : Hilt_TemplateAutomationActivity(), SwipingDelegate, TemplatePlaceholdersHost, OnlineSearchBox {

    /**
     * Used by the activity's loaders and submit steps, and by Placeholder.resize for its request.
     */
    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var networkClient: UserRepository

    /**
     * Set only by submitWhenAllImagesResized. While it is true, setMainProgressVisibility locks
     * the orientation on VISIBLE, and on any other visibility it unlocks and clears the flag.
     */
    private var isSubmitting = false
    /**
     * Saved and restored. When it is true at creation, the main progress is shown straight away.
     */
    var autoCreateInProgress = false
    /**
     * Set from a matching cmdAutomationSuccess message for a template. A later success event whose
     * text equals it finishes the activity.
     */
    private var projectId: String? = null
    /**
     * -1 until an automation message for this campaign supplies a folder id. A success event whose
     * delay equals this value finishes the activity.
     */
    var folderId = -1L
    /**
     * While negative, a workspace submit first creates the company (see submit), and onSubmitFail
     * reports failures with the create_workspace reason.
     */
    var companyId = -1L
    /**
     * A negative value means no template. onCreate finishes the activity when templateId,
     * campaignId and workspaceId are all absent.
     */
    var templateId = -1L
    var campaignId = -1L
    /**
     * An empty value means this is not a workspace automation. A non-empty one makes
     * automationType WORKSPACE whatever the ids are.
     */
    override var workspaceId: String = ""
    /**
     * The highest page index already validated. Pages at or below it are validated again when
     * their fragment is recreated, and they skip the empty-fields warning.
     */
    private var lastValidatedPageIndex = -1
    /**
     * Keeps the empty-fields warning to a single showing, including across recreation through the
     * saved state.
     */
    private var seenWarning = false
    /**
     * Read by onSubmitFail: once it is true, a network error shows the contact dialog instead of
     * the retry dialog.
     */
    var hasShownConnectionError = false
    /**
     * Handed as JSON arguments only to pages that have placeholders (see insertPage).
     */
    var mlsImages: List<MlsResult.ImageUrls>? = null
    var mlsResultId: String? = null
    /**
     * When it is set, the submit payload gains a metadata object carrying it as
     * external_reference.
     */
    var mlsResultKey: String? = null
    /**
     * A key of the active company's mlsSearchTypes. It defaults to the first key when unset, in
     * onDataFetched and fillPager.
     */
    private var searchType: String? = null
    /**
     * MLS search text. Screen.MLS is enabled only while it is non-empty, and empty text from a
     * search event is stored as null.
     */
    var searchText: String? = null
    /**
     * Null until it is read from Cache or fetched. fillPager adds one page per entry, and
     * fillPlaceholderValues writes into its placeholders.
     */
    var sections: List<TemplatePlaceholderSection>? = null

    /** The campaign's or company's name, as the screen's starters pass it ("text"). */
    val campaignOrCompanyName: String? get() = intent.getStringExtra("text")

    /**
     * Fixed when the activity object is constructed. It chooses which brand kit's contents are
     * fetched and read for placeholder values.
     */
    val brandKitContext = if (isInCompanyFlow()) BrandKitContext.COMPANY_ASSETS else BrandKitContext.USER_ASSETS

    /**
     * Workspace takes precedence, then a missing template. For example, workspaceId "" with
     * templateId -1 gives COLLECTION, and workspaceId "" with templateId 7 gives TEMPLATE.
     */
    val automationType: AutomationType
        get() = if (workspaceId.isNotEmpty()) AutomationType.WORKSPACE
        else if (templateId < 0L) AutomationType.COLLECTION
        else AutomationType.TEMPLATE

    override val layoutRes: Int get() = R.layout.activity_template_automation

    /**
     * Null when selectedPage is outside pages, for example before any page has been added.
     */
    override val shownSearchPage: PagerScreen? get() = pages.getOrNull(selectedPage)

    val pagerType: Int get() = 1

    /**
     * Each of the four search views is nullable, so callers must work when the layout lacks them.
     */
    override val searchField: TextInputEditText? get() = findViewCached(ViewIds.etOnlineSearch) as TextInputEditText?
    override val searchLayout: RelativeLayout? get() = findViewCached(ViewIds.rlSearch) as RelativeLayout?
    override val clearButton: ImageView? get() = findViewCached(ViewIds.bClear) as ImageView?
    override val searchSettingsButton: ImageView? get() = findViewCached(ViewIds.bSearchSettings) as ImageView?

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Any result for request 9201 closes the activity, whatever its resultCode is.
            requestCode == 9201 -> finish()
        }
    }

    /**
     * All fields are restored before super.onCreate is called, so the base class's setup already
     * runs with the restored ids and search state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Comparing with == true turns a missing bundle or key into false.
        autoCreateInProgress = savedInstanceState?.getBoolean("AUTO_CREATE_IN_PROGRESS") == true

        projectId = savedInstanceState?.getString("argProjectId")
        folderId = savedInstanceState?.getLong("argFolderId", folderId) ?: folderId
        companyId = savedInstanceState?.getLong("argCompanyId", companyId) ?: companyId
        // With a saved bundle the id comes from it, and onSaveInstanceState always writes it
        // there. The intent extra is read only on a fresh start.
        templateId = savedInstanceState?.getLong("argTemplateId") ?: intent.getLongExtra("argTemplateId", templateId)
        // Every starter passes the campaign's id as it holds it: its text.
        campaignId = savedInstanceState?.getLong("argCampaignId") ?: intent.getStringExtra("argCampaignId")?.toLongOrNull() ?: campaignId
        // Taken from the intent on every creation, because the workspace id is not part of the
        // saved state.
        workspaceId = intent.getStringExtra("argOnboardingWorkspaceForCustomization") ?: workspaceId

        // Retrieve the last validated page index
        lastValidatedPageIndex = savedInstanceState?.getInt("last_validated_page_index") ?: -1
        seenWarning = savedInstanceState?.getBoolean("seen_warning") == true

        // In the saved bundle, "text" holds searchText. This is separate from the intent extra
        // "text" that campaignOrCompanyName reads.
        searchText = savedInstanceState?.getString("text")
        searchType = savedInstanceState?.getString("argSearchType")
        mlsImages = savedInstanceState?.getJson<List<MlsResult.ImageUrls>>("argMlsImages")
        mlsResultId = savedInstanceState?.getString("argMlsResultId")
        mlsResultKey = savedInstanceState?.getString("argMlsResultKey")

        super.onCreate(savedInstanceState)

        // Without any template, campaign or workspace there is nothing to automate, so the
        // activity closes before any view is wired.
        if (workspaceId.isEmpty() && campaignId < 0 && templateId < 0) {
            finish()
            return
        } else if (savedInstanceState == null)
            // Logged only on first creation, not on recreation. The id is the template id, the
            // campaign id or the workspace id, depending on automationType, and workspaces add a
            // reason that defaults to "Warm start".
            Analytics.logEventWithData("Started ${automationType.nameLowercase} automation", mutableMapOf("id" to if (automationType == AutomationType.TEMPLATE) templateId.toString() else if (automationType == AutomationType.COLLECTION) campaignId.toString() else workspaceId).apply {
                if (automationType == AutomationType.WORKSPACE) {
                    this["reason"] = intent.getStringExtra("argReason") ?: "Warm start"
                }
            })

        val pager = findViewCached(ViewIds.vp) as SwitchableViewPager

        // With this activity as delegate, the pager asks canNavigate before letting a swipe
        // through.
        pager.setSwipingDelegate(this@TemplateAutomationActivity)
        pager.setAllowedSwipeDirection(SwipeDirection.BOTH)

        // Confirming the empty-fields warning marks the next page as validated. For example,
        // selectedPage 1 of 3 pages gives 2, and on the last page 2 coerceAtMost keeps it at 2.
        supportFragmentManager.setFragmentResultListener("TemplatePlaceholdersWarning_request", this) { _, _ ->
            if (selectedPage >= 0) {
                lastValidatedPageIndex = (selectedPage + 1).coerceAtMost(pages.lastIndex)
            }
        }

        if (autoCreateInProgress) {
            setMainProgressVisibility(View.VISIBLE)
        }
    }

    /**
     * When the search box is visible and still empty, it gets focus 300 ms after it has been laid
     * out.
     */
    override fun onResume() {
        super.onResume()

        if (searchLayout?.isVisible == true && searchText.isNullOrEmpty()) {
            searchField?.onLaidOut {
                runDelayed(300L, SearchBoxFocusLambda(this@TemplateAutomationActivity, this))
            }
        }

        // Subscribed only while the activity is resumed. onPause unsubscribes before calling
        // super.
        PendingDesignWsPinger.subscribe(this, true)
    }

    override fun onPause() {
        PendingDesignWsPinger.unsubscribe()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The typed placeholder values are also written to the user preferences, so a fresh start
        // can refill them.
        cacheValuesLocally()
        outState.putBoolean("AUTO_CREATE_IN_PROGRESS", autoCreateInProgress)
        outState.putLong("argFolderId", folderId)
        outState.putLong("argCompanyId", companyId)
        outState.putString("argProjectId", projectId)
        outState.putLong("argCampaignId", campaignId)
        outState.putLong("argTemplateId", templateId)
        outState.putInt("last_validated_page_index", lastValidatedPageIndex)
        outState.putBoolean("seen_warning", seenWarning)
        outState.putString("text", searchText)
        outState.putString("argSearchType", searchType)
        outState.putString("argMlsResultId", mlsResultId)
        outState.putString("argMlsResultKey", mlsResultKey)
        // Written only when it is non-null; onCreate's getJson then restores null.
        mlsImages?.let { outState.putJson("argMlsImages", it, MlsResultListTokenB()) }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // onPageChanged is called here, so updatePageControls runs with addListeners = true and
        // does not call it a second time.
        onPageChanged(position, pages[position], fragments[position])

        updatePageControls(position, addListeners = true)

        if (searchLayout?.isVisible == true && searchText.isNullOrEmpty()) {
            // The !! assumes the search field exists whenever its layout is visible.
            showKeyboard(searchField!!)
        }
    }

    /**
     * Pages that are not placeholder pages always allow swiping. A placeholder page blocks it only
     * while hasErrors() returns true.
     */
    override fun canNavigate() = (fragments[selectedPage] as? TemplatePlaceholdersPage)?.hasErrors() != true

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // The search layout starts hidden; a page that needs search makes it visible again.
        searchLayout?.apply { isVisible = false }

        super.onCreateFromBundle(savedInstanceState)

        initSearch()
        (findViewCached(ViewIds.ivDismiss) as ImageView).setOnClickListener { finish() }
        (findViewCached(ViewIds.bBack) as Button).setOnClickListener { previousPage() }
        (findViewCached(ViewIds.bSkip) as Button).setOnClickListener { nextPage() }
        (findViewCached(ViewIds.progressFab) as ProgressFab).setOnClickListener { validateAndProceed() }
        // The refresh button is optional in the layout, hence the nullable lookup.
        findViewById<View>(R.id.bRefresh)?.setOnClickListener { onRefresh() }

        searchLayout?.elevation = 0f

        searchField?.onTextChanged { s, _, _, _ ->
            // Only search once typing has paused: only text that has stayed unchanged for 500 ms is searched.
            runDelayed(500L, OnCreateViewSearchQuery(this, s.toString().trim()))
        }
    }

    /**
     * Hides the refresh button, then runs fetchData, which either fills values from Cache or
     * starts a background load, and then calls refresh().
     */
    fun onRefresh() {
        findViewById<View>(R.id.bRefresh)?.visibility = View.GONE
        fetchData()
        refresh()
    }

    /**
     * A recreated fragment for a page the user already passed is validated again, so its errors
     * show without another attempt to proceed.
     */
    override fun onPageFragmentCreated(position: Int, pageFragment: ScreenFragment) {
        if (lastValidatedPageIndex >= position) {
            (pageFragment as? TemplatePlaceholdersPage)?.validate()
        }
    }

    /**
     * Returns null when there are no placeholders. Placeholders come from configurationJson first;
     * json's own placeholders are used only for non-template automations. A placeholders
     * configuration in json means server-defined groups, otherwise default groups are used.
     */
    fun formPlaceholderSections(json: JSONObject, configurationJson: JSONObject?): ArrayList<TemplatePlaceholderSection>? {
        val placeholders = configurationJson?.optJSONObject("placeholders")
            ?: if (automationType == AutomationType.TEMPLATE) null else json.optJSONObject("placeholders")

        // Callers treat null as nothing to show: the activity's fetchData finishes, and the
        // top-level fetchData shows the no-placeholders state.
        if (placeholders == null || placeholders.length() == 0) {
            logW("No placeholders available, finishing activity")
            return null
        }

        // This mapping is overridden below by the configuration's own user_input_mappings when
        // those exist.
        var userInputMappings = json.optJSONObject("user_input_mappings")
        val configuration = json.optJSONObject("placeholders_configuration")

        return if (configuration != null) {
            val groups = configuration.optJSONObject("groups")
            configuration.optJSONObject("user_input_mappings")?.let { userInputMappings = it }
            // An empty object is used when neither JSON has mappings, so the per-type conversion
            // always receives a map.
            val mappings = userInputMappings ?: JSONObject()
            val placeholderConfigs = configuration.optJSONObject("placeholders")

            // Placeholders of every type key are flattened into one sequence, which constrainOnce
            // allows to be iterated only once.
            TemplatePlaceholderSection.parseSections(
                groups,
                placeholders.keys().asSequence().flatMap { type -> PlaceholdersForType(placeholders, placeholderConfigs, mappings)(type).orEmpty().asSequence() }.constrainOnce()
            ).filterTo(ArrayList()) { it.placeholders.isNotEmpty() || it.presetType.permittedAssetTypes.isEmpty() }
        } else {
            // Create and populate default groups
            TemplatePlaceholderSection.defaultSections().map { section ->
                section.placeholders = TemplatePlaceholderSection.copySection(
                    placeholders.keys()
                        .asSequence()
                        .flatMap { type -> UserMappingEntries(placeholders, userInputMappings)(type).orEmpty().asSequence() }
                        .constrainOnce()
                        .groupBy {
                            // An explicit groupId wins; otherwise TEXT goes to TEXT and IMAGE to
                            // MEDIA, and every other type goes to STYLE. For example, a LOGO
                            // placeholder without a groupId lands in the STYLE section.
                            it.config.groupId?.let { groupId -> TemplatePlaceholdersGroupType.fromId(groupId) }
                                ?: when (it.config.assetType) {
                                    TemplateAssetType.TEXT -> TemplatePlaceholdersGroupType.TEXT
                                    TemplateAssetType.IMAGE -> TemplatePlaceholdersGroupType.MEDIA
                                    else -> TemplatePlaceholdersGroupType.STYLE
                                }
                        }[section.presetType]?.sortedBy { it.config.key } ?: listOf()
                )

                // Each default section is returned with its placeholders sorted by key. Sections
                // left empty are dropped by the filter.
                section
            }.filterTo(ArrayList()) { it.placeholders.isNotEmpty() }
        }
    }

    /**
     * Returns false when everything is cached, after filling the values synchronously. Returns
     * true when a background load has started and onDataFetched will fill the pager later.
     * fillPager depends on this return value.
     */
    private fun fetchData(): Boolean {
        val type = automationType
        val isWorkspace = type == AutomationType.WORKSPACE
        val isCollection = type == AutomationType.COLLECTION

        if (sections == null)
            // The section cache is keyed by the template id, the campaign id as text, or the
            // workspace id, depending on the automation type.
            sections = when (type) {
                AutomationType.TEMPLATE -> Cache.templateAutomationSections[templateId.toString()] as List<TemplatePlaceholderSection>?
                AutomationType.COLLECTION -> Cache.collectionAutomationSections[campaignId.toString()] as List<TemplatePlaceholderSection>?
                AutomationType.WORKSPACE -> Cache.workspaceAutomationSections[workspaceId] as List<TemplatePlaceholderSection>?
            }

        var placeholdersJson: JSONObject? = null
        // Only campaigns are cached, so with a negative campaignId the automation always counts as
        // uncached for non-workspace types.
        var automationJson: JSONObject? = if (campaignId < 0L) null else Cache.campaignAutomationCache[campaignId.toString()] as JSONObject?
        var configurationJson: JSONObject? = null

        // Only workspaces need cached sections up front; other types can rebuild them from the
        // automation or placeholders JSON.
        val sectionsCached = !(isWorkspace && sections == null)
        // For example, a collection with cached automation JSON but no sections counts as
        // uncached, while a workspace always counts as cached.
        val automationCached = isWorkspace || automationJson != null && !(isCollection && sections == null)
        // Templates need both the automation and the sections cached. Workspaces and collections
        // never fetch placeholders on this account.
        val placeholdersCached = isWorkspace || isCollection || automationCached && sections != null
        // A locked library is never fetched (its contents stay unread), so there is nothing to wait for.
        val brandKitCached = isWorkspace || getBrandKitContents(brandKitContext) != null || !isLibraryUnlocked()
        val detailsCached = Cache.getDetails() != null
        // A missing brand kit asset map matters only in the company flow.
        val brandKitAssetsCached = !(Cache.brandKitCacheMap == null && isInCompanyFlow())

        // When everything is in memory, the values are filled straight from the caches and no
        // progress is shown.
        if (sectionsCached && automationCached && placeholdersCached && brandKitCached && detailsCached && brandKitAssetsCached) {
            fillPlaceholderValues(null)
            return false
        }

        // Progress is shown and the buttons hidden until onDataFetched restores them.
        setMainProgressVisibility(View.VISIBLE)

        (findViewCached(ViewIds.llButtons) as LinearLayout).visibility = View.INVISIBLE

        lifecycleScope.launch(ioDispatcher) {
            if (!automationCached) {
                val result = repository.fetchAutomation(type, templateId, campaignId)
                val json = result.result as? JSONObject
                // Without automation JSON the load stops here. checkMajorError hides the progress
                // and shows the error only for its listed statuses.
                if (json == null) {
                    checkMajorError("fetch_${type.nameLowercase}_${result.status}", result.status)
                    return@launch
                }
                automationJson = json
                // The automation JSON is cached only when there is a campaign id to key it by.
                if (campaignId >= 0L) Cache.campaignAutomationCache[campaignId.toString()] = json
            }

            // Placeholders and their configuration are fetched together. Either may be null, and
            // formPlaceholderSections handles a null configuration.
            if (!sectionsCached || !placeholdersCached) {
                placeholdersJson = repository.fetchPlaceholders(type, templateId, campaignId, workspaceId).result as? JSONObject
                configurationJson = repository.fetchPlaceholdersConfiguration(type, templateId, campaignId, workspaceId).result as? JSONObject
            }

            // The result is not read here. fillPlaceholderValues later reads brand kit contents
            // through getBrandKitContents and Cache.brandKitCacheMap.
            if (!brandKitCached || !brandKitAssetsCached) {
                repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, this@TemplateAutomationActivity)
            }

            if (!detailsCached) {
                networkClient.fetchUserDetails()
            }

            // Cached sections win. Otherwise the placeholders JSON is preferred over the
            // automation JSON. No source, or no placeholders, gives null, and the activity
            // finishes.
            val fetchedSections = sections ?: (placeholdersJson ?: automationJson)?.let { formPlaceholderSections(it, configurationJson) }

            withContext(mainDispatcher) {
                if (fetchedSections != null) onDataFetched(fetchedSections, getActiveCompany())
                else finish()
            }
        }

        return true
    }

    /**
     * Only statuses 400, 401, 402, 404 and 500 act; any other status, 403 included, does nothing.
     * The UI work is moved to the main dispatcher.
     */
    suspend fun checkMajorError(reason: String, status: Int) {
        if (status in 400..402 || status == 404 || status == 500) {
            withContext(mainDispatcher) {
                setMainProgressVisibility(View.GONE)
                showMajorError(reason, status)
            }
        }
    }

    /**
     * Caches the sections under the same key fetchData reads, fills the values before refreshPager
     * so the new pages show them, and then reveals the buttons.
     */
    fun onDataFetched(sections: List<TemplatePlaceholderSection>, company: Company?) {
        if (searchType == null) {
            searchType = company?.mlsSearchTypes?.keys?.firstOrNull()
        }

        this.sections = sections

        when (automationType) {
            AutomationType.TEMPLATE -> Cache.templateAutomationSections.put(templateId.toString(), sections)
            AutomationType.COLLECTION -> Cache.collectionAutomationSections.put(campaignId.toString(), sections)
            AutomationType.WORKSPACE -> Cache.workspaceAutomationSections.put(workspaceId, sections)
        }

        fillPlaceholderValues(null)

        setMainProgressVisibility(View.GONE)

        refreshPager()

        (findViewCached(ViewIds.llButtons) as LinearLayout).visibility = View.VISIBLE
    }

    /**
     * Each placeholder is marked unvalidated and its value picked by precedence. First comes a
     * locally cached value by key, or the MLS result's value under mlsKey when mlsResult is given.
     * Then come brand kit contents with the same key, the brand kit asset under brandKitKey, and
     * the user details' first value. For "profile_picture" the stored preference is used last.
     */
    fun fillPlaceholderValues(mlsResult: MlsResult?) {
        val localData = getUserPreferences().getString("prefsKeyAutomationCache", null)?.fromJsonOrNull(StringMapToken())
        sections?.forEach { section ->
            section.placeholders.forEach { placeholder ->
                placeholder.validated = false

                if (mlsResult != null)
                    // Previews are cleared for an MLS fill, so only the brand kit images found
                    // below set a preview again.
                    placeholder.previewUrl = null

                val config = placeholder.config

                // A cache hit skips the brand kit lookups. For example, a locally cached "title"
                // value is used even when the brand kit has one.
                placeholder.value = (if (mlsResult == null) {
                    localData?.get(config.key)
                } else {
                    config.mlsKey?.let { optStringNull(it, null, mlsResult.joKeys) }
                }) ?: getBrandKitContents(brandKitContext)?.firstOrNull { it.key == config.key }?.content
                    ?: config.brandKitKey?.let { assetKey ->
                        // If not found check the brand kit assets cache, then the user details
                        Cache.brandKitCacheMap?.get(assetKey)?.let { asset ->
                            when (asset) {
                                is BrandKitText -> asset.text
                                is BrandKitImage -> {
                                    // An empty thumbnail becomes null, so no preview is set for
                                    // it.
                                    placeholder.previewUrl = asset.thumbnailUrl.nullIfEmpty()
                                    asset.url
                                }
                                is BrandKitAsset2 -> {
                                    placeholder.previewUrl = asset.thumbnailUrl.nullIfEmpty()
                                    asset.url
                                }
                                is BrandKitColor -> asset.color.toString()
                                else -> null
                            }
                        } ?: Cache.getDetails()?.get(assetKey)?.firstOrNull()
                        ?: if (assetKey == "profile_picture")
                            getPrefs(null).stringValue("profile_picture").trim()
                        else
                            null
                    }
            }
        }
    }

    /**
     * A user drag validates the current page without moving, since fromButtonClick is false; it
     * neither advances nor submits.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING && (viewPager as SwitchableViewPager).dragged) {
            validateAndProceed(fromButtonClick = false)
        }
    }

    /**
     * With addListeners false, onPageChanged is called here and its failures are logged rather
     * than thrown, except cancellation. Back and skip stay visible for workspaces; other types
     * need at least two sections and must not be on the first or the last page respectively.
     */
    private fun updatePageControls(position: Int, addListeners: Boolean) {
        if (!addListeners) {
            try {
                onPageChanged(position, pages[position], fragments[position])
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(4, t)
            }
        }

        (findViewCached(ViewIds.bBack) as Button).visibility =
            if (automationType == AutomationType.WORKSPACE || (sections?.size ?: 0) >= 2 && position != 0) View.VISIBLE
            else View.INVISIBLE
        (findViewCached(ViewIds.bSkip) as Button).visibility =
            if (automationType == AutomationType.WORKSPACE || (sections?.size ?: 0) >= 2 && position != pages.size - 1) View.VISIBLE
            else View.INVISIBLE
        (findViewCached(ViewIds.progressFab) as ProgressFab).setProgressPercent((position + 1).toFloat() / pages.size)
        // The title and description come from the section at the same index, if there is one.
        sections?.getOrNull(position)?.let { section ->
            (findViewCached(ViewIds.tvPageTitle) as TextView).text = section.title
            (findViewCached(ViewIds.tvPageDetail) as TextView).text = section.description
        }
    }

    /**
     * Validates the selected page and then moves forward, or submits on the last page, where
     * nextPage() returns false. saveForParent walks through every remaining page of a workspace
     * and submits at the end.
     */
    private fun validateAndProceed(fromButtonClick: Boolean = true, saveForParent: Boolean = false) {
        val page = fragments[selectedPage] as? TemplatePlaceholdersPage

        // Pages without placeholders are not validated; a button press simply moves to the next
        // page.
        if (page != null && sections?.getOrNull(selectedPage)?.placeholders?.isNotEmpty() == true) {
            // Only pages beyond lastValidatedPageIndex are validated again. Earlier pages are
            // checked with hasErrors alone.
            if (selectedPage > lastValidatedPageIndex) page.validate()
            if (page.hasErrors()) return

            if (saveForParent && automationType == AutomationType.WORKSPACE) {
                lastValidatedPageIndex = selectedPage
                // Walk through the remaining pages before submitting
                if (nextPage()) {
                    // The recursion is posted so that the newly selected page's fragment is
                    // current when it is validated.
                    runDelayed(0L) { validateAndProceed(fromButtonClick, true) }
                } else {
                    submitWhenAllImagesResized()
                }
                return
            }

            // The first visit to a page with empty fields marks it as validated. If the warning
            // dialog opens, the page stays put, and the dialog's result listener in onCreate
            // advances lastValidatedPageIndex.
            if (selectedPage > lastValidatedPageIndex && page.hasEmptyFields()) {
                val showWarning = !saveForParent && !seenWarning && automationType != AutomationType.WORKSPACE
                if (showWarning) {
                    val dialog = DialogScreen.TEMPLATE_PLACEHOLDERS_WARNING.create()
                    dialog.withArgs("index" to selectedPage, "argOnboardingWorkspaceForCustomization" to workspaceId)
                    showDialogFragment(dialog, false)
                    seenWarning = true
                }
                lastValidatedPageIndex = selectedPage
                // Without a dialog, a button press proceeds as usual: next page, or submit when
                // there is none.
                if (!showWarning && fromButtonClick && !nextPage()) submitWhenAllImagesResized()
                return
            }

            if (fromButtonClick && !nextPage()) submitWhenAllImagesResized()
        } else if (fromButtonClick) {
            nextPage()
        }
    }

    /**
     * Page arguments follow the section at the same index. Pages with placeholders receive the MLS
     * images; pages without them receive the search type and text instead.
     */
    override fun insertPage(position: Int, screen: PagerScreen, pageFragment: ScreenFragment) {
        pageFragment.setIndex(position)
        pageFragment.argumentsNeedingWorkaround.apply {
            sections?.get(position)?.let {
                putInt("argElementType", it.presetType.ordinal)
                putLong("argCampaignId", campaignId)
                putLong("argTemplateId", templateId)
                putString("argOnboardingWorkspaceForCustomization", workspaceId)
                putString("argMlsResultId", mlsResultId)
                if (it.placeholders.isNotEmpty()) {
                    mlsImages?.let { images -> putJson("argMlsImages", images, MlsResultListTokenC()) }
                } else {
                    putString("argSearchType", searchType)
                    pageFragment.setSearchText(searchText)
                }
            }
        }
    }

    fun hasPages() = getCount() != 0

    /**
     * For the MLS screen, the title resource name is the search type's description after its last
     * ':' with dots removed. For example, "mls:search.city" becomes "searchcity". Any missing
     * company, search types or entry falls back to the default title.
     */
    fun getScreenTitleRes(index: Int, screen: PagerScreen): Int =
        if (screen == TemplatePlaceholdersGroupType.MLS.screen && searchType != null) {
            try {
                val activeCompany = getActiveCompany()!!
                val searchTypes = activeCompany.mlsSearchTypes!!
                val searchTypeDescription = searchTypes[searchType!!]!!
                val resourceName = searchTypeDescription.substringAfterLast(':', searchTypeDescription)

                getResourceId(resourceName.replace(".", ""), "string")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                onlineSearchBoxScreenTitleRes(screen)
            }
        } else onlineSearchBoxScreenTitleRes(screen)

    override fun getPlaceholders(position: Int) = sections?.getOrNull(position)?.placeholders

    /**
     * Orientation is locked for the whole submit, so the activity is not recreated while the
     * progress is up.
     */
    override fun setMainProgressVisibility(visibility: Int) {
        super.setMainProgressVisibility(visibility)

        if (isSubmitting) {
            if (visibility == View.VISIBLE) {
                lockOrientation()
            } else {
                unlockOrientation()
                isSubmitting = false
            }
        }
    }

    /**
     * The MLS screen is enabled only once there is search text.
     */
    fun isScreenEnabled(screen: PagerScreen) =
        screen != Screen.MLS || searchText?.isNotEmpty() == true

    /**
     * Every event first goes to the search box handler. Commands aimed at a page carry the
     * selected fragment's hashCode in value.
     */
    override fun onEventMainThread(event: Event) {
        onSearchBoxEventMainThread(event)

        when (event.command) {
            "cmdSearchTypeSelected" -> {
                if (event.value == fragments[selectedPage].hashCode()) {
                    searchType = event.text
                    updatePageControls(selectedPage, false)
                    // A true flag starts a new search with the search field's current text for the
                    // selected page's screen.
                    if (event.flag == true) {
                        val text = searchField?.getTrimmedText() ?: ""
                        Event("cmdNewSearchString", text, hashCode(), null, fragments[selectedPage]?.screen, null, null, null, null, true).send(0L)
                    }
                }
            }
            "cmdNewSearchString" -> {
                // The payload's screen, or else the selected page, must be Screen.MLS. Empty text
                // is stored as null.
                if ((event.payload ?: pages[selectedPage]) == Screen.MLS) {
                    searchText = event.text?.nullIfEmpty()
                }
                onSearchBoxEventMainThread(event)
            }
            "cmdAutomationSuccess" -> {
                // A message records the project or folder only when its template or campaign
                // matches this automation. An event without a message finishes the activity when
                // its delay equals folderId or its text equals projectId.
                val message = event.payload as? AutomationMessage
                if (message != null) {
                    when (automationType) {
                        AutomationType.TEMPLATE -> {
                            if (message.templateId == templateId) projectId = message.projectId
                        }
                        AutomationType.COLLECTION -> {
                            if (message.campaignId == campaignId) folderId = message.folderId ?: folderId
                        }
                        else -> Unit
                    }
                } else if (event.delay == folderId || event.text == projectId) {
                    snackbarRef?.get()?.dismiss()
                    finish()
                }
            }
            "cmdMlsResultSelected" -> {
                // Only the selected page's result counts. Its values replace the placeholders and
                // the pager is rebuilt.
                if (event.value == fragments[selectedPage].hashCode()) {
                    launchSafely(lifecycleScope) {
                        (event.payload as? MlsResult)?.let { result ->
                            fillPlaceholderValues(result)
                            refreshPager()
                        }
                    }
                }
            }
            "cmdAutomationProgress" -> {
                // Only collection automations show creation progress.
                if (automationType != AutomationType.COLLECTION) return

                (event.payload as? AutomationMessage)?.let { message ->
                    if (message.campaignId == campaignId) folderId = message.folderId ?: folderId

                    val snackbarAction = string(R.string.show_me)

                    // A snackbar that exists but is not shown ends the whole event handling,
                    // because this return leaves onEventMainThread.
                    snackbarRef?.get()?.let { snackbar ->
                        if (!snackbar.isShown) return
                        // Reuse the progress snackbar that is already on screen
                        if (snackbar.view.findViewById<android.widget.TextView>(com.stripe.android.R.id.snackbar_action)?.getTrimmedText() == snackbarAction) {
                            updateProgressBar(event.value, snackbar.view)
                            return
                        }
                    }

                    // The text is a bold title followed by a processing line, using the event's
                    // text or else the message's description.
                    val text = fromHtml(
                        "<b>" + string(R.string.creating_new_content) + "</b><br/>" +
                            formattedString(R.string.processing_s, event.text ?: message.description)
                    )!!

                    // The snackbar stays until it is dismissed, with a progress layout inflated
                    // into it. Its action dismisses it and opens the folder.
                    showSnackbarText(text, Snackbar.LENGTH_INDEFINITE, getColorRes(R.color.gray_themed, this), snackbarAction, { snackbarView ->
                        (snackbarView as? ViewGroup)?.let { parentView ->
                            updateProgressBar(event.value, parentView.inflateInto(R.layout.snackbar_progress, true))
                        }
                    }) {
                        lifecycleScope.launch {
                            snackbarRef?.get()?.dismiss()
                            goToFolder()
                        }
                    }
                }
            }
        }
    }

    /**
     * When fetchData starts a background load, the pager stays empty here and onDataFetched fills
     * it later. Otherwise one page is added per section, each titled through getScreenTitleRes.
     */
    override fun fillPager() {
        if (fetchData()) return

        if (searchType == null) {
            searchType = getActiveCompany()?.mlsSearchTypes?.keys?.firstOrNull()
        }

        // Null sections return before the page controls are updated.
        sections?.forEach { addPage(it.presetType.screen, getScreenTitleRes(pages.size, it.presetType.screen)) } ?: return

        updatePageControls(selectedPage, false)

        if (searchLayout?.isVisible == true && searchText.isNullOrEmpty()) {
            searchField?.onLaidOut {
                runDelayed(100L, FillPagerOnLaidOut(this@TemplateAutomationActivity, this))
            }
        }
    }

    fun submitWhenAllImagesResized() {
        // Nothing is submitted when no page exists.
        if (!hasPages()) return

        // Set before the progress is shown, so setMainProgressVisibility locks the orientation for
        // the submit.
        isSubmitting = true
        setMainProgressVisibility(View.VISIBLE)

        Analytics.logEventWithData("Finished ${automationType.nameLowercase} automation", mutableMapOf("id" to if (automationType == AutomationType.TEMPLATE) templateId.toString() else if (automationType == AutomationType.COLLECTION) campaignId.toString() else workspaceId).apply {
            if (automationType == AutomationType.WORKSPACE) {
                this["reason"] = intent.getStringExtra("argReason") ?: "Warm start"
            }
        })

        onAutomationFinished()

        sections?.let { sections ->
            val error = Ref.BooleanRef()
            val itemsPendingResize = sections.asSequence()
                .flatMap(PendingResizeSectionEntries.instance)
                .filter(PendingResizeFlag.instance)
                .toSet()

            // One count per pending item. The callback shares this counter and the error flag
            // across all resizes.
            val remaining = Ref.IntRef().apply { element = itemsPendingResize.size }
            val onResized = ImageResizeCallback(sections, error, this, remaining)

            // Images are resized first.
            if (itemsPendingResize.isEmpty()) {
                // With nothing to resize, the chain goes straight to the accessibility step.
                submitWhenAllImagesAccessible(sections)
            } else {
                itemsPendingResize.forEach { item ->
                    item.resize(this, onResized)
                }
            }
        }
    }

    /**
     * Builds a map from asset type id to a key→value map. Values containing '{' are licensed
     * media: if any exist, only those go to submit, with an empty payload, and the payload below
     * is not built. Placeholders with an empty key are left out.
     */
    fun submitWhenAllImagesAccessible(sections: List<TemplatePlaceholderSection>) {
        val placeholdersWithDeferredLicensing = LinkedHashSet<Placeholder>()

        val placeholdersMap = sections
            .asSequence()
            .flatMap(PlaceholderSectionEntries.instance)
            .filter { it.config.key.isNotEmpty() }
            .groupBy({ it.config.assetType.id }) { placeholder ->
                val value = placeholder.resizedUrl ?: placeholder.value
                // For example, an image value "{…}" is collected for licensing and mapped to null.
                placeholder.config.key to if (value != null && value.contains('{')) {
                    // Licensed content still has to be paid for before it can be used
                    placeholdersWithDeferredLicensing.add(placeholder)
                    null
                } else {
                    // A TEXT placeholder without a value is sent as ""; other types are sent as
                    // null.
                    value ?: if (placeholder.config.assetType == TemplateAssetType.TEXT) "" else null
                }
            }
            .mapValues { it.value.toMap() }

        if (placeholdersWithDeferredLicensing.isNotEmpty()) {
            submit(placeholdersWithDeferredLicensing, JSONObject())
            return
        }

        // The target is the template, the campaign or the workspace company. The template and
        // campaign carry the active company id.
        val basePayload = JSONObject()
            .apply {
                when (automationType) {
                    AutomationType.TEMPLATE -> put("template", templateId).put("company_id", getActiveCompanyId())
                    AutomationType.COLLECTION -> put("campaign", campaignId).put("company_id", getActiveCompanyId())
                    AutomationType.WORKSPACE -> put("company", workspaceId)
                }

                put("placeholders", JSONObject(placeholdersMap))

                put("push_params", JSONObject()
                    .put("token", getFirebaseToken())
                    .put("package_name", packageName)
                    .put("platform", "android")
                )

                // Metadata is added only when an MLS result key exists. Search params appear only
                // when a search type or text exists, and tags only with text.
                mlsResultKey?.let {
                    val metadata = JSONObject()

                    val searchKey = searchType
                    val searchTerm = searchText

                    if (searchKey != null || searchTerm != null) {
                        val searchParams = JSONObject()
                        if (searchKey != null)
                            searchParams.put("search_key", searchKey)
                        if (searchTerm != null) {
                            searchParams.put("search_term", searchTerm)
                            val tags = JSONArray()
                            tags.put(searchTerm)
                            metadata.put("tags", tags)
                        }
                        metadata.put("search_params", searchParams)
                    }

                    metadata.put("external_reference", it)
                    put("metadata", metadata)
                }
            }

        // The values are stored locally before sending, so a failed submit can refill them.
        cacheValuesLocally()

        val imageUrls = ArrayList<String>()
        // Image and logo URLs are collected, and null values dropped.
        for (placeholders in listOf(placeholdersMap[TemplateAssetType.IMAGE.id], placeholdersMap[TemplateAssetType.LOGO.id])) {
            placeholders?.values?.filterNotNullTo(imageUrls)
        }

        logD("Automation POST body $basePayload")

        // Without images, the payload is submitted at once. Otherwise each URL is pinged, and the
        // handler holds the shared counter and error flag.
        if (imageUrls.isEmpty()) {
            submit(null, basePayload)
        } else {
            val error = Ref.BooleanRef()
            val remaining = Ref.IntRef().apply { element = imageUrls.size }
            val onPinged = ImagePingResultHandler(error, imageUrls, remaining, this, basePayload)
            for (url in imageUrls) {
                // Pinging goes on while the activity is alive; only pings that complete count down.
                pingForLinkThatIsGeneratingDefaultTimeout(url, this, { ImageAccessibleCheck()(this, it) }) { onPinged(this, it) }
            }
        }
    }

    /**
     * Chooses a reason string by automation type and state. For example, a template failing with
     * params and status 500 gets "auto_create_" plus its nameLowercase plus "_500". A network
     * error gives priority 5 instead of 6. Once hasShownConnectionError is set, a network error
     * shows the contact dialog; the first one offers a retry.
     */
    fun onSubmitFail(
        result: ApiResponse<*>,
        joParams: JSONObject?,
        placeholdersWithDeferredLicensing: Set<Placeholder>?,
        joFailedRequestParams: JSONObject?
    ) {
        val isNetworkError = result.isNetworkError
        val reason: String = if (automationType == AutomationType.WORKSPACE && companyId < 0L) {
            "create_workspace_${result.status}"
        } else if (automationType == AutomationType.WORKSPACE && !placeholdersWithDeferredLicensing.isNullOrEmpty()) {
            "use_paid_image_after_create_workspace_${result.status}"
        } else if (joParams != null) {
            "auto_create_" + automationType.nameLowercase + "_${result.status}"
        } else {
            "automation_resize_${result.status}"
        }
        val priority: Int = if (isNetworkError) 5 else 6
        val message = if (joParams != null)
            "Could not create ${automationType.nameLowercase} with $joParams: ${result.status} - ${errorDescription(result.result.toString())}"
        else
            "business/image/resize endpoint unavailable: ${result.status} - ${result.result}"
        logException(priority, Exception(message))

        if (isNetworkError && hasShownConnectionError) {
            setMainProgressVisibility(View.GONE)
            getActivity()?.showSuggestContactDialog(reason, string(R.string.please_check_your_connection))
        } else if (isNetworkError) {
            alertCompat(R.string.please_check_your_internet_connection_and_try_again) {
                positiveButton(R.string.retry, SubmitRetryDialogListener(this@TemplateAutomationActivity, reason, joParams, placeholdersWithDeferredLicensing ?: emptySet()))
                negativeButton(android.R.string.cancel, submitDialogDismissListener)
                setMainProgressVisibility(View.GONE)
            }.showWithButtonDescriptions()
        } else {
            setMainProgressVisibility(View.GONE)
            getActivity()?.let { activity ->
                val messageRes = when (automationType) {
                    AutomationType.WORKSPACE -> R.string.something_went_wrong_please_contact_s
                    else -> R.string.failed_to_create_project_from_template_please_contact_s
                }
                activity.showContactErrorDialog(reason, null, messageRes) {
                    // The feedback form appends the failed request parameters and the result.
                    showFeedbackFormAppendingData(append = SubmitFailureInfoLambda(joFailedRequestParams, result))
                }
            }
        }
    }

    fun cacheValuesLocally() {
        // Keeps only non-empty values other than the literal "null". With duplicate keys, the last
        // placeholder wins. Null sections write nothing.
        val values = sections?.asSequence()
            ?.flatMap { it.placeholders.asSequence() }
            ?.associate { it.config.key to it.value }
            ?.filterValues { it?.isNotEmpty() == true && it != "null" }
            ?: return
        // Stored under the same key that fillPlaceholderValues reads back as a string map.
        getUserPreferences().putValue("prefsKeyAutomationCache", JSONObject(values).toString())
    }

    /** Submits the placeholders, creating the workspace first when automating one. */
    fun submit(placeholders: Set<Placeholder>?, joParams: JSONObject?) {
        // When the activity is not resumed, nothing is sent; only the progress is hidden.
        if (!isResumed) {
            setMainProgressVisibility(View.GONE)
        } else if (automationType == AutomationType.WORKSPACE && companyId < 0L) {
            val joWorkspace = JSONObject()
                .put("customisation", true)
                .put("locale", getLanguageCode() ?: "en")
                .put("publish_configuration",
                    JSONObject().put("company_id", workspaceId)
                        .put("language", "en")
                        .put("has_auto_publish_content", true))

            lifecycleScope.launchOnMain {
                createCompanyAndSubmit(joWorkspace, joParams ?: JSONObject(), placeholders ?: emptySet())
            }
        } else if (!placeholders.isNullOrEmpty()) {
            lifecycleScope.launch { obtainLicenses(placeholders, joParams ?: JSONObject()) }
        } else {
            // Otherwise the payload goes out through the notification work, with no placeholders
            // left to license.
            lifecycleScope.launch {
                SubmitNotificationWork(this@TemplateAutomationActivity, joParams ?: JSONObject(), emptySet())(notificationManager)
            }
        }
    }


    companion object {
        /**
         * Returns null when the JSON has no "folders" array, and a list with one folder per entry
         * otherwise.
         */
        fun getFolders(json: JSONObject, assetType: TemplateAssetType): ArrayList<BrandKitFolder>? {
            return json.optJSONArray("folders")?.let { folders ->
                ArrayList<BrandKitFolder>().also { list ->
                    folders.mapJsonArrayTo(list) { folder: JSONObject -> BrandKitFolder(folder, assetType) }
                }
            }
        }

        fun updateProgressBar(progress: Int, parentView: View) {
            parentView.findViewById<ProgressBar>(R.id.progressBar)?.let { progressBar ->
                progressBar.progress = progress
                // A progress of 0 shows an indeterminate bar.
                progressBar.isIndeterminate = progress == 0
            }
        }
    }
}

/**
 * Has the server fit this image placeholder's picture for the automation before the submit
 * ("business/image/resize", the endpoint onSubmitFail names for a failed resize): the value's URL
 * and the placeholder's key go up; the answer goes to the first commit's
 * TemplatePlaceholderResizeImage, which hands [onDone] whether a resized URL came. Media still to
 * be licensed (a JSON value) is left for the licensing step of the submit: done at once. GUESS: the
 * request fields.
 */
internal fun Placeholder.resize(activity: TemplateAutomationActivity, onDone: (Boolean, ApiResponse<JSONObject>?) -> Unit) {
    // A null value also reports success at once, without any request.
    val url = value?.takeUnless { it.contains('{') } ?: return onDone(true, null)
    isResizing = true
    activity.lifecycleScope.launchOnMain {
        val body = JSONObject().put("url", url).put("key", config.key).toString().toJsonRequestBody()
        TemplatePlaceholderResizeImage(url, this@resize, null, onDone)(activity.repository.api.execute<JSONObject>("business/image/resize", body, ServerConfig.apiHost()))
    }
}
