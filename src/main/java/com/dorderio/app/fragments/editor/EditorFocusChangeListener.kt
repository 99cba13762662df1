package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.core.view.Button
import com.dorderio.presentations.R

/**
 * Focus listener of the layers search field of [fragment]. With [action] 2, focusing the field
 * while only the selection's layers are listed (the "See all" button shows) lists all layers of
 * the page, so that the search runs over the whole page.
 */
class EditorFocusChangeListener(
    private val action: Int,
    private val fragment: SimpleEditor
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (action == 2 && hasFocus && fragment.view?.findViewById<Button>(R.id.bSeeAll)?.visibility == View.VISIBLE)
            fragment.requestLayers(false)
    }
}
