/*
 * Handles socket messages for pending design automations on a coroutine of the given scope.
 * Campaign-channel messages are first rewritten so that they carry a campaign ID, a company ID and
 * a status. The JSON is then parsed into an envelope whose automation status decides the next
 * step: a completion removes the pending request and completes it or parks it, a creation
 * registers a new request, and any other status reports progress. The pending request list and the
 * pinger's subscriber context are shared with this work.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.activeCompanyIdLong
import com.dorderio.app.utilities.handleAutoCreationProgress
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchCatching
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** The pinger's message listener (parses the automation messages of the subscribed channels). */
class PendingDesignMessageListener(val scope: CoroutineScope) : MessageListener {
    override fun onMessage(data: String) {
        Logger2.d("PendingDesignWsPinger socket on message $data")

        // Parsing runs off the caller's thread; malformed JSON or a missing "channel" key makes
        // the org.json calls throw inside this block.
        scope.launchCatching(defaultDispatcher, {
            val joData = JSONObject(data)
            val channel = joData.getString("channel")

            if (channel.startsWith("webrand_campaign_")) {
                val jo = joData.getJSONObject("message")

                // A campaign that only has "id" gets that value copied to "campaign_id".
                if (!jo.has("campaign_id") && jo.has("id"))
                    jo.put("campaign_id", jo.getLong("id"))

                // Without a company ID in the message, one is put at the root: from the matching pending request, else the active company
                if (!jo.has("company_id")) {
                    val channelWithoutPrefix = channel.removePrefix("webrand_campaign_")
                    val requests = TemplateAutomation.getPendingRequests()
                    // For channel "webrand_campaign_abc", the pending request named "abc" supplies
                    // the company.
                    joData.put("company_id", requests.firstOrNull { it.name == channelWithoutPrefix }?.companyId ?: activeCompanyIdLong)
                }

                if (!jo.has("status"))
                    // optBoolean gives false when "is_under_review" is absent, so such a message
                    // counts as done.
                    jo.put("status", if (jo.optBoolean("is_under_review")) "progress" else "done")
            }

            // The rewritten object is serialized again so that the added fields reach the
            // envelope; when no envelope results, the message is dropped.
            val envelope = joData.toString().fromJsonOrNull(WsMessageTypeToken(), "")
            if (envelope != null) {
                // Both prefixes are stripped so that either channel family matches pending request
                // names, e.g. "content_automation_xyz" becomes "xyz".
                val channelWithoutPrefix =
                    envelope.name
                        .removePrefix("content_automation_")
                        .removePrefix("webrand_campaign_")

                val m = envelope.automation
                // A null automation has a null status and so falls to the else branch.
                when (m?.status) {
                    "done" -> {
                        // The subscriber context may be null both here and when it is read again
                        // below.
                        val removed = PendingDesignWsPinger.removePendingDesignRequest(channelWithoutPrefix, m, PendingDesignWsPinger.subscriberContext?.get())

                        if (removed) {
                            val c = PendingDesignWsPinger.subscriberContext?.get()
                            if (c != null) {
                                PendingDesignWsPinger.onPendingDesignRequestCompleted(c, m, true)
                            } else {
                                // No subscriber to complete it yet, so it is kept for later
                                PendingDesignWsPinger.pendingRequest = m
                            }
                        } else if (TemplateAutomation.getPendingRequests().any { it.name == channelWithoutPrefix }) {
                            // A done message whose request was not removed but is still pending by
                            // name is reported as progress instead.
                            handleAutoCreationProgress(m, PendingDesignWsPinger.subscriberContext?.get()?.applicationContext, false, channelWithoutPrefix)
                        }
                    }
                    "create", "created" -> {
                        // A workspace ID outranks a collection ID; with neither, or a null
                        // automation, the type is TEMPLATE.
                        TemplateAutomation.addOrUpdatePendingDesignRequest(PendingDesignRequest(
                            channelWithoutPrefix,
                            when {
                                m?.workspaceId != null -> AutomationType.WORKSPACE
                                m?.collectionId != null -> AutomationType.COLLECTION
                                else -> AutomationType.TEMPLATE
                            },
                            folderId = m?.folderId,
                            collectionId = m?.collectionId,
                            workspaceId = m?.workspaceId,
                            campaignId = m?.id
                        ))
                    }
                    else -> {
                        if (TemplateAutomation.getPendingRequests().any { it.name == channelWithoutPrefix }) {
                            val applicationContext = PendingDesignWsPinger.subscriberContext?.get()?.applicationContext
                            // A null automation ends the coroutine here without reporting
                            // progress.
                            handleAutoCreationProgress(m ?: return@launchCatching, applicationContext, false, channelWithoutPrefix)
                        }
                    }
                }
            }
        })
    }
}
