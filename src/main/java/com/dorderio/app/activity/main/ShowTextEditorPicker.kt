/*
 * Opens the pull-out text editor for one element. It hides the picker's icon and title, creates
 * the text editor screen with the element's type ordinal and text as arguments, and hands it to
 * openPullOutPicker.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.setArgText
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.core.util.ColorUtils2

class ShowTextEditorPicker(private val element: EditorElement) : (EditorActivity) -> Unit {
    override operator fun invoke(activity: EditorActivity) {
        with(activity) {
            findViewById<ImageView>(ViewIds.ivPickerIcon).visibility = View.GONE
            findViewById<TextView>(ViewIds.tvPickerTitle).visibility = View.GONE
            // The title text is also cleared, not just hidden, so an old title is not kept.
            findViewById<TextView>(ViewIds.tvPickerTitle).text = null

            val fragment = Screen.PULL_OUT_TEXT_EDITOR.create()
            ColorUtils2.withArgs(
                fragment,
                "argElementType" to element.type.ordinal
            )

            fragment.setArgText(element.text)

            openPullOutPicker(
                16,
                fragment
            )
        }
    }
}
