/*
 * Adapts loadCompany into a function of a Continuation and passes the company holder by reference,
 * so any value stored in it stays visible to the holder's other users.
 */
package com.dorderio.app.activity

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

import org.json.JSONObject

private class LoadCompanyRef(
    private val companyObject: Ref.ObjectRef<JSONObject?>,
    private val activity: TemplateAutomationActivity) : (Continuation<Any?>) -> Any? {
    override fun invoke(c: Continuation<Any?>) = activity.loadCompany(c, companyObject)
}
