package com.dorderio.app.fragments

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.signUpRedirect
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgs
import com.dorderio.presentations.R

/**
 * A click on a view of [fragment], told apart by [action]: 3 is the "Sign in" empty view of a
 * signed-out online photo picker (the sign-up/sign-in screens, as other signed-out actions open
 * them); 4 is the placeholders screen's settings button (the brand kit fields the placeholders are
 * filled from, in the placeholders' brand kit context).
 */
class FragmentClickListener(private val fragment: Fragment, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            3 -> fragment.activity?.signUpRedirect(null, null)
            4 -> fragment.toolbarActivity?.showFragment(
                Screen.BRAND_KIT_FIELDS.create().withArgs("argBrandKitContext" to BrandKitContext.placeholdersContext.ordinal),
                R.id.container,
                Transition.OPEN,
                true
            )
        }
    }
}
