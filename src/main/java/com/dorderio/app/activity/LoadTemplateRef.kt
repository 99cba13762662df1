/*
 * Adapts loadTemplate into a function of a Continuation and passes on both the template and
 * campaign holders as shared references.
 */
package com.dorderio.app.activity

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

import org.json.JSONObject

private class LoadTemplateRef(
    private val activity: TemplateAutomationActivity,
    private val templateObject: Ref.ObjectRef<JSONObject?>,
    private val campaignObject: Ref.ObjectRef<JSONObject?>) : (Continuation<Any?>) -> Any? {
    /**
     * loadTemplate takes the holders first and the continuation last, unlike the other loaders.
     */
    override fun invoke(c: Continuation<Any?>) = activity.loadTemplate(templateObject, campaignObject, c)
}
