/*
 * Fetches standard sizes, hides the main progress either way, then opens the format order screen
 * or shows an error.
 */
package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.utilities.showCustomFormatError
import org.jetbrains.anko.intentFor

suspend fun TemplatesOverview.fetchCustomFormatSizes() {
    val result = sizeRepository.fetchStandardSizes()

    setMainProgressVisibility(View.GONE)

    if (result.success)
        // Nothing starts when activity is null.
        activity?.intentFor<FormatOrderActivity>()?.let { startActivityForResult(it, 6001) }
    else
        showCustomFormatError()
}
