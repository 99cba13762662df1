/*
 * Shows the keyboard for the given field only while the search layout exists, is visible and holds
 * no search text.
 */
package com.dorderio.app.activity

import android.view.View
import android.widget.EditText
import com.dorderio.app.utilities.showKeyboard

class SearchBoxFocusLambda(private val activity: TemplateAutomationActivity, private val text: EditText) : (() -> Unit) {
    override fun invoke() {
        activity.searchLayout?.run {
            if (visibility == View.VISIBLE && activity.searchText.isNullOrEmpty())
                activity.showKeyboard(text)
        }
    }

}
