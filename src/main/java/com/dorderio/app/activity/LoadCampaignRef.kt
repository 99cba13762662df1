/*
 * Adapts loadCampaign into a function of a Continuation and passes the same campaign holder on
 * every call, so whatever is stored in it is shared.
 */
package com.dorderio.app.activity

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

import org.json.JSONObject

private class LoadCampaignRef(
    private val activity: TemplateAutomationActivity,
    private val campaignObject: Ref.ObjectRef<JSONObject?>) : (Continuation<Any?>) -> Any? {
    override fun invoke(c: Continuation<Any?>) = activity.loadCampaign(c, campaignObject)
}
