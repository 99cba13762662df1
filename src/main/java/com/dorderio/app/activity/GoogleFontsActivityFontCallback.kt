/*
 * Completion handler for adding a family to the brand kit: a non-null font shows a toast, while
 * null unchecks the switch with isBinding set so the listener ignores it; both cases refresh the
 * list.
 */
package com.dorderio.app.activity

import android.widget.CompoundButton
import com.dorderio.app.model.BrandKitFont
import com.dorderio.core.util.showToastRes
import com.stripe.android.R

class GoogleFontsActivityFontCallback(
    private val activity: GoogleFontsActivity,
    private val holder: GoogleFontsActivity.ViewHolder,
    private val button: CompoundButton
) : Function1<BrandKitFont?, Unit> {
    override fun invoke(it: BrandKitFont?) {
        if (it != null)
            showToastRes(activity, R.string.done)
        else {
            holder.isBinding = true
            button.setChecked(false)
        }

        activity.refreshItems()
    }
}
