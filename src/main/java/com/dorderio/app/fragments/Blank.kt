package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * An empty screen: a placeholder page for a pager slot or container that has nothing to show.
 */
class Blank : ScreenFragment() {

    override val screen = Screen.BLANK

    override fun getLayoutRes() = R.layout.fragment_fallback

    override fun onScreenCreated(savedInstanceState: Bundle?) {}
}
