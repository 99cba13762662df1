/*
 * Action that opens SendPdfActivity for the status's project, passing its projectId as
 * "argProjectId".
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.activity.ToolbarActivity
import org.jetbrains.anko.startActivity

internal class OpenSendPdf(val status: ConversionStatus, val event: Event) : (ToolbarActivity) -> Unit {
            override fun invoke(activity: ToolbarActivity) {
                val projectId = status.projectId

                if (projectId != null)
                    activity.startActivity<SendPdfActivity>("argProjectId" to projectId)
                else {
                    activity.showFeedbackForm(
                        triggerProductUpgrade = true,
                        failAction = status.statusClickAction(event)
                    )
                }
            }
        }
