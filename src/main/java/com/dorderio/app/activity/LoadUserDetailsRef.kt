/*
 * Adapts loadUserDetails into a function of a Continuation and returns its result unchanged.
 */
package com.dorderio.app.activity

import kotlin.coroutines.Continuation

private class LoadUserDetailsRef(
    private val activity: TemplateAutomationActivity) : (Continuation<Any?>) -> Any? {
    override fun invoke(c: Continuation<Any?>) = activity.loadUserDetails(c)
}
