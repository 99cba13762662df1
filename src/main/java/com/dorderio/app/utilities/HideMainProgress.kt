/*
 * Hides the main progress indicator of a screen fragment by setting its visibility to GONE.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment

internal fun hideMainProgress(fragment: Fragment) {
    // Other fragment types fall through silently, so nothing changes for them.
    when (fragment) {
        is ScreenFragment -> fragment.setMainProgressVisibility(View.GONE)
        is DialogScreenFragment -> fragment.setMainProgressVisibility(View.GONE)
    }
}
