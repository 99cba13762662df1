package com.dorderio.app.activity.main

/** Calls [EditorActivity.continueShowcase] only if [EditorActivity.showcaseAnimationIfNeeded] returns false **/
class PagesShowcaseDone(private val editor: EditorActivity) : () -> Unit {
    /**
     * The animation showcase, when shown, takes the place of continuing the showcase.
     */
    override fun invoke() {
        if (!editor.showcaseAnimationIfNeeded())
            editor.continueShowcase()
    }
}
