/*
 * Shows the given string resource as a toast on the passed context.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import com.dorderio.core.util.showToastRes

fun showConnectionErrorToast(context: Context, @StringRes errorMessageId: Int) =
    context.showToastRes(errorMessageId)
