/*
 * Private extension adding a no-argument dismissProgressDialog call to ToolbarActivity.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

private fun ToolbarActivity.dismissProgressDialog() = dismissProgressDialog()
