/*
 * A pager fragment that shows font-choosing pages above a text size row (slider plus text field).
 * onPagesReset builds the tabs, insertPage copies this fragment's arguments into each page, and
 * events from the pages write the chosen font back into the arguments. Size-row visibility and
 * value are recomputed from the arguments on creation and on each silent update. The slider
 * binding is replaced, not stacked, each time the size is set.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSelection
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isAllowed
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.activity.main.TextSizeChange
import com.dorderio.app.utilities.editor.bindToTextField
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.getIntegerResource
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hideKeyboardFromFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.AddressTextWatcher
import com.dorderio.core.util.args
import com.dorderio.core.util.setArgFont
import com.dorderio.core.view.SeekBar
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import org.json.JSONObject

class PullOutFontPicker : PickerPagerFragment() {

    /**
     * Watcher returned by the last bindToTextField call; kept so updateTextSize can detach it from
     * etSize before binding again, otherwise each update would leave another watcher on the field.
     */
    private var sizeTextWatcher: AddressTextWatcher? = null

    override val screen = Screen.PULL_OUT_FONT_PICKER

    override fun getLayoutRes() = R.layout.fragment_pull_out_font_picker

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        fontPicker.textField.textSize.set(view?.findViewById<TextInputEditText>(ViewIds.etSize))
        tabLayout?.elevation = 0f
        isBusy = false
        // Runs after the view exists, since it looks up llSize, sbSize and etSize.
        setupSizeControls()
    }

    override fun onPagesReset() {
        // Every tab uses FONT_PICKER; only the title and test key differ.
        val screen = Screen.FONT_PICKER

        addPageWithTitle(
            screen,
            R.string.my_assets,
            elementPicker.button.brandKit.key
        )

        if (isInCompanyFlow) {
            addPageWithTitle(
                screen,
                R.string.workspace_assets,
                elementPicker.button.companyAssets.key
            )

            // The stock tab appears only in the company flow and only when the restrictions allow
            // the named function.
            if (isAllowed("function_use_dorderio_font", restrictions)) {
                addPageWithResource(
                    screen,
                    getTextResource(R.string.stock),
                    testKey = elementPicker.button.companyAssets.key
                )
            }
        } else
            tabLayout?.visibility = View.GONE
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSilentUpdate" -> {
                // The payload must be a Bundle or the cast throws; the merge is followed by a
                // rerun of the size setup so the row reflects the new arguments.
                args.putAll(event.payload as Bundle)
                setupSizeControls()
            }
            "cmdFontSelected" -> {
                (event.payload as? FontSelection)?.let { selection ->
                    setArgFont(selection.font.name)
                    arguments?.putString("argStyle", selection.style)
                    arguments?.putBoolean("argFamilyIsUploaded", selection.font.isUploaded())
                }
            }
            "cmdTextSizeScaleChanged" -> updateTextSize(event.progress)
        }
    }

    override fun onPause() {
        // Stops the font request thread before the fragment pauses.
        Fonts.quitRequestThread(requireActivity())

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        hideKeyboardFromFragment(null)
    }

    private fun setupSizeControls() {
        val elementType = args.getInt("argElementType", -1)
        view?.findViewById<LinearLayout>(ViewIds.llSize)?.run {
            // Text stickers always show the size row. Other elements need argRestrictions (the !!
            // throws if missing), text_font_size allowed for text, and a type of -1 (unknown) or
            // text; e.g. -1 with the permission allowed shows the row.
            val showSize = if (elementType == ElementType.textSticker.ordinal) {
                updateTextSize(args.getFloat("argFontSize"))

                true
            } else {
                val restrictions = JSONObject(args.getString("argRestrictions")!!)

                if (isAllowed("text_font_size", restrictions.optJSONObject(ElementType.text.inEditor)) && (elementType < 0 || ElementType.values()[elementType] == ElementType.text)) {
                    updateTextSize(args.getFloat("argFontSize"))

                    true
                } else
                    false
            }

            // A hidden row collapses to a height of 1 with INVISIBLE children.
            layoutParams.height = if (showSize) ViewGroup.LayoutParams.WRAP_CONTENT else 1

            for (childView in children)
                childView.visibility = if (showSize) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun insertPage(index: Int, pagerScreen: PagerScreen, page: ScreenFragment) {
        super.insertPage(index, pagerScreen, page)

        page.args.putAll(args)

        // Only pages at index 0 and 1 get a brand kit context: a FONT_PICKER page inserted after
        // the existing index of that screen gets company assets, any other gets user assets. The
        // stock page at index 2 gets none.
        if (index < 2) {
            page.args.putInt(
                "argBrandKitContext",
                (if (pagerScreen == Screen.FONT_PICKER && index > indexOfPage(pagerScreen))
                    BrandKitContext.EDITOR_COMPANY_ASSETS
                else
                    BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
        }
    }

    private fun updateTextSize(fontSize: Float) {
        sizeTextWatcher?.let {
            view?.findViewById<TextInputEditText>(ViewIds.etSize)?.removeTextChangedListener(it)
        }

        // Binds the slider to etSize over 1 to text_size_max, starting at fontSize, with
        // TextSizeChange as listener.
        sizeTextWatcher = view?.findViewById<SeekBar>(ViewIds.sbSize)?.let { seekBar ->
            seekBar.bindToTextField(view?.findViewById<TextInputEditText>(ViewIds.etSize), 1, getIntegerResource(R.integer.text_size_max), 999, fontSize, testKey = fontPicker.slider.textSize.key, listener = TextSizeChange)
        }
    }
}
