package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.presentations.R

/**
 * The editor's pull-out element picker: brand kit icons, stickers, shapes and stock elements as
 * pages, for the element type given in "argElementType" when one is being replaced.
 */
class PullOutElementPicker : PickerPagerFragment() {

    override val screen = Screen.PULL_OUT_ELEMENT_PICKER

    override fun getLayoutRes() = R.layout.fragment_pull_out_picker

    override fun onPagesReset() {
        addPageWithTitle(Screen.BRAND_KIT_ICONS, R.string.my_assets, elementPicker.button.brandKit.key)
        if (isInCompanyFlow)
            addPageWithTitle(Screen.BRAND_KIT_ICONS, R.string.workspace_assets, elementPicker.button.companyAssets.key)

        addPageWithTitle(Screen.STICKER_PICKER, R.string.icons)
        addPageWithTitle(Screen.SHAPE_PICKER, R.string.shapes)
        addPageWithTitle(Screen.ONLINE_ELEMENT_PICKER, R.string.stock)
    }

    override fun onEventMainThread(event: Event) {
        onSearchBoxEventMainThread(event)
        if (event.command == "cmdSilentUpdate")
            args.putAll(event.payload as Bundle)
    }

    override fun insertPage(index: Int, pagerScreen: PagerScreen, page: ScreenFragment) {
        super.insertPage(index, pagerScreen, page)

        // Pages see the same element type and restrictions as this picker.
        page.args.putAll(args)

        // The second brand kit page is the workspace page.
        if (pagerScreen == Screen.BRAND_KIT_ICONS)
            page.args.putInt(
                "argBrandKitContext",
                (if (index > indexOfPage(pagerScreen)) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
    }
}
