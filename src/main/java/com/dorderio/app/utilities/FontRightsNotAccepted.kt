/*
 * Cancel-button handler: ignores the dialog and shows a toast saying terms must be accepted, using
 * the possibly null activity.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

class FontRightsNotAccepted(private val activity: Activity?) : (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        showToastRes(activity, R.string.terms_must_be_accepted_to_proceed)
    }

}
