/*
 * Hosts a pager of font-picker pages built in onPagesReset: user assets always, and in the company
 * flow a workspace page plus a stock page when the JSON restrictions from the intent allow it.
 * insertPage copies intent extras into each page's arguments and tags the first two pages with a
 * brand kit context. A font selection event finishes the activity, and pausing stops the font
 * request thread.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSelection
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isAllowedIn
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.presentations.R
import org.json.JSONObject

class FontPickerActivity : PagerActivity() {

    /**
     * Stays an empty object when the intent has no argRestrictions extra.
     */
    private var restrictions = JSONObject()

    override fun isMainScreenShown(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.takeIf { it.hasExtra("argRestrictions") }?.let {
            restrictions = JSONObject(intent.getStringExtra("argRestrictions")!!)
        }
    }

    override fun onPagesReset() {
        addPage(Screen.FONT_PICKER, R.string.my_assets, testKey = fontPicker.button.brandKit.key)

        if (isInCompanyFlow) {
            addPage(Screen.FONT_PICKER, R.string.workspace_assets, testKey = fontPicker.button.companyAssets.key)

            if ("function_use_dorderio_font" isAllowedIn restrictions)
                // The stock page needs function_use_dorderio_font to be allowed by the
                // restrictions.
                addPage(Screen.FONT_PICKER, R.string.stock, testKey = fontPicker.button.stock.key)
        } else tabLayout?.visibility = View.GONE
    }

    override fun insertPage(i: Int, pagerScreen: PagerScreen, pageFragment: ScreenFragment) {
        intent.extras?.let { pageFragment.args.putAll(it) }

        // Only the first two pages get a brand kit context; the stock page, added third, gets
        // none.
        if (i < 2) {
            // A FONT_PICKER page counts as workspace when its index i is past the index that
            // indexOfPage reports for that screen.
            val isWorkspace = pagerScreen == Screen.FONT_PICKER &&
                    i > indexOfPage(pagerScreen)

            val context = if (isWorkspace)
                BrandKitContext.COMPANY_ASSETS
            else
                BrandKitContext.USER_ASSETS

            pageFragment.args.putInt("argBrandKitContext", context.ordinal)
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFontSelected" -> {
                // Other payloads for this command are ignored, and the picker stays open.
                if (event.payload is FontSelection)
                    finish()
            }
        }
    }

    override fun onPause() {
        Fonts.quitRequestThread(this)

        super.onPause()
    }
}
