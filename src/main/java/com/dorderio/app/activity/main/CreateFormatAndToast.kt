/*
 * Creates the format on the default dispatcher, passing the spec's unit in lowercase. Once that
 * finishes, it resumes in the caller's context and shows a toast naming the new format's title.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.model.PaperSizeSpec
import com.dorderio.app.model.Size
import com.dorderio.core.base.getString
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

suspend fun FormatCreator.createFormatAndToast(activity: Activity, name: String, width: Double, height: Double, unit: PaperSizeSpec) {
    val newFormat = withContext(defaultDispatcher) { createFormat(Size(width, height), unit.unit.toLowerCaseUS(), name) }
    showToastMessage(activity, getString(R.string.added_format_s, newFormat.title))
}
