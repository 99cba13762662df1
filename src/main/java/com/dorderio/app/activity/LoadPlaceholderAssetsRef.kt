/*
 * Adapts loadPlaceholderAssets into a function of a Continuation and returns whatever that call
 * returns.
 */
package com.dorderio.app.activity

import kotlin.coroutines.Continuation

private class LoadPlaceholderAssetsRef(
    private val activity: TemplateAutomationActivity) : (Continuation<Any?>) -> Any? {
    override fun invoke(c: Continuation<Any?>) = activity.loadPlaceholderAssets(c)
}
