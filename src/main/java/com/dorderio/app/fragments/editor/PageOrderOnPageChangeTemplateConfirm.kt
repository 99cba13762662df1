/*
 * Handles confirming the change-template reset message by launching PickTemplateActivity for
 * result with request code 9100. The intent carries the project cache key, the editor page, the
 * current page and a flow type. When the order has an active restricted template, the intent also
 * carries the restrictions and the template as JSON. Without one, the picker launches only outside
 * the company flow. The flow type is CHANGE_TEMPLATE when the host activity is a ContainerActivity
 * and EDITOR_CHANGE_TEMPLATE otherwise.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.toJson
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Holds the PageOrder fragment whose project, pages, template and activity fill the intent.
 */
internal class PageOrderOnPageChangeTemplateConfirm(private val order: PageOrder) : Function1<DialogInterface, Unit> {
    override fun invoke(d: DialogInterface) {
        Logger2.d("PageOrder: Change template reset msg confirmed")

        val template = order.restrictedTemplate

        // A null or inactive template falls through to the else branch, so inside the company flow
        // nothing is launched.
        if (template?.isActive == true) {
            val params = arrayOf<Pair<String, Any?>>(
                "argProject" to order.project.cacheKey,
                "argEditorCurrentPage" to Logger2.argumentsOf(order).getInt("argEditorCurrentPage"),
                "index" to order.currentPage,
                "argRestrictions" to order.restrictions.toString(),
                "argRestrictedTemplate" to order.restrictedTemplate!!.toJson(),
                "argShowSet" to isInCompanyFlow,
                "argPickTemplateFlowType" to if (order.activity is ContainerActivity) PickTemplateFlow.CHANGE_TEMPLATE else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
            // With no activity attached, no intent is built and no activity is started.
            order.activity?.let { AnkoInternals.createIntent(it, PickTemplateActivity::class.java, *params) }
                ?.let { order.startActivityForResult(it, 9100) }
        } else if (!isInCompanyFlow) {
            // Same launch as above, without the restriction, template and show-set extras.
            val params = arrayOf<Pair<String, Any?>>(
                "argProject" to order.project.cacheKey,
                "argEditorCurrentPage" to Logger2.argumentsOf(order).getInt("argEditorCurrentPage"),
                "index" to order.currentPage,
                "argPickTemplateFlowType" to if (order.activity is ContainerActivity) PickTemplateFlow.CHANGE_TEMPLATE else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
            order.activity?.let { AnkoInternals.createIntent(it, PickTemplateActivity::class.java, *params) }
                ?.let { order.startActivityForResult(it, 9100) }
        }
    }
}
