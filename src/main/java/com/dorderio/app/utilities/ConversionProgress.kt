package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.presentations.R

// The progress and error shown while a conversion's data loads (loadConversionDataSuspend).

fun showConversionProgress(activity: ToolbarActivity) = activity.showProgress(R.string.loading)

/** Dismisses the progress: false when it was already dismissed, null without an activity. */
fun Context.hideConversionProgress(): Boolean? = getToolbarActivity()?.hideProgress()

fun Context.showConversionError() = showErrorToast()
