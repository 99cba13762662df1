package com.dorderio.app

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import com.dorderio.app.utilities.openInStore

/**
 * The click listener of a view that acts for another: a dialog row that toggles its checkbox
 * ([kind] 0 the terms box, 1 the privacy box of the guest-mode dialog), or the update button of the
 * force-update screen ([kind] 2), which opens this app's store page.
 */
class ForceUpdateClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0, 1 -> (target as CompoundButton).toggle()
            2 -> (target as Activity).openInStore()
        }
    }
}
