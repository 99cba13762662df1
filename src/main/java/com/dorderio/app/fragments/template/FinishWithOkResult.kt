/*
 * A callable that sets its activity's result to RESULT_OK and then finishes it.
 */
package com.dorderio.app.fragments.template

import android.app.Activity
import com.dorderio.core.activity.ToolbarActivity

class FinishWithOkResult(private val activity: ToolbarActivity) : () -> Unit {
    override fun invoke() {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
