/*
 * Callback that sets the editor action title's start padding to the width of the given layout. It
 * keeps the top and bottom padding and sets the end padding to zero.
 */
package com.dorderio.app.activity.main

import android.widget.RelativeLayout
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.view.TextView

internal class HideCropControls(private val activity: DesignEditorActivity) : (RelativeLayout) -> Unit {
    override fun invoke(it: RelativeLayout) {
        activity.findViewById<TextView>(ViewIds.tvEditorActionTitle).apply {
            setPaddingRelative(it.width, paddingTop, 0, paddingBottom)
        }
    }
}
