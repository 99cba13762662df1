package com.dorderio.app.fragments

import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment

/**
 * A screen that shows a user's profile above that user's projects (FriendProjects).
 */
interface UserProfile {
    /** The screen the profile is shown on. */
    val profileScreen: Screen

    /** The fragment that shows the profile. */
    val fragment: ScreenFragment

    /** The list of the profile user's projects. */
    val projects: UserProjects

    /** Shows the profile user's country. */
    val countryView: TextView?

    /**
     * How far down the list starts; a profile has no offset of its own, the projects list
     * decides it.
     */
    fun listOffset(): Int = projects.listOffset()
}
