/*
 * Shows the unsupported_operation string resource as a toast on the given activity.
 */
package com.dorderio.core.activity

import com.dorderio.core.util.showToastRes
import com.dorderio.core.R.string as StringRes2

internal fun showUnsupportedOperationToast(activity: ToolbarActivity) =
    showToastRes(activity, StringRes2.unsupported_operation)
