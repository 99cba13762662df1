/*
 * Adapts the activity's loadAssets into a function of a Continuation and passes its result
 * straight back.
 */
package com.dorderio.app.activity

import kotlin.coroutines.Continuation

private class LoadAssetsRef(
    private val activity: TemplateAutomationActivity) : (Continuation<Any?>) -> Any? {
    override fun invoke(c: Continuation<Any?>) = activity.loadAssets(c)
}
