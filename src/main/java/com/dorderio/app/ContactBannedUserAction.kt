/*
 * Dialog callback that opens a chooser for a mailto intent to the support address string, with
 * subject "Banned user" and a chooser title formatted with the product name.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.base.getString
import com.dorderio.core.base.textResource
import com.dorderio.presentations.R

class ContactBannedUserAction(private val activity: LandingActivity) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            // ACTION_SENDTO with a mailto URI offers mail apps, and the chooser is started from
            // the captured activity rather than from the dialog.
            activity.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", textResource(R.string.support_at_app_com), null))
                            .putExtra(Intent.EXTRA_SUBJECT, "Banned user"),
                    getString(R.string.contact_s, AppInfo.productName)
            ))
        }
}
