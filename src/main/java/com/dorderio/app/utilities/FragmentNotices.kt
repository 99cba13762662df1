package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.base.removeKey
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

/**
 * A team member tried something their role does not allow (BrandKitElements: no full access,
 * reason 3). The attempt is logged with its reason and the user is told to ask an admin.
 */
fun Fragment.showAccessDenied(reason: Int) {
    Analytics.logEvent("Access denied", mapOf("reason" to reason.toString()))
    showFragmentToastRes(R.string.ask_an_admin_for_full_access)
}

/**
 * A row that is only a header or drop target: it takes no long presses, and it is clickable
 * only while a click listener is still set on it (setOnClickListener(null) leaves it clickable).
 */
fun disableClicks(view: View) {
    view.setOnLongClickListener(null)
    view.isLongClickable = false

    if (!view.hasOnClickListeners())
        view.isClickable = false
}

/**
 * Called right before a conversion service is started: the status stored for the previous
 * conversion is dropped, so the screen does not restore that finished job while the new one
 * starts (the service stores the new job's status itself).
 */
fun prepareServiceStart() {
    usagePrefs().removeKey("prefsKeyConvertStatus")
}
