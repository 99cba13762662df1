package com.dorderio.app.fragments.create

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * The listing search page of a template automation (TemplatePlaceholdersGroupType.MLS). The host
 * keeps the search text and type and fills the placeholders from the result picked
 * ("cmdMlsResultSelected"); the code has no listing search request yet, so the page shows no
 * results.
 */
class Mls : ScreenFragment() {

    override val screen = Screen.MLS

    override fun getLayoutRes() = R.layout.fragment_fallback

    override fun onScreenCreated(savedInstanceState: Bundle?) {}
}
