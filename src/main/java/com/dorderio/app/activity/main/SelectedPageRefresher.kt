/*
 * Finds the cached selected-page field and posts an EditorActionRunnable with code 2 to its queue,
 * so the action runs after pending view work.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Lambda

internal class SelectedPageRefresher(private val activity: DesignEditorActivity) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        val etSelectedPage = activity.findCachedViewById(ViewIds.etSelectedPage) as EditTextWithOnBack
        etSelectedPage.post(EditorActionRunnable(activity, 2))
    }
}
