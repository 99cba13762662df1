/*
 * The home screen fragment where the user picks templates; it extends TemplatesOverview and also
 * serves as the PDF editing entry point, the custom format selection host and a project-creation
 * entry. Most behaviour arrives as EventBus Events in onEventMainThread. Each event goes to
 * handleEvent first; then known commands open dialogs, fragments or activities, and unmatched ones
 * go to the PDF entry point and to format selection. Replies meant for this instance are
 * recognised by this fragment's hashCode(), which is set as requester id on dialogs and passed as
 * "item" to pickers. Search suggestions route to the projects, images, formats or templates
 * screens, saving the query in user preferences first where needed.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.activity.main.CreateProjectEntry
import com.dorderio.app.activity.main.CustomFormatSelection
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.hasPlusOrCompanyAccess
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdfAllowedForCompany
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.canUseBackgroundRemoverForPlan
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.offerUpgrade
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.Search
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toKey
import com.dorderio.core.view.SuggestionAdapter.SearchItem as Suggestion
import com.dorderio.presentations.R
import de.greenrobot.event.EventBus
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.core.util.ColorUtils2
import com.dorderio.dynamic.VideoEditorActivity

@StabilityInferred(parameters = 0)
class Home : TemplatesOverview(), PdfEditingEntryPoint, CustomFormatSelection, CreateProjectEntry {
  override val screen: Screen
    get() = Screen.HOME

  private var pendingRefresh: Boolean = false

  /** The activity the format selection works in (this screen's host). */
  override fun getActivity2(): com.dorderio.core.activity.ToolbarActivity? = toolbarActivity

  override fun isConnected(): Boolean = pendingRefresh

  override fun hideProgress() {
    pendingRefresh = true
  }

  /**
   * Backing field for isCreateFlow; it is written only through setShowFab.
   */
  private var fabVisible: Boolean = false

  override val isCreateFlow: Boolean get() = fabVisible

  override fun setShowFab(z: Boolean) {
    this.fabVisible = z
  }

  override val searchEnabled: Boolean
    get() = true

  override val folderId: Long?
    get() = null

  /** As on the tools screen ("home"): the PDF events are this entry point's (cmdStartPdfEdit, picked files ...). */
  override val action: String
    get() = "home"

  override val isEditor: Boolean
    get() = false

  override fun onScreenCreated(savedInstanceState: Bundle?) {
    super.onScreenCreated(savedInstanceState)

    // Leave room below the content for the floating action button
    val view = contentView
    // For example, with 16 px of existing bottom padding on a screen where 64 dp is 128 px, the
    // new bottom padding is 144 px.
    ColorUtils2.setPaddingBottom(view.paddingBottom + dpToPx(64).toInt(), view)

    // The collection argument is read only on a fresh creation and is removed once read, so it
    // opens a collection at most once. An out-of-range ordinal makes getOrNull return null, and
    // then nothing opens.
    if (savedInstanceState == null && arguments?.containsKey("argTemplatesCollection") == true) {
      val collection = TemplateCollection.values().getOrNull(
          requireArguments().getInt("argTemplatesCollection", TemplateCollection.ALL.ordinal)
      )
      requireArguments().remove("argTemplatesCollection")

      if (collection != null)
        openCollection(collection)
    }
  }

  override fun onUserVisibilityChanged(visible: Boolean) {
    super.onUserVisibilityChanged(visible)

    // runDelayed defers the work past the current pass. The FAB is then requested only if this
    // screen is still user visible, Logger2.isReady holds, and no fragment sits on the back stack.
    // The now-visible event is posted either way and carries this instance's hashCode.
    if (visible) {
      runDelayed(0L) {
        if (userVisible && Logger2.isReady(this) && parentFragmentManager.backStackEntryCount == 0)
          Event("cmdShowFab", projects.button.add.key).postDelayed(0L)

        Event("cmdHomeScreenNowVisible", hashCode()).postDelayed(0L)
      }
    }
  }

  /**
   * Templates and Get started always show; every other section is hidden in the company flow. For
   * example, outside the company flow, TOOLS needs just one of the four flags; with only
   * isVideoOrSompFlavor true it shows.
   */
  override fun isSectionTypeVisible(type: HomeSectionType): Boolean =
      when (type) {
        HomeSectionType.TEMPLATES, HomeSectionType.GET_STARTED -> true
        HomeSectionType.AUTOMATED ->
          !isInCompanyFlow &&
          TemplateCollection.AUTOMATED.isEnabled()
        HomeSectionType.TOOLS ->
          (isPresentationsUnlocked || canUseBackgroundRemoverForPlan || isVideoOrSompFlavor || isPresentationsApp) &&
          !isInCompanyFlow
        HomeSectionType.COLLECTIONS, HomeSectionType.APPS ->
          !isInCompanyFlow
      }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Restores the inherited state before any later lifecycle step reads it.
    restoreState(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()

    // Lets the PDF entry point resume its pending work before the title and FAB are set up; the
    // FAB logic repeats the visibility-change path because onResume can run without a visibility
    // change.
    onPdfEditingResume()

    activity?.setTitle(R.string.select_a_template)

    if (userVisible) {
      runDelayed(0L) {
        if (userVisible && Logger2.isReady(this) && parentFragmentManager.backStackEntryCount == 0)
          Event("cmdShowFab", projects.button.add.key).postDelayed(0L)

        Event("cmdHomeScreenNowVisible", hashCode()).postDelayed(0L)
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    saveState(outState)
  }

  override fun onEventMainThread(event: Event) {
    // Every event, matched or not, goes through handleEvent before the command switch below.
    handleEvent(event)

    when (event.command) {
      "cmdTryAnimation" -> createProjectForAnimation()
      "cmdFabPressed" -> if (userVisible && Logger2.isReady(this)) {
        // PDF flavor switches the import mode. Without presentations unlocked and outside
        // video/somp flavors, the user is sent to the CREATE drawer item. Otherwise a picker
        // dialog opens whose requester id is the same hashCode that the cmdExecuteAction branch
        // compares event.value with.
        if (isPdfFlavor)
          updateImportMode()
        else if (!isPresentationsUnlocked && !isVideoOrSompFlavor) {
          EventBus.getDefault().post(DrawerItem.CREATE)
        } else {
          toolbarActivity?.let { activity ->
            val fragment = (if (isVideoFlavor)
              DialogScreen.VIDEO_PART_OPTIONS
            else
              DialogScreen.CREATE_PICKER
            ).create()
            Logger2.setRequesterId(fragment, hashCode().toLong())
            activity.showDialogFragment(fragment, false)
          }
        }
      }
      "cmdStartVideoEdit" -> {
        toolbarActivity?.let { activity ->
          val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
          Logger2.setRequesterId(fragment, hashCode().toLong())
          activity.showDialogFragment(fragment, false)
        }
      }
      "cmdStartBackgroundRemoval" -> {
        toolbarActivity?.let {
          // Opens the photo picker in the background-removal flow with its hint shown.
          AnkoInternals.internalStartActivity(it, PhotoPickerActivity::class.java,
            "argMediaPickingFlow" to "REMOVE_BACKGROUND",
            "argShowHint" to true
          )
        }
      }
      "cmdSplitPdf" -> {
        toolbarActivity?.let {
          // Split and merge open the same convert screen and differ only in argAction; it is
          // pushed on the back stack so Back returns here.
          val fragment = DrawerItem.CONVERT.screen.create()
          ColorUtils2.withArgs(fragment,
            "argCreateFlow" to true,
            "argAction" to "SPLIT_PDF"
          )

          it.showFragment(fragment, R.id.container, addToBackStack = true)
        }
      }
      "cmdMergePdf" -> {
        toolbarActivity?.let {
          val fragment = DrawerItem.CONVERT.screen.create()
          ColorUtils2.withArgs(fragment,
            "argCreateFlow" to true,
            "argAction" to "MERGE_PDF"
          )

          it.showFragment(fragment, R.id.container, addToBackStack = true)
        }
      }
      "cmdInviteTeam" -> activity?.let { AnkoInternals.createIntent(it, TeamActivity::class.java) }?.let { startActivity(it) }
      "cmdStartTemplateAutomationActivity" -> {
        // The flag and visibility checks run inside the coroutine, so an event that arrives while
        // the screen is hidden does nothing. Campaigns are loaded on the background dispatcher.
        lifecycleScope.launchOnMain {
          if (event.flag != true) return@launchOnMain
          if (!userVisible || !Logger2.isReady(this@Home)) return@launchOnMain

          val campaigns = withContext(backgroundDispatcher) {
            formatsRepository.getAllCampaigns()
          }
          // The section whose key equals event.text is looked up first, then the campaign with
          // that same key; if either is missing, campaign is null and nothing happens.
          val automationCollection = sections.find { it.key == event.text }
          val campaign = automationCollection?.key?.let { key -> campaigns.find { it.key == key } }

          // For a paid campaign with showAll false and no plus/company access, an upgrade is
          // offered. When showAll is set and the campaign is free, the more-apps screen opens. In
          // every other case the automation activity starts with the campaign's id and name.
          if (campaign != null && campaign.isAutomationEnabled) {
            if (!showAll && campaign.isPaid && !hasPlusOrCompanyAccess)
              activity.offerUpgrade("Automate collection")
            else if (showAll && !campaign.isPaid) {
              if (showAll)
                activity?.let { AnkoInternals.createIntent(it, MoreAppsActivity::class.java) }?.let { startActivity(it) }
            } else {
              activity?.let {
                AnkoInternals.createIntent(it, TemplateAutomationActivity::class.java,
                    "argCampaignId" to campaign.id,
                    "text" to campaign.name
                )
              }?.let { startActivity(it) }
            }
          }
        }
      }
      "cmdExecuteAction" -> {
        // Acts only on replies addressed to this instance. The payload is cast once as a
        // CreateFlow and once as a VideoPart.Type; a failed cast gives null, so at most one of the
        // two switches acts.
        if (event.value == hashCode()) {
          when (event.payload as? CreateFlow) {
            CreateFlow.SOCIAL -> openCollection(TemplateCollection.SOCIAL_MEDIA)
            CreateFlow.PRINT -> openCollection(TemplateCollection.PRINTABLES)
            CreateFlow.VIDEO -> {
              toolbarActivity?.let { activity ->
                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                Logger2.setRequesterId(fragment, hashCode().toLong())
                activity.showDialogFragment(fragment, false)
              }
            }
            CreateFlow.ADD_PDF -> {
              Event("cmdStartPdfEdit").postDelayed(0L)
            }
            CreateFlow.CONVERT -> {
              Event("cmdShowConvertScreen").postDelayed(0L)
            }
            CreateFlow.CUSTOM_FORMAT -> {
              lifecycleScope.launch {
                fun showDialog() {
                  toolbarActivity?.let { activity ->
                    activity.showDialog(DialogScreen.CUSTOM_FORMAT)
                  }
                }

                // When size limits and categories are already loaded, the dialog shows at once.
                // Otherwise a progress indicator covers the fetch and is hidden whatever the
                // outcome. Then the dialog shows on success, or an error message shows.
                if (sizeRepository.sizeLimits.isNotEmpty() && sizeRepository.categories.isNotEmpty()) showDialog()
                else {
                  setMainProgressVisibility(View.VISIBLE)

                  val success = sizeRepository.fetchStandardSizes().success

                  setMainProgressVisibility(View.GONE)

                  if (success)
                    showDialog()
                  else showErrorMessage(this@Home)
                }
              }
            }
            CreateFlow.CREATE_TEMPLATE -> activity?.let {
              AnkoInternals.createIntent(it, DesktopFeaturesActivity::class.java, "argReason" to "Create template")
            }?.let { startActivity(it) }
            else -> {}
          }
          when (event.payload as? VideoPart.Type) {
            VideoPart.Type.IMAGE -> activity?.let {
              // The "item" extra carries this fragment's hashCode as text; the cmdMediaSelected
              // and cmdBrandKitElementSelected branches compare event.text with it to accept only
              // media picked for this screen.
              AnkoInternals.createIntent(it, PhotoPickerActivity::class.java,
                  "argMediaPickingFlow" to "IMAGE_FOR_VIDEO",
                  "argOfferSeparateGifOption" to true,
                  "item" to hashCode().toString()
              )
            }?.let { startActivity(it) }
            VideoPart.Type.VIDEO -> activity?.let {
              AnkoInternals.createIntent(it, VideoPickerActivity::class.java,
                  "argMediaPickingFlow" to "VIDEO",
                  "argDisableOnlineOptions" to true,
                  "argOfferSeparateGifOption" to true,
                  "item" to hashCode().toString()
              )
            }?.let { startActivity(it) }
            VideoPart.Type.BLANK -> {
              // After the project is created, the designs drawer item is posted before the editor
              // starts.
              activity?.let { activity ->
                VideoProject.create(activity) { project ->
                  postDrawerItem()
                  // The new blank video project opens in the video editor, by its id, after the
                  // projects screen is requested.
                  AnkoInternals.internalStartActivity(activity, VideoEditorActivity::class.java, "argProjectId" to project.id)
                }
              }
            }
            else -> {}
          }
        }
      }
      "cmdMediaSelected" -> {
        val pickingFlow = event.pickingFlow
        // Only video-related picking flows aimed at this instance pass.
        if ((pickingFlow == MediaPickingFlow.VIDEO || pickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
          // The text is cleared before the same event is reposted. When it comes back after 1000
          // ms, this branch's hashCode check fails, so the event is not reposted again.
          event.text = null

          postDrawerItem()
          event.postDelayed(1000L)
        }
      }
      "cmdBrandKitElementSelected" -> {
        val pickingFlow = event.pickingFlow
        if ((pickingFlow == MediaPickingFlow.VIDEO || pickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
          // A brand kit element is forwarded only when its content yields a URL; otherwise the
          // event is left untouched.
          val url = (event.payload as? BrandKitElement)?.content?.getUrl()
          if (url != null) {
            event.text = null

            postDrawerItem()
            event.postDelayed(1000L)
          }
        }
      }
      else -> {
        // Only commands not matched above reach the PDF entry point's handler and then the
        // format-selection handler.
        super<PdfEditingEntryPoint>.onEventMainThread(event)

        handleFormatSelected(event)
      }
    }
  }

  /**
   * The query is wrapped in single quotes in the labels, e.g. flyer becomes 'flyer'. The projects
   * suggestion is labelled for PDFs when the PDFs bottom tab is displayed. The images suggestion
   * is added only when isPdfAllowedForCompany holds. Both go to getSuggestionsList together with
   * all campaigns.
   */
  override fun getSearchItems(query: String): List<Any> {
    val formats = Dorderio.formatsRepository.getAllCampaigns()

    val extraItems = mutableListOf<Suggestion>(
        Suggestion(
            "SEARCH_MY_PROJECTS",
            formatString(if (BottomTab.PDFS.isDisplayed()) R.string.search_s_in_my_pdfs else R.string.search_s_in_my_projects, "'$query'")
        )
    )

    if (isPdfAllowedForCompany) {
      extraItems += Suggestion(
          "SEARCH_ALL_IMAGES",
          formatString(R.string.search_s_in_all_images, "'$query'")
      )
    }

    return getSuggestionsList(query, formats, extraItems, true)
  }

  override fun getSearchSubmit(item: Any?): Search.Submit {
    // Fixed keys are checked first, then the CAMPAIGN and FORMAT prefixes; anything else falls
    // through to onSuggestionSelected.
    when ((item as? Suggestion)?.key) {
      "SEARCH_MY_PROJECTS" -> {
        // The key combines the user-projects screen key, the user id and the active company id, so
        // each user and company keeps its own last search.
        Prefs.put(userPreferences, "prefsKeyLastSearchFor_${Screen.USER_PROJECTS.name.toKey()}_${userId}_$activeCompanyIdString", searchQuery)

        postDrawerItem()

        return Search.Submit.NOTHING
      }
      "SEARCH_ALL_IMAGES" -> {
        listOf(
                "business/marketplace/search/Image",
                "business/marketplace/search/Illustration",
                "business/marketplace/search/Vector"
        ).forEach {
          // For example, in the company flow with company 7 and Shutterstock disabled, the image
          // key becomes
          // prefsKeyLastSearchFor_business/marketplace/search/Image_company_7_no_shutterstock.
          Prefs.put(userPreferences, "prefsKeyLastSearchFor_$it${if (isInCompanyFlow) "_company_$activeCompanyId" else ""}${if (isShutterstockEnabled) "" else "_no_shutterstock"}", searchQuery)
        }

        EventBus.getDefault().post(DrawerItem.IMAGES)

        return Search.Submit.NOTHING
      }
      "MORE_FORMATS", "SEARCH_ALL_TEMPLATES" -> {
        return onSuggestionSelected(item)
      }
    }

    (item as? Suggestion)?.key?.let {
      // The prefix is stripped before passing the rest as "item", e.g. CAMPAIGNabc opens the
      // formats screen with item abc.
      if (it.startsWith("CAMPAIGN")) {
        toolbarActivity?.let { activity ->
          val fragment = Screen.FORMATS.create()
          ColorUtils2.withArgs(fragment,
            "item" to it.removePrefix("CAMPAIGN"),
            "argShowTitle" to true
          )

          copyCollectionArg(fragment)

          activity.showFragment(fragment, R.id.container, addToBackStack = true)
        }

        return Search.Submit.NOTHING
      }
    }

    (item as? Suggestion)?.key?.let {
      // As with campaigns, FORMATabc opens the templates screen with item abc.
      if (it.startsWith("FORMAT")) {
        toolbarActivity?.let { activity ->
          val fragment = Screen.TEMPLATES.create()
          ColorUtils2.withArgs(fragment,
            "item" to it.removePrefix("FORMAT"),
            "argShowTitle" to true
          )

          copyCollectionArg(fragment)

          activity.showFragment(fragment, R.id.container, addToBackStack = true)
        }

        return Search.Submit.NOTHING
      }
    }

    return onSuggestionSelected(item)
  }

  companion object {
    const val INITIAL_INDEX = 0

    /**
     * Posts the designs drawer item on the default EventBus. Being in the companion, it needs no
     * instance, so the video project callback above can call it.
     */
    fun postDrawerItem() {
      EventBus.getDefault().post(DrawerItem.designsItem())
    }
  }

  /**
   * The raw query opens a templates screen on the back stack; returning true marks the submit as
   * handled.
   */
  override fun onQueryTextSubmit(query: String): Boolean {
    toolbarActivity?.let { activity ->
      val fragment = Screen.TEMPLATES.create()
      ColorUtils2.withArgs(fragment,
        "search_query" to query
      )

      copyCollectionArg(fragment)

      activity.showFragment(fragment, R.id.container, addToBackStack = true)
    }

    return true
  }

  /**
   * State the PDF editing and format selection flows read and write; it lives on this fragment and
   * starts empty or false.
   */
  override var format: ConvertToPdfService.Format? = null
  override var isRequestingPdfForEditing = false
  override var fileRequestPending = false
  override var pendingViewId: Int? = null
  override var allowImages = false

  /** As on the tools screen: no file is picked here, so pending import statuses are shown. */
  override val isFileSelectable: Boolean get() = false
  override var showingHint = false

  override fun fragment(): ScreenFragment = this

  override var scrollPosition: Int? = null

  // region Permissions
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // After the base handling, results go to the storage permission handler used by the PDF flow.
    onStoragePermissionResult(requestCode, permissions, grantResults)
  }
  // endregion

  override fun onMenuItemActionExpand(item: MenuItem): Boolean {
    Event("cmdSearchExpanded").postDelayed(0L)

    return true
  }

  override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
    // Collapsing the search leaves the more-formats listing, then announces the collapse.
    showingMoreFormats = false

    Event("cmdSearchCollapsed").postDelayed(0L)

    return true
  }

  override fun createCustomFormatProject(unit: String, orientation: String, width: Double, height: Double) {
    // The parameter order differs from the call: width and height come first, then unit and
    // orientation.
    createProjectWithSize(width, height, unit, orientation)
  }

  /**
   * Map from view id to view. A view found by findViewById is cached on first lookup, but a miss
   * is not, so it is searched again next time.
   */
  val viewCache31 = mutableMapOf<Int, View>()

  override fun findCachedView(key: Int): View? =
      viewCache31[key] ?: view?.findViewById<View>(key)?.also { viewCache31[key] = it }

  override fun clearViewCache() {
    // Drops all cached views; until this runs, entries keep references to views that have been
    // found.
    viewCache31.clear()
  }

  override val screenKey: String
    get() = "home"
}
