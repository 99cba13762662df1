/*
 * Lists the fonts of an imported PDF that are unsafe but not missing, and lets the user pick a
 * replacement for each one: a brand kit font, a Google font or an uploaded file. onCreate reads
 * the per-url lists and the saved replacement map from prefs. refreshFromNetwork fetches the brand
 * kit fonts, and onDataLoaded then seeds one FontAction per font. Each picker records its row in
 * selectedPosition2, and the answer returns through onEventMainThread or onActivityResult.
 * setFontReplacement persists the choice, and once no row is NONE it starts the import through
 * startPdfImport.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.brandKitFontFamilies
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.parseFontFileName as extractFontFamilyAndVariant
import com.dorderio.app.utilities.handleTtf as handleActivityResult
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.selectTtfFile
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.toFontStyleName
import com.dorderio.app.utilities.toFontVariant
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.color
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.get
import com.dorderio.core.base.getList
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putString
import com.dorderio.core.base.string
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.checkRequest
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.log
import com.dorderio.core.util.logException
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.tint
import com.dorderio.core.util.toast
import com.dorderio.core.util.tooltip
import com.dorderio.core.util.withArgs
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import java.util.concurrent.CancellationException

class PdfImportActivity : RecyclerActivity<String>() {
    /**
     * Ordinals of these constants are saved in instance state and mapped back by index on restore,
     * so reordering or inserting constants changes what a restored screen shows.
     */
    enum class FontAction {
        NONE, REPLACE_WITH_BRAND_KIT, REPLACE_WITH_GOOGLE, UPLOAD_FILE
    }

    val repository = Dorderio.repository
    val brandKitContext = BrandKitContext.USER_ASSETS
    /**
     * Holds one action per entry of fonts, in the same order; bind and setFontReplacement index it
     * with the same position as items.
     */
    val fontActions = ArrayList<FontAction>()
    /**
     * Row the open picker is resolving; it is saved through itemIndex in onSaveInstanceState and
     * read back from itemIndex in onCreate.
     */
    var selectedPosition2 = -1
    /**
     * True when the user's brand kit, or in company flow the company's, has at least one font that
     * is neither a system font nor embedded; it drives default actions and hides the brand kit
     * button.
     */
    var userHasFonts = false
    /**
     * Set only when font actions were restored, so onDataLoaded keeps the restored userHasFonts
     * instead of recomputing it.
     */
    var restoredFromState = false

    lateinit var url: String
    /**
     * Maps an original font name to an object with "family" and "variant"; it is mirrored to prefs
     * under the url-suffixed key after every change.
     */
    lateinit var fontReplaceMap: JSONObject
    lateinit var fonts: List<String>
    lateinit var notEmbeddedFonts: List<String>
    lateinit var missingFonts: List<String>
    lateinit var unsafeFonts: List<String>

    override val layoutRes get() = R.layout.activity_pdf_import

    /**
     * Fetches only when the user's brand kit fonts are not cached, or in company flow when the
     * company's are not cached either.
     */
    override fun needsNetworkRefresh() = getBrandKitFonts(brandKitContext) == null || isInCompanyFlow() && getBrandKitFonts(BrandKitContext.COMPANY_ASSETS) == null

    override val refreshesFromNetwork get() = true

    /**
     * A footer row is added only when every listed font is embedded.
     */
    override val footerCount get() = if (notEmbeddedFonts.isEmpty()) 1 else 0

    override val headerCount get() = 1

    override fun getCache() = fonts

    /**
     * Types -2 and -1 get help layouts whose option buttons are wired by OptionsViewHolder; every
     * other type is a font row.
     */
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> if (notEmbeddedFonts.isEmpty()) R.layout.item_help_missing_characters else R.layout.item_help_missing_fonts
        -1 -> R.layout.item_help_missing_characters_replace
        else -> R.layout.item_pdf_font
    }

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        super.onCreateFromBundle(savedInstanceState)

        importPdf.fontList.set(recyclerView)
    }

    override fun createViewHolder(viewType: Int, v: View) =
        if (viewType == -2 || viewType == -1) OptionsViewHolder(v) else ViewHolder(v)

    override fun setRefreshing(loader: Boolean) {
        super.setRefreshing(loader)

        setProgressVisibility(if (loader) View.VISIBLE else View.GONE)
    }

    override fun refreshFromNetwork() {
        lifecycleScope.launchSafely {
            // The company fetch runs only in company flow; otherwise its result stays null.
            val promiseBusinessFonts = repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.FONT, this@PdfImportActivity)
            val promiseCompanyFonts = if (isInCompanyFlow())
                repository.fetchAssetsWithoutPagination(BrandKitContext.COMPANY_ASSETS, BrandKitAssetType.FONT, this@PdfImportActivity)
            else null

            // A null company promise means no company flow, so it counts as success; the rows are
            // shown again with the fetched fonts only if every fetch that was made succeeded (the
            // list's refresh() would fetch them again, and again).
            if (promiseBusinessFonts.success && promiseCompanyFonts?.success != false) {
                refreshFromCache()
                onDataLoaded()
            }

            // Runs whether or not the fetches succeeded, so the loader always stops.
            refreshFinished()
        }
    }

    /**
     * Fills fontActions only while it is empty, so restored or already chosen actions survive
     * later reloads. Example: fonts [Arial, Foo], the map holds Foo, no brand kit font is named
     * Arial and userHasFonts is true: the result is [NONE, REPLACE_WITH_BRAND_KIT].
     */
    override fun onDataLoaded() {
        val fontFamilies = getBrandKitFonts(brandKitContext)

        if (fontFamilies != null) {
            // A restored screen keeps the value read from the saved state.
            if (!restoredFromState) {
                userHasFonts = when {
                    fontFamilies.any { !it.systemFont && !it.embeddedFont } -> true
                    isInCompanyFlow() -> {
                        val companyFonts = getBrandKitFonts(BrandKitContext.COMPANY_ASSETS)

                        when {
                            companyFonts.isNullOrEmpty() -> false
                            else -> companyFonts.any { !it.systemFont && !it.embeddedFont }
                        }
                    }
                    else -> false
                }
            }

            if (fontActions.isEmpty()) {
                fonts.forEach {
                    fontActions += when {
                        // A font without a saved mapping gets an action only if some brand kit
                        // font has its name, compared ignoring case; otherwise it stays NONE and
                        // still needs a choice.
                        !fontReplaceMap.has(it) -> {
                            when {
                                fontFamilies.any { f -> f.name?.equals(it, true) == true } -> {
                                    if (userHasFonts) FontAction.REPLACE_WITH_BRAND_KIT else FontAction.REPLACE_WITH_GOOGLE
                                }
                                isInCompanyFlow() && getBrandKitFonts(BrandKitContext.COMPANY_ASSETS)?.any { f ->
                                    f.name?.equals(it, true) == true
                                } == true -> {
                                    if (userHasFonts) FontAction.REPLACE_WITH_BRAND_KIT else FontAction.REPLACE_WITH_GOOGLE
                                }
                                else -> FontAction.NONE
                            }
                        }
                        // A font that already has a saved mapping is marked with the source the
                        // user is most likely to use.
                        userHasFonts -> FontAction.REPLACE_WITH_BRAND_KIT
                        else -> FontAction.REPLACE_WITH_GOOGLE
                    }
                }
            }
        } else if (fontActions.isEmpty()) {
            fonts.forEach {
                fontActions += FontAction.NONE
            }
        }

        super.onDataLoaded()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Saved ordinals are turned back into FontAction values; a missing list leaves
            // fontActions empty for onDataLoaded to fill.
            savedInstanceState.getIntegerArrayList(INSTANCE_STATE_FONT_ACTIONS)?.let {
                fontActions += it.map { FontAction.values()[it] }
                restoredFromState = true
            }
        }
        // False on a fresh start, since there is no bundle.
        userHasFonts = savedInstanceState?.getBoolean(INSTANCE_STATE_USER_HAS_FONTS) == true

        super.onCreate(savedInstanceState)

        // itemIndex carries the selected row across recreation; onSaveInstanceState writes
        // selectedPosition2 into it.
        selectedPosition2 = itemIndex

        // The item name is the PDF url and must not be null; it suffixes every per-url prefs key.
        url = itemName!!

        // With no saved map, the default "{}" gives an empty map.
        fontReplaceMap = JSONObject(prefs.getString("$PREFS_KEY_PDF_FONT_REPLACE_MAP_FOR_URL_$url", "{}")!!)

        notEmbeddedFonts = prefs.getList("$PREFS_KEY_PDF_NOT_EMBEDDED_FONTS_FOR_URL_$url", object : TypeToken<List<String>>() {})
        missingFonts = prefs.getList("$PREFS_KEY_PDF_MISSING_FONTS_FOR_URL_$url", object : TypeToken<List<String>>() {})
        unsafeFonts = prefs.getList("$PREFS_KEY_PDF_UNSAFE_FONTS_FOR_URL_$url", object : TypeToken<List<String>>() {})
        // Example: unsafe [A, B, A, C] and missing [B] give [A, C].
        fonts = unsafeFonts.filter { it !in missingFonts }.distinct()

        // Clears the import notification for this url now that the user has opened the screen.
        NotificationService.cancelNotification(this, url, PdfImportService::class.java)

        val padding = dpToPx(8).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)

        setTitle(prefs.get("prefsKeyNameForUrl_$url"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copied before super so the base class saves the selected row.
        itemIndex = selectedPosition2
        super.onSaveInstanceState(outState)

        outState.putIntegerArrayList(INSTANCE_STATE_FONT_ACTIONS, fontActions.mapTo(ArrayList()) { it.ordinal })
        outState.putBoolean(INSTANCE_STATE_USER_HAS_FONTS, userHasFonts)
    }

    /**
     * Request 5002 comes from the upload button. A denial shows a toast and a grant opens the
     * chooser; empty results, as from a cancelled request, do nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5002) {
            when {
                grantResults.anyDenied() -> toast(formatString(R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font, string(R.string.app_name_full)))
                !grantResults.isEmpty() -> openFileChooser(this)
            }
        }
    }

    /** Opens the font file picker (request 9004, answered in onActivityResult). */
    private fun openFileChooser(activity: Activity) = activity.selectTtfFile()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked file is handed on together with a Bundle holding the row under "index", the
        // same key that cmdFileUploaded handling reads from its Bundle payload.
        if (requestCode == 9004 && resultCode == Activity.RESULT_OK) {
            handleActivityResult(data, Bundle().apply { putInt("index", selectedPosition2) })
        }
    }

    /**
     * Picker results arrive here. A FontSelection comes from the brand kit picker and a
     * GoogleFontFamily from the Google picker; both are accepted only for the user or company
     * context. cmdFileUploaded carries an uploaded file.
     */
    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdFontSelected") {
            val payload = event.payload

            // A secondary payload that is not a BrandKitContext falls back to the user context.
            val context = event.secondaryPayload.let { if (it is BrandKitContext) it else brandKitContext }

            if (payload is FontSelection && (context == brandKitContext || context == BrandKitContext.COMPANY_ASSETS) && event.flag != true) {
                val family = payload.font.family
                val variant = payload.variant.toFontVariant(false)

                // An uploaded font is mapped at once. A font whose family and variant already
                // exist in that context is mapped as well. Anything else is first added through
                // Fonts.addFont and then mapped to the family and variant the added font reports.
                if (payload.font.isUploaded()) {
                    setFontReplacement(selectedPosition2, FontAction.REPLACE_WITH_BRAND_KIT, family, variant)
                } else {
                    val existingFonts = getBrandKitFonts(context)
                    if (existingFonts?.any { it.family == family && it.sources.any { it.variant == variant } } == true) {
                        setFontReplacement(selectedPosition2, FontAction.REPLACE_WITH_BRAND_KIT, family, variant)
                    } else {
                        // Row and action are captured before the asynchronous add, because
                        // selectedPosition2 can change before the callback runs.
                        val index = selectedPosition2
                        val action = FontAction.REPLACE_WITH_BRAND_KIT
                        // Throws if the selection has no url for its variant.
                        val url = payload.font.urls[payload.variant]!!

                        setRefreshing(true)
                        Fonts.addFont(this, context, url, family, variant, false) { font ->
                            if (font != null) setFontReplacement(index, action, font.family, font.sources.first().variant)

                            refreshFinished()
                        }
                    }
                }
            } else if (payload is GoogleFontFamily && (context == brandKitContext || context == BrandKitContext.COMPANY_ASSETS)) {
                val family = payload.family
                // Only the first variant key and the first file url of the family are used.
                val variant = payload.variantKeys.first()
                val existingFonts = getBrandKitFonts(context)
                if (existingFonts?.any { it.family == family && it.sources.any { it.variant == variant } } == true) {
                    setFontReplacement(selectedPosition2, FontAction.REPLACE_WITH_GOOGLE, family, variant)
                } else {
                    val index = selectedPosition2
                    val action = FontAction.REPLACE_WITH_GOOGLE
                    val url = payload.files.values.first()

                    setRefreshing(true)
                    Fonts.addFont(this, context, url, family, variant, false) { font ->
                        if (font != null) setFontReplacement(index, action, font.family, font.sources.first().variant)

                        refreshFinished()
                    }
                }
            }
        } else if (event.command == "cmdFileUploaded") {
            // The file name in extra is split into a family and variant pair.
            val fontInfo = extractFontFamilyAndVariant(event.extra!!)
            // The row comes from the payload Bundle, falling back to selectedPosition2; a value of
            // -1 means no row and the upload is ignored.
            val index = (event.payload as Bundle).getInt("index", selectedPosition2)

            if (index > -1) {
                val context = brandKitContext
                val action = FontAction.UPLOAD_FILE
                val url = event.text!!
                val family = fontInfo.first
                val variant = fontInfo.second

                setRefreshing(true)
                Fonts.addFont(this, context, url, family, variant, true) { font ->
                    if (font != null) setFontReplacement(index, action, font.family, font.sources.first().variant)

                    refreshFinished()
                }
            }
        }
    }

    /**
     * Passing a null family or variant removes the mapping. The map is written to prefs, the row's
     * action is updated and the row rebound. When no row is NONE any more, the import starts with
     * wasSwapped false, realFonts true and manualFonts true. Other errors are logged, while
     * cancellation is rethrown.
     */
    fun setFontReplacement(index: Int, action: FontAction, family: String?, variant: String?) {
        try {
            synchronized(this) {
                // index is a data position into items, which holds the font names.
                val originalFont = items[index] as String

                if (family != null && variant != null)
                    fontReplaceMap.put(originalFont, JSONObject().put("family", family).put("variant", variant))
                else
                    fontReplaceMap.remove(originalFont)

                log("Manually mapped $originalFont to $family - $variant")

                prefs.putString("$PREFS_KEY_PDF_FONT_REPLACE_MAP_FOR_URL_$url", fontReplaceMap.toString())

                fontActions[index] = action
                notifyItemChanged(index)
            }

            // Example: actions [BRAND_KIT, NONE] stay on screen; once the second row is chosen the
            // import starts immediately.
            if (fontActions.count { it == FontAction.NONE } == 0) startPdfImport(false, true, true)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
        }
    }

    /**
     * Logs with the url masked and tracks the choice. It stores wasSwapped and realFonts under
     * per-url keys before starting PdfImportService for the url, redirects to the PDF target and
     * closes this screen.
     */
    fun startPdfImport(wasSwapped: Boolean, realFonts: Boolean, manualFonts: Boolean) {
        log("About to import ${hideUrl(url)} with was_swapped=$wasSwapped, real_fonts=$realFonts" +
                if (manualFonts) ", fonts handled manually" else ""
        )
        Analytics.track(
            "Edit PDF WIP",
            mapOf(
                "error" to "user_replaced_fonts",
                "was_swapped" to wasSwapped.toString(),
                "real_fonts" to realFonts.toString(),
                "manually" to manualFonts.toString(),
                "has_non_embedded_fonts" to (notEmbeddedFonts.isNotEmpty()).toString(),
                "has_unsafe_fonts" to (unsafeFonts.isNotEmpty()).toString()
            )
        )

        prefs.putBoolean("$PREFS_KEY_PDF_SWAPPED_FONTS_FOR_URL_$url", wasSwapped)
        prefs.putBoolean("$PREFS_KEY_PDF_REAL_FONTS_FOR_URL_$url", realFonts)

        startServiceCompat(intentFor<PdfImportService>("item" to url).setData(null))
        RedirectTarget.PDF.go(this, "handled")
        finish()
    }


    inner class ViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvReplacementName: TextView = v.findViewById(R.id.tvReplacementName)
        val bReplaceFontWithBrandKitFont: ImageView = v.findViewById(R.id.bReplaceWithBrandKitFont)
        val bReplaceFontWithGoogleFont: ImageView = v.findViewById(R.id.bReplaceWithGoogleFont)
        val bUploadFont: ImageView = v.findViewById(R.id.bUploadFont)
        val flReplaceWithBrandKitFont: View = v.findViewById(R.id.flReplaceWithBrandKitFont)
        val flReplaceWithGoogleFont: View = v.findViewById(R.id.flReplaceWithGoogleFont)
        val flUploadFont: View = v.findViewById(R.id.flUploadFont)
        /**
         * Holds the name's layout params so bind can add or remove the bottom alignment rule.
         */
        val nameLayoutParams = tvName.layoutParams as RelativeLayout.LayoutParams

        init {
            importPdf.cell.button.replaceWithBrandKitFont.set(bReplaceFontWithBrandKitFont)
            importPdf.cell.button.replaceWithGoogleFont.set(bReplaceFontWithGoogleFont)
            importPdf.cell.button.uploadFont.set(bUploadFont)

            // The brand kit button is hidden when the user has no custom fonts; this is decided
            // once, when the holder is created.
            if (!userHasFonts)
                flReplaceWithBrandKitFont.visibility = View.GONE

            setOnPositionClickListener(bReplaceFontWithBrandKitFont) {
                handleAction(it, FontAction.REPLACE_WITH_BRAND_KIT)
            }
            setOnPositionClickListener(bReplaceFontWithGoogleFont) {
                handleAction(it, FontAction.REPLACE_WITH_GOOGLE)
            }
            setOnPositionClickListener(bUploadFont) {
                handleAction(it, FontAction.UPLOAD_FILE)
            }

            bReplaceFontWithBrandKitFont.tooltip(formatString(R.string.replace_with_s_font, string(R.string.brand_kit)))
            bReplaceFontWithGoogleFont.tooltip(formatString(R.string.replace_with_s_font, "Google"))
            setTooltip(R.string.upload_true_font_file, bUploadFont)
        }

        /**
         * Records the row first, because each picker's result is applied to selectedPosition2.
         */
        private fun handleAction(position: Int, action: FontAction) {
            selectedPosition2 = position

            when (action) {
                FontAction.REPLACE_WITH_BRAND_KIT -> startActivity<FontPickerActivity>()
                FontAction.REPLACE_WITH_GOOGLE -> {
                    val fragment = DialogScreen.GOOGLE_FONT_PICKER.create()
                    fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
                    showDialogFragment(fragment, false)
                }
                FontAction.UPLOAD_FILE -> {
                    // When permission is not yet granted, the chooser opens from
                    // onRequestPermissionsResult instead.
                    if (checkRequest(arrayOf("android.permission.READ_EXTERNAL_STORAGE"), 5002))
                        openFileChooser(this@PdfImportActivity)
                }
                else -> setFontReplacement(selectedPosition2, action, null, null)
            }
        }

        /**
         * Shows the mapped replacement, if any, in its own typeface, then colours the three
         * buttons by the row's action.
         */
        override fun bind(position: Int, item: String) {
            val mapped = fontReplaceMap.optJSONObject(item)
            if (mapped != null) {
                val family = mapped.getString("family")
                val variant = mapped.getString("variant")
                val variantName = variant.toFontStyleName()
                // Example: family Roboto with variant name Bold shows "Roboto Bold"; with Regular
                // it shows just "Roboto".
                val replacement = if (variantName != "Regular") "$family $variantName" else family

                nameLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                tvReplacementName.typeface = null
                tvReplacementName.text = replacement
                tvReplacementName.visibility = View.VISIBLE

                // The user's brand kit is searched first, then the company's, matching the family
                // and the variant's style name.
                val userFont = brandKitFontFamilies(brandKitContext)?.find { it.family == family && variantName in it.urls }
                val replacementFont = userFont ?: brandKitFontFamilies(BrandKitContext.COMPANY_ASSETS)?.find { it.family == family && variantName in it.urls }

                if (replacementFont != null)
                    Fonts.loadTypeface(this@PdfImportActivity, replacementFont, variantName) {
                        // The typeface loads asynchronously, so it is applied only if this holder
                        // still shows the same position after recycling.
                        if (dataPosition == position)
                            tvReplacementName.typeface = it
                    }
            } else {
                // Without a replacement, the name is aligned to the bottom of the upload button.
                nameLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.flUploadFont)
                tvReplacementName.visibility = View.GONE
            }

            tvReplacementName.parent.requestLayout()

            tvName.text = item

            val action = fontActions[position]
            val isNone = action == FontAction.NONE
            val isBrandKit = action == FontAction.REPLACE_WITH_BRAND_KIT
            val isGoogle = action == FontAction.REPLACE_WITH_GOOGLE
            val isUpload = action == FontAction.UPLOAD_FILE

            // Buttons are tinted gray7 for the chosen action, the primary colour when nothing is
            // chosen, and gray5 otherwise.
            bReplaceFontWithBrandKitFont.tint(
                if (isBrandKit) color(R.color.gray7, this@PdfImportActivity)
                else if (isNone) primaryColor(this@PdfImportActivity)
                else color(R.color.gray5, this@PdfImportActivity)
            )
            // With nothing chosen, the Google button shows its source image instead of a tint.
            if (isNone)
                bReplaceFontWithGoogleFont.setImageResource(R.drawable.source_google)
            else
                bReplaceFontWithGoogleFont.tint(color(if (isGoogle) R.color.gray7 else R.color.gray5, this@PdfImportActivity))
            bUploadFont.tint(
                if (isUpload) color(R.color.gray7, this@PdfImportActivity)
                else if (isNone) primaryColor(this@PdfImportActivity)
                else color(R.color.gray5, this@PdfImportActivity)
            )

            // Only the chosen action's frame gets the gray2 background; a value of 0 clears it.
            flReplaceWithBrandKitFont.setBackgroundColor(if (isBrandKit) color(R.color.gray2, this@PdfImportActivity) else 0)
            flReplaceWithGoogleFont.setBackgroundColor(if (isGoogle) color(R.color.gray2, this@PdfImportActivity) else 0)
            flUploadFont.setBackgroundColor(if (isUpload) color(R.color.gray2, this@PdfImportActivity) else 0)
        }
    }

    /**
     * Both buttons are looked up as nullable because a help layout may lack them. The listener
     * argument 0 is for use as is and 1 is for swap.
     */
    inner class OptionsViewHolder(v: View) : BaseItemViewHolder(v) {
        val bUseAsIs = v.findViewById<View?>(R.id.bSkip)
        val bSwap = v.findViewById<View?>(R.id.bSwap) as? View

        init {
            importPdf.button.useAsIs.set(bUseAsIs)
            importPdf.button.replaceFontsForMe.set(bSwap)

            bUseAsIs?.setOnClickListener(PdfImportOptionClickListener(this@PdfImportActivity, 0))
            bSwap?.setOnClickListener(PdfImportOptionClickListener(this@PdfImportActivity, 1))
        }
    }

    companion object {
        /**
         * Every prefs key here is completed by appending the PDF url.
         */
        const val PREFS_KEY_PDF_SWAPPED_FONTS_FOR_URL_ = "prefsKeyPdfSwappedFontsForUrl_" // +url
        const val PREFS_KEY_PDF_REAL_FONTS_FOR_URL_ = "prefsKeyPdfRealFontsForUrl_" // +url
        const val PREFS_KEY_PDF_FONT_REPLACE_MAP_FOR_URL_ = "prefsKeyPdfFontReplaceMapForUrl_" // +url
        private const val PREFS_KEY_PDF_NOT_EMBEDDED_FONTS_FOR_URL_ = "prefsKeyPdfNotEmbeddedFontsForUrl_" // +url
        private const val PREFS_KEY_PDF_MISSING_FONTS_FOR_URL_ = "prefsKeyPdfMissingFontsForUrl_" // +url
        private const val PREFS_KEY_PDF_UNSAFE_FONTS_FOR_URL_ = "prefsKeyPdfUnsafeFontsForUrl_" // +url
        private const val INSTANCE_STATE_USER_HAS_FONTS = "USER_HAS_FONTS"
        private const val INSTANCE_STATE_FONT_ACTIONS = "FONT_ACTIONS"
    }
}
