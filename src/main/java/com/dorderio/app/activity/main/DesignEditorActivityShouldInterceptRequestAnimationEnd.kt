/*
 * A callback that calls addNewPageIfLastHasContent only when showingAnimation was true at
 * construction.
 */
package com.dorderio.app.activity.main

internal class DesignEditorActivityShouldInterceptRequestAnimationEnd(private val showingAnimation: Boolean, private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        if (showingAnimation)
            activity.addNewPageIfLastHasContent()
    }
}
