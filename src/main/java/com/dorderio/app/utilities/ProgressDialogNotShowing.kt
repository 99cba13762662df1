/*
 * Calls dismissProgressDialog and inverts its result, so this returns true when that call returns
 * false.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

private fun isProgressDialogNotShowing(activity: ToolbarActivity, ) =
    !activity.dismissProgressDialog()
