/*
 * Hosts a pager of media-source tabs and turns the user's pick into an app Event. onCreate copies
 * intent extras into fields, and onPagesReset uses those fields and the picking flow to choose
 * which tabs to add and in what order. insertPage writes the same flags into each tab fragment's
 * arguments. A shared MediaPickerViewModel holds the selection: its UI state shows and labels the
 * add button, and its effect stream posts the chosen media and finishes the activity.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.fragments.create.MediaPickerEffect
import com.dorderio.app.fragments.create.MediaPickerEvent
import com.dorderio.app.fragments.create.MediaPickerViewModel
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdfAllowedForCompany
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PhotoPickerActivity : Hilt_PhotoPickerActivity() {

    /**
     * Lazy, so each view is looked up on first use, after the content view exists.
     */
    private val tvAddImages by lazy { findViewById<TextView>(R.id.tvAddImages) }

    private val bAddImages by lazy { findViewById<Button>(R.id.bAddImages) }

    private val addImagesButton: Button
        get() = bAddImages

    /**
     * Used as a page index by getDefaultTab and initialPage. For example, LIBRARY_ICON outside a
     * company flow gives 5, or 4 on the video flavor. LIBRARY_IMAGE with a placeholder-setup
     * context gives 6, and ADD_IMAGE gives 6, or 5 on the video flavor.
     */
    private val imageLimit: Int
        get() = (if (flow.name.startsWith("LIBRARY") && flow != MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO)
            (if (brandKitContext?.isPlaceholderSetup != true || (flow == MediaPickingFlow.LIBRARY_ICON && !isInCompanyFlow)) 5 else 6)
        else 6) - if (isVideoFlavor) 1 else 0

    override val subtitleView get() = tvAddImages

    /**
     * Pages are appended in call order, so that order is the tab order: MLS, stock, gallery,
     * assets, Facebook, previously uploaded, more.
     */
    override fun onPagesReset() {
        val isNewUser = Prefs.byBoolean(userPreferences, "prefsKeyNew")

        if (intent.hasExtra("argMlsImages")) {
            // Falls back to the literal label "MLS" when there is no active company.
            val mlsName = getActiveCompany()?.name ?: "MLS"
            addPage(Screen.MLS_PHOTO_PICKER, mlsName, tabDescription = imagePicker.button.mls.key)
        }

        if (!brandAssetsOnly) {
            // The stock tab is matched on substrings of the flow name. LIBRARY_IMAGE_FOR_VIDEO
            // contains "IMAGE", so it gets the photo stock picker. Logo, icon and QR-logo flows
            // get the element stock picker instead.
            if (isPdfAllowedForCompany && flow != MediaPickingFlow.REMOVE_BACKGROUND && flow != MediaPickingFlow.ADD_IMAGE) {
                if (flow.name.contains("IMAGE") || flow.name.contains("BACKGROUND"))
                    addPageWithTitleRes(Screen.ONLINE_PHOTO_PICKER, R.string.stock, themeKey = imagePicker.button.stock.key)
                else if (flow in listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON, MediaPickingFlow.EDITOR_QR_LOGO))
                    addPageWithTitleRes(Screen.ONLINE_ELEMENT_PICKER, R.string.stock, themeKey = imagePicker.button.stock.key)
            }
            addPageWithTitleRes(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, themeKey = imagePicker.button.gallery.key)
        }

        // Company asset picker

        if (!(isNewUser && automationFlow)) {
            // The whole asset section is skipped for a new user in an automation flow.
            val assetsLabel = getTextResource(if (brandKitContext?.isCompany == true) R.string.workspace_assets else R.string.my_assets)
            // Inside this branch isPlaceholderSetup is always true, so the inner check below
            // passes and the brand kit page for the flow is added here.
            if (!automationFlow && brandKitContext?.isPlaceholderSetup == true && flow.name.startsWith("LIBRARY") &&
                flow != MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO
            ) {
                if (brandKitContext?.isPlaceholderSetup == true) {
                    when (flow) {
                        // The logo tab appears only if the brand kit has an unlinked logo; flows
                        // not listed in this when add no asset page.
                        MediaPickingFlow.LIBRARY_LOGO ->
                            if (brandKitContext!!.hasUnlinkedLogo())
                                addPage(Screen.BRAND_KIT_LOGOS, assetsLabel, tabDescription = imagePicker.button.brandKit.key)

                        MediaPickingFlow.LIBRARY_ICON ->
                            addPage(Screen.BRAND_KIT_ICONS, assetsLabel, tabDescription = imagePicker.button.brandKit.key)

                        MediaPickingFlow.LIBRARY_IMAGE ->
                            addPage(Screen.BRAND_KIT_IMAGES, assetsLabel, tabDescription = imagePicker.button.brandKit.key)

                        MediaPickingFlow.LIBRARY_BACKGROUND ->
                            addPage(Screen.BRAND_KIT_IMAGES, assetsLabel, tabDescription = imagePicker.button.brandKit.key)

                        else -> {}
                    }
                }
            } else {
                // Only LIBRARY_LOGO and EDITOR_QR_LOGO reach the logos screen here; every other
                // flow uses the images screen.
                val screen = if (flow == MediaPickingFlow.LIBRARY_LOGO || flow == MediaPickingFlow.EDITOR_QR_LOGO) Screen.BRAND_KIT_LOGOS else Screen.BRAND_KIT_IMAGES
                val context = brandKitContext
                if (context != null)
                    addPage(
                        screen,
                        assetsLabel,
                        tabDescription = (if (context.isCompany) imagePicker.button.companyAssets else imagePicker.button.brandKit).key
                    )
                else {
                    // Without a context, a personal tab is added, plus a workspace tab in company
                    // flow, both on the same screen. insertPage tells them apart by comparing the
                    // insert position with indexOfPage(screen).
                    addPageWithTitleRes(
                        screen,
                        R.string.my_assets,
                        themeKey = imagePicker.button.brandKit.key
                    )

                    if (isInCompanyFlow) {
                        addPageWithTitleRes(
                            screen,
                            R.string.workspace_assets,
                            themeKey = imagePicker.button.companyAssets.key
                        )
                    }
                }
            }
        }

        if (!brandAssetsOnly) {
            addPageWithTitleRes(Screen.FACEBOOK_PHOTO_PICKER, R.string.facebook, themeKey = imagePicker.button.facebook.key)

            // Previously uploaded is hidden for new automation users and on the video flavor.
            if (!(isNewUser && automationFlow) &&
                    !isVideoFlavor) {
                addPageWithTitleRes(Screen.PLATFORM_PHOTO_PICKER, R.string.previously_uploaded, themeKey = imagePicker.button.previouslyUploaded.key)
            }

            addPageWithTitleRes(Screen.MEDIA_SOURCE_PICKER, R.string.more, themeKey = imagePicker.button.more.key)
        }
    }

    override fun getDefaultTab(): Int = when (flow) {
        // Logo and icon flows open the tab whose index is imageLimit.
        MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON -> imageLimit
        // CONVERT_IMAGE contains "IMAGE", so when PDF is allowed the stock tab comes first. Index
        // 1 then selects the gallery, as long as no MLS tab comes before it.
        MediaPickingFlow.CONVERT_IMAGE -> if (brandAssetsOnly) 0 else if (isPdfAllowedForCompany) 1 else 0
        else -> 0
    }

    /**
     * Only records the index in savedTab; nothing here moves the pager.
     */
    override fun scrollToPage(index: Int) {
        savedTab = index
    }

    /**
     * Stays null unless the intent carries a context index or brandAssetsOnly is set.
     */
    private var brandKitContext: BrandKitContext? = null

    /**
     * Reads and writes the private flow field, which starts as LIBRARY_IMAGE.
     */
    override var mediaPickingFlow: MediaPickingFlow
        get() = flow
        set(value) { flow = value }

    private var flow = MediaPickingFlow.LIBRARY_IMAGE
    private var brandAssetsOnly = false
    private var automationFlow = false
    /**
     * An empty string means no workspace; insertPage forwards the value only when it is non-empty.
     */
    private var onboardingWorkspace = ""

    /**
     * Appends "_MLS" when MLS images are passed, so that pager's name differs from the plain one.
     */
    override fun getPagerName(): String =
            super.getPagerName() + if (intent.hasExtra("argMlsImages")) "_MLS" else ""

    private val viewModel: MediaPickerViewModel by viewModels()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards every activity result as a command Event, posted with zero delay.
        Event("cmdPickerOnActivityResult", null, requestCode, null, resultCode, data).postDelayed(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fields are set before super.onCreate so they hold the intent values once the base
        // class creates the activity.
        brandAssetsOnly = intent.getBooleanExtra("argBrandAssetsOnly", false)
        automationFlow = intent.getBooleanExtra("argAutomationFlow", false)

        // The default of -1 means the extra is absent. Any other value is a BrandKitContext
        // ordinal, the same form insertPage writes.
        val brandKitContextIndex = intent.getIntExtra("argBrandKitContext", -1)
        brandKitContext = if (brandKitContextIndex > -1) BrandKitContext.values()[brandKitContextIndex]
        else if (brandAssetsOnly) BrandKitContext.COMPANY_ASSETS
        else null

        // Keeps the empty default when the extra is missing.
        onboardingWorkspace = intent.getStringExtra("argOnboardingWorkspaceForCustomization") ?: onboardingWorkspace

        super.onCreate(savedInstanceState)

        // The title is set after super.onCreate, only for logo and icon flows whose context is a
        // placeholder setup.
        when (flow) {
            MediaPickingFlow.LIBRARY_LOGO ->
                if (brandKitContext?.isPlaceholderSetup == true)
                    setTitle(if (automationFlow) R.string.logo else R.string.logotype)

            MediaPickingFlow.LIBRARY_ICON ->
                if (brandKitContext?.isPlaceholderSetup == true)
                    setTitle(R.string.logomark)

            else -> {}
        }
    }

    /**
     * An item name of "ADD_EXTRA" opens the tab at index imageLimit; other names use the base
     * page.
     */
    override val initialPage: Int get() = if (itemName == "ADD_EXTRA") imageLimit else super.initialPage

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        // Starts with the label for zero selected items.
        @Suppress("DEPRECATION")
        addImagesButton.text = getQuantityString(R.plurals.p_add_d_images, 0)

        addImagesButton.setOnClickListener { viewModel.handleEvent(MediaPickerEvent.Done) }

        // The comparator returns true for an unchanged count, which suppresses that state. So the
        // button updates only when selectedCount changes, and it is hidden at zero.
        viewModel.uiStateFlow
            .distinctUntilChanged { old, new -> old.selectedCount == new.selectedCount }
            .onEach { state ->
                addImagesButton.visibility = if (state.selectedCount > 0) View.VISIBLE else View.GONE
                @Suppress("DEPRECATION")
                addImagesButton.text = getQuantityString(R.plurals.p_add_d_images, state.selectedCount)
            }
            .launchIn(lifecycleScope)

        viewModel.eventFlow
            .onEach {
                // This cast assumes Result is the only effect emitted; any other effect would
                // throw here.
                val selectedMedia = (it as MediaPickerEffect.Result).media
                // Sends the item name, the flow and the picked media to listeners with a 10 ms
                // delay, then closes the picker.
                Event(
                    command = "cmdMediaListSelected",
                    info = itemName,
                    pickingFlow = flow,
                    data = selectedMedia
                ).postDelayed(10L)
                finish()
            }
            .launchIn(lifecycleScope)
    }

    /**
     * Tabs whose fragment is not a MediaPicker always count as one selected item.
     */
    val selectedItemCount: Int
        get() = if (fragments[selectedPage] is MediaPicker) viewModel.uiStateFlow.value.selectedCount else 1

    /**
     * Runs after the base insert, so each fragment's arguments are filled in before the tab is
     * used.
     */
    override fun insertPage(position: Int, screen: PagerScreen, fragment: ScreenFragment) {
        super.insertPage(position, screen, fragment)

        if (onboardingWorkspace.isNotEmpty()) {
            fragment.ensureArguments().putString("argOnboardingWorkspaceForCustomization", onboardingWorkspace)
        }

        // Every tab receives the GIF option, the brand-assets-only flag and the automation flag.
        fragment.ensureArguments().putBoolean("argOfferSeparateGifOption", intent.getBooleanExtra("argOfferSeparateGifOption", false))
        fragment.ensureArguments().putBoolean("argBrandAssetsOnly", brandAssetsOnly)
        fragment.ensureArguments().putBoolean("argAutomationFlow", automationFlow)

        if (screen == Screen.MLS_PHOTO_PICKER) {
            fragment.ensureArguments().putString("argMlsImages", intent.getStringExtra("argMlsImages"))
        } else if (brandAssetsOnly && intent.hasExtra("argFolders"))
            // Folders are forwarded only to non-MLS tabs, and only in brand-assets-only mode.
            fragment.ensureArguments().putString("argFolders", intent.getStringExtra("argFolders"))

        when {
            // An explicit context wins over position and is passed as its ordinal.
            brandKitContext != null ->
                fragment.ensureArguments().putInt("argBrandKitContext", brandKitContext!!.ordinal)

            // In these flows, a page inserted after an earlier page of the same screen is treated
            // as the company-assets tab. Library flows without a context get no context argument.
            automationFlow || !flow.name.startsWith("LIBRARY") || flow == MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO || flow == MediaPickingFlow.EDITOR_QR_LOGO ->
                fragment.ensureArguments().putInt("argBrandKitContext", if (position > indexOfPage(screen)) BrandKitContext.COMPANY_ASSETS.ordinal else BrandKitContext.USER_ASSETS.ordinal)
        }
    }
}
