/*
 * Shows the main progress indicator of a screen fragment by setting its visibility to VISIBLE.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment

internal fun showMainProgress(fragment: Fragment) {
    // Other fragment types are ignored without error.
    when (fragment) {
        is ScreenFragment -> fragment.setMainProgressVisibility(View.VISIBLE)
        is DialogScreenFragment -> fragment.setMainProgressVisibility(View.VISIBLE)
    }
}
