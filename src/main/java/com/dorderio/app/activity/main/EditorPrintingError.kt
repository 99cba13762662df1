/*
 * Logs a printing error and shows an error-tinted snackbar whose second line and action depend on
 * isOrderPrintAvailable.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject

class EditorPrintingError(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            Logger2.d("editor.printing.error: $p0")

            // When printing can be ordered, the text asks the user to tap, and the retry action
            // reruns the save with the PRINT action and a loading indicator; otherwise no action
            // label is passed, though onAction is still supplied.
            val canRetry = activity.isOrderPrintAvailable

            activity.showSnackbarText("${getTextResource(R.string.terrible_failure)}\n${getTextResource(if (canRetry) R.string.tap_to_try_again else R.string.please_try_again_soon)}", tint = getColorRes(R.color.error, activity), actionLbl = if (canRetry) getTextResource(R.string.retry) else null, onAction = {
                activity.performSaveAction(DesignEditorActivity.ActionOnSave.PRINT, skipLoadingIndicator = false)
            })
        }
    }
