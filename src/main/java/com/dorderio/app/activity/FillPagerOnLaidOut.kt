/*
 * Once laid out, opens the keyboard on the given field if the search layout is visible and the
 * search text is null or empty.
 */
package com.dorderio.app.activity

import android.view.View
import android.widget.EditText
import com.dorderio.app.utilities.showKeyboard

class FillPagerOnLaidOut(
    private val activity: TemplateAutomationActivity,
    private val text: EditText
) : () -> Unit {
    override fun invoke() {
        if (activity.searchLayout?.visibility == View.VISIBLE && activity.searchText?.isEmpty() != false)
            activity.showKeyboard(text)
    }
}
