/*
 * Opens the restricted-content picker overlay for an editor element that offers image options. It
 * returns true if the overlay was shown and false otherwise. The options are passed as an array
 * argument, and the element's type picks the picker's content category.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.util.setIndex
import com.dorderio.core.util.withArgs

internal class DesignEditorActivityShowRestrictedPicker(
    private val element: EditorElement,
    private val activity: DesignEditorActivity
) : () -> Boolean {
    /**
     * Null and empty option lists both reach the ?: false branch, so no overlay is created for
     * them.
     */
    override fun invoke(): Boolean = element.imageOptions()?.takeIf { it.isNotEmpty() }?.let { options ->
        activity.showFragmentOverlay(Screen.RESTRICTED_PICKER.create().apply {
            withArgs("argOptions" to options.toTypedArray())
            // Background, logo and icon map to their own categories, and every other type falls
            // back to image. Only the ordinal is passed, so reordering RestrictedContentType
            // changes what the picker receives.
            setIndex(
                when (element.type) {
                    ElementType.background -> RestrictedContentType.background
                    ElementType.logo -> RestrictedContentType.logo
                    ElementType.icon -> RestrictedContentType.icon
                    else -> RestrictedContentType.image
                }.ordinal
            )
        })
        true
    } ?: false
}
