/*
 * Triggers the activity's handled back-press with true, then runs andDo.
 */
package com.dorderio.app.activity.main

class ClearShoppingCartAction(
    private val activity: DesignEditorActivity,
    private val andDo: () -> Unit
) : () -> Unit {

    override fun invoke() {
        activity.onBackPressedHandled(true)
        andDo()
    }
}
