package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * Last step of the brand kit setup: the brand kit library itself, where the user fills in the
 * sections (colors, fonts, logos, texts ...) before finishing.
 */
class BrandKitLibraryTour : ScreenFragment() {

    override val screen: Screen = Screen.BRAND_KIT_LIBRARY

    override fun getLayoutRes() = R.layout.fragment_brand_kit_library

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        // After recreation the child fragment manager restores the library itself.
        if (savedInstanceState == null)
            replaceChildScreen(Screen.BRAND_KIT.create(), R.id.container)
    }
}
