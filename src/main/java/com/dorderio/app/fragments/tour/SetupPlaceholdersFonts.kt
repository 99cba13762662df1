/*
 * Lets the user pick fonts for four brand-kit placeholder slots, each a string key paired with the
 * id of its button view. Tapping a slot opens FontPickerActivity when presentations are unlocked
 * or the library is free for guests, and otherwise shows the font sources dialog. Picks and
 * uploads come back as events to onEventMainThread, which reuses a brand-kit font with the same
 * family and variant or adds a new one through Fonts.addFont. Either way,
 * onBrandKitElementSelected then receives the font with the slot key, and setAssetView shows each
 * slot's font name in that font's typeface.
 */
package com.dorderio.app.fragments.tour

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.dorderio.core.util.withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.FontSelection
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isLibraryFreeForGuest
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.toFontWeightCss
import com.dorderio.app.utilities.parseFontFileName
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.setArgText
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals

class SetupPlaceholdersFonts : PlaceholderAssetSetup<BrandKitFont>(
    null,
    "font_primary" to R.id.bPrimary,
    "font_secondary" to R.id.bSecondary,
    "font_tertiary" to R.id.bTertiary,
    "font_quaternary" to R.id.bQuaternary
) {
    override fun dialogScreen() = DialogScreen.SETUP_PLACEHOLDERS_FONTS

    override fun layoutId() = R.layout.dialog_setup_placeholders_fonts

    /**
     * Only the family is returned, so two variants of one family give the same value string.
     */
    override fun valueString(bka: BrandKitFont): String? = bka.family

    override fun onAssetSet(v: ViewGroup?, key: String, asset: BrandKitFont?) {
        v ?: return
        if (isPresentationsUnlocked || isLibraryFreeForGuest) {
            val font = asset?.family
            // The slot's label, read from its first child, goes to the picker as preview text; a
            // slot without a TextView label opens nothing.
            val s = (v.getChildAt(0) as? TextView)?.getTrimmedText() ?: return
            // With no attached activity no intent is built, and nothing is started.
            val intent = activity?.let {
                AnkoInternals.createIntent(
                    it, FontPickerActivity::class.java,
                    "argShowAll" to true,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to font,
                    "text" to s
                )
            }

            if (intent != null)
                startActivity(intent)
        } else {
            val toolbarActivity = v.context.getToolbarActivity() ?: return
            val fragment = DialogScreen.FONT_SOURCES.create()
            fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
            // The slot key travels to the dialog as its text argument.
            fragment.setArgText(currentKey)
            toolbarActivity.showDialogFragment(fragment, false)
        }
    }

    override fun setAssetView(v: ViewGroup?, key: String, asset: BrandKitFont?) {
        v ?: return
        // The stored font is turned into a display item through buildFontItems; a null asset or an
        // empty result leaves font null.
        val font = asset?.let { brandKitContext.buildFontItems(arrayListOf(it)).firstOrNull() }
        val tv = v.getChildAt(2) as? TextView

        // Child 1 is shown only while the slot has no font.
        v.getChildAt(1).visibility = if (font != null) View.GONE else View.VISIBLE

        // The first variant key picks the label: keys starting with "Regular" show "Roboto", while
        // keys starting with "Bold" show "Roboto Bold".
        tv?.text = font?.let { if (it.urlsByVariant.keys.first() == "Regular") it.familyName else "${it.familyName} ${it.urlsByVariant.keys.first()}" }

        if (font != null)
            // The typeface is applied in a callback, and loading is skipped if the activity is
            // gone; with no font the TextView is reset to the default normal typeface so an
            // earlier font doesn't linger.
            Fonts.loadDefaultTypeface(activity ?: return, font) { tv?.typeface = it }
        else
            tv?.setTypeface(null, Typeface.NORMAL)
    }

    // Views looked up by id, kept until the fragment's view is destroyed
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * getOrPut treats a stored null as missing, so a view that isn't found yet is looked up again
     * on the next call.
     */
    override fun findCachedView(id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById<View?>(id)?.also { viewCache[id] = it } }

    override fun onDestroyView() {
        // Clearing first keeps views of a destroyed layout from being returned once the view is
        // recreated.
        viewCache.clear()

        super.onDestroyView()
    }

    fun onEventMainThread(event: Event) {
        // currentKey is read once so every branch, including async callbacks, assigns to the slot
        // that was being edited when the event arrived.
        val key = currentKey
        val payload = event.payload
        when (event.command) {
            "cmdFileUploadProgress" -> {
                findCachedView(ViewIds.flProgress)?.visibility = View.VISIBLE
                // When the payload isn't a ConversionStatus the bar shows progress 0, not
                // indeterminate.
                val status = payload as? ConversionStatus
                (findCachedView(ViewIds.progressBarUpload) as ProgressBar?)?.progress = status?.progress ?: 0
                (findCachedView(ViewIds.progressBarUpload) as ProgressBar?)?.isIndeterminate = status?.indeterminate ?: false
            }
            "cmdFileUploaded" -> {
                findCachedView(ViewIds.flProgress)?.visibility = View.GONE
                progressView?.let { applyVisibility(View.VISIBLE, it) }
                // The file name in event.extra is split into family and variant, and event.text is
                // handed to addFont as the font's source.
                val (family, variant) = parseFontFileName(event.extra!!)

                Fonts.addFont(activity ?: return, brandKitContext, event.text!!, family, variant, true) {
                    progressView?.let { view -> applyVisibility(View.GONE, view) }
                    if (it != null)
                        // The key comes from the "text" entry of the upload payload, falling back
                        // to currentKey, so the result lands on the slot that started the upload.
                        onBrandKitElementSelected(it, (event.payload as Bundle).getString("text", currentKey))
                }
            }
            "cmdFileUploadFail" -> {
                findCachedView(ViewIds.flProgress)?.visibility = View.GONE
            }
            "cmdFontSelected" -> {
                if (payload is FontSelection) {
                    val family = payload.fontFamily.familyName
                    // The picked variant is converted to its CSS weight form so it can be compared
                    // with the variants of brand-kit sources.
                    val variant = payload.variant.toFontWeightCss(false)
                    val sources = getBrandKitFonts(brandKitContext)

                    // A font already in the brand kit with this family and a source of this
                    // variant is reused; a null list counts as no match, in which case the chosen
                    // variant's file is added and then selected.
                    sources?.firstOrNull { it.family == family && it.sources.any { it.variant == variant } }.let {
                        if (it != null) {
                            onBrandKitElementSelected(it, key)
                        } else {
                            progressView?.let { view -> applyVisibility(View.VISIBLE, view) }

                            Fonts.addFont(activity ?: return, brandKitContext, payload.fontFamily.urlsByVariant[payload.variant]!!, family, variant) { font ->
                                progressView?.let { view -> applyVisibility(View.GONE, view) }
                                if (font != null)
                                    onBrandKitElementSelected(font, key)
                            }
                        }
                    }
                } else if (payload is GoogleFontFamily) {
                    val family = payload.familyName
                    // A family picked without a variant uses its first variant name and its first
                    // file, and no progress view is shown while it is added.
                    val variant = payload.variantNames.orEmpty().first()
                    val sources = getBrandKitFonts(brandKitContext)

                    sources?.firstOrNull { it.family == family && it.sources.any { it.variant == variant } }.let {
                        if (it != null)
                            onBrandKitElementSelected(it, key)
                        else
                            Fonts.addFont(activity ?: return, brandKitContext, payload.files.values.first(), family, variant) { font ->
                                if (font != null)
                                    onBrandKitElementSelected(font, key)
                            }
                    }
                }
            }
        }
    }

    override fun onPause() {
        // The request thread in Fonts is stopped on every pause, before the superclass call.
        Fonts.quitRequestThread(requireActivity())

        super.onPause()
    }
}
