package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * First step of the brand kit setup: an introduction only. SetupBrandKitActivity's own buttons
 * move on to the next step or skip it.
 */
class BrandKitWelcome : ScreenFragment() {

    override val screen: Screen = Screen.BRAND_KIT_WELCOME

    override fun getLayoutRes() = R.layout.fragment_brand_kit_welcome

    override fun onScreenCreated(savedInstanceState: Bundle?) {}
}
