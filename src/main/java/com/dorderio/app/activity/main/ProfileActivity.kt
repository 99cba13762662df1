/*
 * Shows a user's profile by hosting the FRIEND_PROJECTS screen, passing it the itemName and
 * itemIndex that the base search container activity holds. onCreate first adjusts the fragment
 * container's top margin from the scroll container's position and height. Then, on a fresh start
 * only, it either shows the fragment or closes the activity when no item name is set.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.util.setItemIndex
import com.dorderio.core.util.setItemName
import com.dorderio.presentations.R

class ProfileActivity : SearchContainerActivity() {
    override val layoutRes get() = R.layout.activity_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.users_profile)

        findViewById<View>(R.id.scrollContainer)?.let { scrollContainer ->
            val ll = findViewById<FragmentContainerView>(ViewIds.container)
            (ll.layoutParams as ViewGroup.MarginLayoutParams).run {
                // The margin is the scroll container's top minus its layout height. For example, a
                // top of 300 and a height of 200 give a margin of 100.
                topMargin = scrollContainer.top - scrollContainer.layoutParams.height
            }
        }

        // Both the fragment setup and the finish-on-missing-name check run only on a fresh start.
        // On recreation the restored fragment is kept and the name is not checked again.
        if (savedInstanceState == null) {
            if (itemName != null) {
                val fragment = Screen.FRIEND_PROJECTS.create()
                fragment.setItemName(itemName!!)
                fragment.setItemIndex(itemIndex)
                showFragment(fragment)
            } else {
                finish()
            }
        }
    }
}
