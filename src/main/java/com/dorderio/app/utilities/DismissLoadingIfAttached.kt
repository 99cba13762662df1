/*
 * If the Context resolves to a ToolbarActivity, dismisses its progress dialog; otherwise evaluates
 * to null.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.toolbarActivity

internal fun Context.dismissLoadingIfAttached() = toolbarActivity?.dismissProgressDialog()
