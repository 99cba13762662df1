/*
 * Keeps a company's pending workspace propagation requests in step with its format sections, then
 * can hand the pending-design socket subscription to a foreground caller.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Company
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.core.util.getToolbarActivity
import java.util.concurrent.CancellationException

suspend fun TemplateAutomation.updatePropagationRequests(
    company: Company,
    andSubscribe: Boolean,
    context: Context?
) {
    // Companies without a business parent return before any section or request is read.
    if (company.getBusinessParent() == null)
        return

    val companyIdString = company.companyId.toString()
    val sections = Dorderio.formatsRepository.getSections(companyIdString)

    // A WORKSPACE request is removed unless a propagating section's id equals its workspaceId as a
    // string; e.g. workspaceId 12 stays only beside a propagating section "12".
    getPendingRequests().toMutableList().also {
        it.filter { request ->
            request.type == AutomationType.WORKSPACE && request.workspaceId != null && sections.none { section -> section.id == request.workspaceId.toString() && section.isPropagating }
        }.forEach { request ->
            removePendingDesignRequest(request.id, null)
            it.remove(request)
        }
    }

    sections.filter { it.isPropagating }.forEach { section ->
        addOrUpdatePendingDesignRequest(
            PendingDesignRequest(
                id = section.id,
                type = AutomationType.WORKSPACE
            ).apply {
                companyId = company.companyId
                // A non-numeric section id leaves workspaceId null, so the pruning above never
                // removes that request.
                workspaceId = section.id.toLongOrNull()
            }
        )
    }

    if (andSubscribe) {
        context?.let {
            // Only a subscriber in the foreground takes over the subscription
            if (it.getToolbarActivity()?.isResumed == true) {
                PendingDesignWsPinger.unsubscribeJob?.cancel(CancellationException("New subscriber $it"))
                // Keep the current subscription while its socket is active and its subscriber is in the foreground
                if (PendingDesignWsPinger.socket?.state?.active != true ||
                    PendingDesignWsPinger.subscriberContext?.get()?.getToolbarActivity()?.isResumed != true
                ) {
                    // The resubscribe happens only when the socket is inactive or the current
                    // subscriber is gone or not resumed.
                    PendingDesignWsPinger.subscribeSuspending(
                        it,
                        false,
                        null
                    )
                }
            }
        }
    }
}
