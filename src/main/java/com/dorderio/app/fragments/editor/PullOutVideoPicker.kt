/*
 * Builds the editor's pull-out video picker as pager pages: gallery, personal brand kit videos,
 * workspace brand kit videos in the company flow, and more sources. Each page is inserted with a
 * copy of the picker's arguments. A silent update merges new arguments in, and pages inserted
 * later receive them.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.presentations.R

/**
 * The editor's pull-out video picker: the video sources of the video picker as pages.
 */
class PullOutVideoPicker : PickerPagerFragment() {

    override val screen = Screen.PULL_OUT_VIDEO_PICKER

    override fun getLayoutRes() = R.layout.fragment_pull_out_picker

    override fun onPagesReset() {
        addPageWithTitle(Screen.DEVICE_VIDEO_PICKER, R.string.gallery, videoPicker.button.gallery.key)

        addPageWithTitle(Screen.BRAND_KIT_VIDEOS, R.string.my_assets, videoPicker.button.brandKit.key)
        if (isInCompanyFlow)
            addPageWithTitle(Screen.BRAND_KIT_VIDEOS, R.string.workspace_assets, videoPicker.button.companyAssets.key)

        addPageWithTitle(Screen.MEDIA_SOURCE_PICKER, R.string.more, videoPicker.button.more.key)
    }

    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdSilentUpdate")
            // Keys in the payload replace existing ones, but pages inserted earlier keep the
            // copies they already got.
            args.putAll(event.payload as Bundle)
    }

    override fun insertPage(index: Int, pagerScreen: PagerScreen, page: ScreenFragment) {
        super.insertPage(index, pagerScreen, page)

        page.args.putAll(args)

        // The second brand kit page is the workspace page.
        if (pagerScreen == Screen.BRAND_KIT_VIDEOS)
            // With pages gallery, my assets and workspace at 0, 1 and 2, the first brand kit index
            // is 1. So index 2 gives company assets and index 1 gives user assets.
            page.args.putInt(
                "argBrandKitContext",
                (if (index > indexOfPage(pagerScreen)) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
    }
}
