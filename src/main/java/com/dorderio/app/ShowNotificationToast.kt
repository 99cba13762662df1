/*
 * Shows title and body in one toast, with the title on its own line; nulls become empty, so a null
 * title with body "Hi" shows "Hi".
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.core.util.showToastMessage

internal fun Context.showNotificationToast(title: String?, body: String?) {
    showToastMessage("${title?.let { "$it\n" }.orEmpty()}${body.orEmpty()}")
}
