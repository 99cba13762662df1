package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * The quick books tab of the photobook app (BottomTab.QUICK_BOOKS). Nothing in the code says what
 * it lists yet, so it shows an empty page.
 */
class QuickBooks : ScreenFragment() {

    override val screen = Screen.QUICK_BOOKS

    override fun getLayoutRes() = R.layout.fragment_fallback

    override fun onScreenCreated(savedInstanceState: Bundle?) {}
}
