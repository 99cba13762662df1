package com.dorderio.app.fragments.library

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.argumentsBundle
import com.dorderio.presentations.R

/**
 * The brand assets tab: one page per kind of brand kit element. The pages know they are hosted
 * here (parent screen BRAND_ASSETS) and then leave the shared search alone.
 */
class BrandAssets : PagerScreenFragment() {

    override val screen = Screen.BRAND_ASSETS

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (getCount() == 0) {
            addPageRes(Screen.BRAND_KIT, R.string.fonts)
            addPageRes(Screen.BRAND_KIT_COLORS, R.string.colors)
            addPageRes(Screen.BRAND_KIT_LOGOS, R.string.logos)
            addPageRes(Screen.BRAND_KIT_IMAGES, R.string.images)
            addPageRes(Screen.BRAND_KIT_ICONS, R.string.icons)
            addPageRes(Screen.BRAND_KIT_VIDEOS, R.string.videos)
            addPageRes(Screen.BRAND_KIT_TEXTS, R.string.texts)
            addPageRes(Screen.BRAND_KIT_FIELDS, R.string.fields)
        }
        // A video to add (RedirectTarget.ADD_VIDEO's argAction) opens the videos page, which runs it.
        if (arguments?.containsKey("argAction") == true)
            requireArguments().putInt("first_page", getPageIndex(Screen.BRAND_KIT_VIDEOS))
        super.onScreenCreated(savedInstanceState)
    }

    override fun insertPage(index: Int, page: PagerScreen, pageFragment: ScreenFragment) {
        // The pages manage the brand kit shown (its adds and menus).
        pageFragment.argumentsBundle().putInt("argBrandKitContext", BrandKitContext.MANAGE_USER_ASSETS.toVariant(BrandKitContext.assetsContext.isCompany).ordinal)
        // Handed on once: the videos page removes it when it has run it (BrandKitVideos.onScreenCreated).
        if (page == Screen.BRAND_KIT_VIDEOS)
            arguments?.getString("argAction")?.let {
                requireArguments().remove("argAction")
                pageFragment.argumentsBundle().putString("argAction", it)
            }
    }
}
