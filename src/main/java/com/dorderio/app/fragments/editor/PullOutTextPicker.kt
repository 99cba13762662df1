package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.presentations.R

/**
 * The editor's pull-out text picker: the text presets next to the brand kit texts.
 */
class PullOutTextPicker : PickerPagerFragment() {

    override val screen = Screen.PULL_OUT_TEXT_PICKER

    override fun getLayoutRes() = R.layout.fragment_pull_out_picker

    override fun onPagesReset() {
        addPageWithTitle(Screen.TEXT_BANNER_PICKER, R.string.text)

        addPageWithTitle(Screen.BRAND_KIT_TEXTS, R.string.my_assets)
        if (isInCompanyFlow)
            addPageWithTitle(Screen.BRAND_KIT_TEXTS, R.string.workspace_assets)
    }

    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdSilentUpdate")
            args.putAll(event.payload as Bundle)
    }

    override fun insertPage(index: Int, pagerScreen: PagerScreen, page: ScreenFragment) {
        super.insertPage(index, pagerScreen, page)

        // Pages see the same replace flag, reference and restrictions as this picker.
        page.args.putAll(args)

        // The second brand kit page is the workspace page.
        if (pagerScreen == Screen.BRAND_KIT_TEXTS)
            page.args.putInt(
                "argBrandKitContext",
                (if (index > indexOfPage(pagerScreen)) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
    }
}
