/*
 * Starts refetchProject2 and hands it a page-adding callback that is tied to the same
 * showingAnimation flag.
 */
package com.dorderio.app.activity.main

internal class DesignEditorActivityShouldInterceptRequestStart(private val activity: DesignEditorActivity, private val showingAnimation: Boolean) : () -> Unit {
    override fun invoke() {
        val onFinish = DesignEditorActivityShouldInterceptRequestAnimationEnd(showingAnimation, activity)

        activity.refetchProject2(showingAnimation, onFinish)
    }
}
