/*
 * Shows a pager of colour sources (a custom picker, personal and workspace brand kit colours,
 * in-design, recent and default colours) and returns the chosen colour as the "item" Int extra of
 * an OK result. Intent extras read in onCreate decide which pages onPagesReset adds and, through
 * initialPage, which one opens. insertPage then hands each page fragment its arguments, telling
 * the several COLORS pages apart only by their position after the first one. A pick arrives either
 * through onCommand or as a cmdBrandKitElementSelected event; both paths record it in recent
 * colours when brand kit pages are enabled, set the result and finish.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.isReady
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.typeOrdinal
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs
import org.json.JSONObject

class ColorPickerActivity : PagerActivity(), com.dorderio.app.fragments.CmdPick {

    /**
     * The custom colour page's commands: a picked colour is returned as a brand kit colour is
     * (cmdBrandKitElementSelected); an input request opens the colour value editor with [arg4]
     * (HSV values or an RGB colour) and [arg5] as its arguments.
     */
    override fun onCommand(
        arg0: com.dorderio.app.fragments.CmdPick.Kind?,
        arg1: Int,
        arg3: com.dorderio.app.fragments.CmdPick.Kind?,
        arg4: Any?,
        arg5: Map<String, Any?>?
    ) {
        // An OUTPUT pick carries the colour in arg1; the editor request is matched on arg3, not
        // arg0.
        if (arg0 == com.dorderio.app.fragments.CmdPick.Kind.OUTPUT) {
            if (showBrandKitAndAddToRecent)
                addToRecentColors(arg1)

            setResult(Activity.RESULT_OK, Intent().putExtra("item", arg1))
            finish()
        } else if (arg3 == com.dorderio.app.fragments.CmdPick.Kind.INPUT) {
            // Builds the editor's arguments as "item" followed by every entry of arg5; a null arg5
            // adds nothing.
            val args = arrayOf("item" to arg4) + (arg5?.toList() ?: emptyList())
            showDialogFragment(com.dorderio.app.DialogScreen.COLOR_EDITOR.create().withArgs(*args), false)
        }
    }

    /**
     * Only a CUSTOM colour source drops the tab strip, matching onPagesReset, which then adds at
     * most the custom page.
     */
    override val isTabbed: Boolean
        get() = colorsType != ColorsType.CUSTOM

    /**
     * Colours handed in as argColors and replaced by cmdShowColors; insertPage passes them to the
     * design page.
     */
    private var colors: ArrayList<Int>? = null
    private var palette: BrandKitPalette? = null
    private var brandKitContext: BrandKitContext? = null
    private var brandAssetsOnly: Boolean = false
    private var automationFlow: Boolean = false
    private var selectedItem: Int = 0
    /**
     * Null when the intent has no "index" extra; then no In design page is added and the first
     * COLORS page is the recent one.
     */
    private var colorsType: ColorsType? = null

    /**
     * Starts at the base class's selectedTab and is overwritten by scrollToPage; initialPage never
     * returns less than it.
     */
    private var tabCount = selectedTab

    /**
     * The colour source a Colors page shows, as the [ColorsType] ordinal in its "index" argument
     * (the one Colors reads back through typeOrdinal()).
     */
    private var ScreenFragment.colorsType: Int
        get() = typeOrdinal()
        set(value) = args.putInt("index", value)

    override fun onPagesReset() {
        // The custom page is left out whenever only brand assets are wanted, even for a CUSTOM
        // source; for a CUSTOM source showCustomColorPicker does not matter.
        if (!brandAssetsOnly && (showCustomColorPicker || colorsType == ColorsType.CUSTOM))
            addPage(Screen.CUSTOM_COLOR_PICKER, R.string.custom, colorPicker.button.custom.key)

        if (colorsType != ColorsType.CUSTOM) {
            if (showBrandKitAndAddToRecent) {
                // With no brand kit context both brand kit pages are added, personal first; a
                // given context keeps only its matching page.
                if (brandKitContext == null || brandKitContext?.isCompany == false)
                    addPage(Screen.BRAND_KIT_COLORS, R.string.my_assets, colorPicker.button.brandKit.key)

                if (brandKitContext == null || brandKitContext?.isCompany == true)
                    addPage(Screen.BRAND_KIT_COLORS, R.string.workspace_assets, colorPicker.button.companyAssets.key)
            }

            if (!brandAssetsOnly) {
                // The In design page exists only when a colour source was passed, which insertPage
                // and onPageSelected rely on to tell the COLORS pages apart.
                if (colorsType != null) {
                    addPage(Screen.COLORS, R.string.in_design, colorPicker.button.inDesign.key)
                }

                addPage(Screen.COLORS, R.string.recent, colorPicker.button.recent.key)
                addPage(Screen.COLORS, R.string.more, colorPicker.button.more.key)
            }
        }
    }

    /**
     * Opening the custom picker counts as leaving the main screen, whatever the base class
     * reports.
     */
    override fun isMainScreenShown(): Boolean =
        selectedPage != getPageIndex(Screen.CUSTOM_COLOR_PICKER) && super.isMainScreenShown()

    override val initialPage: Int
        get() {
            // Number of brand kit tabs that are not shown
            var i = 2
            // i is 2 with no brand kit pages, 0 with both, 1 when a context keeps just one.
            if (showBrandKitAndAddToRecent && brandKitContext == null) i = 0
            else if (showBrandKitAndAddToRecent) i = 1
            // Example: both brand kit pages, custom picker shown, DESIGN source gives 3 - 0 - 0 =
            // 3, the In design page after Custom, My assets and Workspace assets; without the
            // custom picker it is 2. The subtraction also applies to the else branch's tabCount,
            // and the larger of the result and tabCount wins.
            return maxOf(
                tabCount,
                when (colorsType) {
                    ColorsType.USER_ASSETS, ColorsType.COMPANY_ASSETS -> 1
                    ColorsType.DESIGN -> 3 - i
                    ColorsType.RECENT -> 4 - i
                    else -> tabCount
                } - if (showCustomColorPicker) 0 else 1
            )
        }

    override fun scrollToPage(page: Int) {
        // Only records the page for initialPage; nothing here moves the pager.
        tabCount = page
    }

    private var showBrandKitAndAddToRecent = true
    private var showCustomColorPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        brandAssetsOnly = intent.getBooleanExtra("argBrandAssetsOnly", false)
        automationFlow = intent.getBooleanExtra("argAutomationFlow", false)
        // Brand-assets-only mode forces the brand kit pages and recent-colour recording on,
        // whatever argShowBrandKitAndAddToRecent says.
        showBrandKitAndAddToRecent = brandAssetsOnly || intent.getBooleanExtra("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        showCustomColorPicker = intent.getBooleanExtra("argShowCustomColorPicker", showCustomColorPicker)
        selectedItem = intent.getIntExtra("item", 0)
        if (intent.hasExtra("index"))
            // The ordinal must lie within ColorsType.values(), or the lookup throws.
            colorsType = ColorsType.values()[intent.getIntExtra("index", 0)]
        colors = intent.getIntegerArrayListExtra("argColors")
        // A palette string must be valid JSON; JSONObject throws otherwise.
        palette = intent.getStringExtra("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        if (intent.hasExtra("argBrandKitContext"))
            // A context extra wins; without one, brand-assets-only mode falls back to workspace
            // assets, and otherwise the context stays null.
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]
        else if (brandAssetsOnly)
            brandKitContext = BrandKitContext.EDITOR_COMPANY_ASSETS

        // All settings above are read before super.onCreate, so overrides the base class may call
        // during its setup see the intent's values.
        super.onCreate(savedInstanceState)

        // A non-null text from the base class becomes the title; otherwise the pick_a_color string
        // is used.
        text?.let {
            title = it
        } ?: setTitle(R.string.pick_a_color)
    }

    override fun insertPage(index: Int, page: PagerScreen, pageFragment: ScreenFragment) {
        pageFragment.apply {
            // Every page receives the same flags and the palette string from the intent, which
            // cmdBrandKitPaletteUpdated keeps current. With no activity-wide context, a
            // BRAND_KIT_COLORS page inserted past the position indexOfPage reports for that screen
            // gets workspace assets, otherwise personal ones.
            withArgs(
                "argShowBrandKitAndAddToRecent" to showBrandKitAndAddToRecent,
                "argBrandAssetsOnly" to brandAssetsOnly,
                "argAutomationFlow" to automationFlow,
                "argPalette" to intent.getStringExtra("argPalette"),
                "argBrandKitContext" to (brandKitContext ?: (
                    if (page == Screen.BRAND_KIT_COLORS && index > indexOfPage(page)) BrandKitContext.EDITOR_COMPANY_ASSETS
                    else BrandKitContext.EDITOR_USER_ASSETS
                )).ordinal
            )

            // Folders are forwarded only in brand-assets-only mode.
            if (brandAssetsOnly && intent.hasExtra("argFolders"))
                args.putString("argFolders", intent.getStringExtra("argFolders"))

            when {
                page == Screen.CUSTOM_COLOR_PICKER -> {
                    args.putInt("item", selectedItem)
                    args.putBoolean("argDisableNoColorOption", intent.getBooleanExtra("argDisableNoColorOption", false))
                }
                // The field is qualified because inside apply an unqualified colorsType would be
                // the fragment's Int extension. COLORS pages are told apart by offset from the
                // first: with a source set, offsets 0, 1, 2 become DESIGN, RECENT, DEFAULT;
                // without one, offset 0 is RECENT and later ones DEFAULT.
                page == Screen.COLORS && this@ColorPickerActivity.colorsType != null && index == pages.indexOf(page) -> { // Design colors
                    pageFragment.colorsType = ColorsType.DESIGN.ordinal
                    args.putIntegerArrayList("argColors", colors)
                }
                page == Screen.COLORS && index == (pages.indexOf(page) + (if (this@ColorPickerActivity.colorsType != null) 1 else 0)) ->  // Recent colors
                    pageFragment.colorsType = ColorsType.RECENT.ordinal
                page == Screen.COLORS ->
                    pageFragment.colorsType = ColorsType.DEFAULT.ordinal
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddColorToBrandKit" -> {
                val index = getPageIndex(Screen.BRAND_KIT_COLORS)

                val page = fragments[index]

                // If the brand kit page has no fragment yet or is not ready, the page is removed
                // and the same event is posted again after 300 ms to be handled once more.
                if (page == null || !page.isReady()) {
                    removePage(Screen.BRAND_KIT_COLORS)
                    event.postDelayed(300L)
                }
            }
            "cmdBrandKitPaletteUpdated" -> {
                val updatedPalette = event.payload as? BrandKitPalette
                // Only an update to the palette this picker was opened with is applied; flag true
                // means it was removed.
                if (palette != null && updatedPalette != null && updatedPalette.id == palette?.id) {
                    palette = if (event.flag == true) {
                        intent.removeExtra("argPalette")
                        null
                    } else {
                        // Stored back in the intent because insertPage reads argPalette from
                        // there, not from the field.
                        intent.putExtra("argPalette", updatedPalette.toJsonWithId().toString())
                        updatedPalette
                    }
                }
            }
            "cmdEditorCloseAndGo" -> {
                finish()
            }
            "cmdBrandKitElementSelected" -> {
                // A payload that is not a BrandKitColor ends handling with no result.
                val color = event.payload as? BrandKitColor ?: return
                if (showBrandKitAndAddToRecent)
                    addToRecentColors(color.color)

                setResult(Activity.RESULT_OK, Intent().putExtra("item", color.color))
                finish()
            }
            "cmdShowColors" -> {
                // Ignored when no source was passed or it is CUSTOM, the cases without an In
                // design page.
                if (colorsType != null && colorsType != ColorsType.CUSTOM) {
                    val newColors = ArrayList(event.payload as List<Int>)
                    colors = newColors

                    (event.secondaryPayload as? List<Int>)?.let {
                        // colors and newColors are the same list, so the secondary colours land in
                        // colors too: payload [1, 2] and secondary [3] give [1, 2, 3].
                        newColors += it
                    }

                    // With a source set, the first COLORS page is the In design page.
                    val index = getPageIndex(Screen.COLORS)
                    if (index > -1)
                        (fragments[index] as? Recycler<Int>)?.setItems(colors)
                }
            }
            else -> {}
        }
    }

    override fun onPageSelected(index: Int) {
        // Re-selecting the current page logs nothing; the label follows the same offset rule as
        // insertPage, lowercased, e.g. "design", or else the screen's name.
        if (index != selectedPage) {
            val page = pages[index]
            Analytics.logEvent("Switched color picker tab", mapOf("tab" to pages[index].run {
                when {
                    page == Screen.COLORS && colorsType != null && index == pages.indexOf(page) -> "DESIGN"
                    page == Screen.COLORS && index == (pages.indexOf(page) + (if (colorsType != null) 1 else 0)) -> "RECENT"
                    page == Screen.COLORS -> "DEFAULT"
                    else -> pages[index].name
                }
            }.toLowerCaseUS()))
        }

        // Runs for every selection, repeated or not.
        onPageChanged(index)

        if (index == getPageIndex(Screen.CUSTOM_COLOR_PICKER))
            onActivityReady()
    }

    /** The custom picker, the last page to draw, is up: the screen is reported fully drawn to the system. */
    private fun onActivityReady() {
        reportFullyDrawn()
    }
}
