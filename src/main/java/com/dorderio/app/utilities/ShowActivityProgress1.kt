/*
 * Private extension that shows an activity progress dialog with the processing string.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R

private fun ToolbarActivity.showProgressDialog() = showProgressDialog(R.string.processing)
