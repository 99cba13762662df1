/*
 * A no-argument function object that forwards its call to the activity's onShowcaseFinished.
 */
package com.dorderio.app.activity.main

internal class ExportShowcaseCallback(private val activity: DesignEditorActivity) : () -> Unit {

    override fun invoke() = activity.onShowcaseFinished()
}
