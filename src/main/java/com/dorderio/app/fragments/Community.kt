package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.presentations.R

/**
 * The community tab: projects shared by everyone and by the people the user follows, one tab
 * each.
 */
class Community : PagerScreenFragment() {

    override val screen = Screen.COMMUNITY

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (getCount() == 0) {
            addPageRes(Screen.EXPLORE_PROJECTS, R.string.explore)
            addPageRes(Screen.FRIENDS_PROJECTS, R.string.following)
        }
        super.onScreenCreated(savedInstanceState)
    }
}
