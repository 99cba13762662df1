package com.dorderio.app.fragments.tour

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.getPdfPathForProject
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.sendPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.projectId

/**
 * The "send PDF" button of the question [RateExperience] asks after a low [rating] without written
 * feedback: sends the rated project's file to support (as the failed-import report does) and
 * closes [dialog] once it is sent.
 */
class SendPdfClickListener(
    private val fragment: RateExperience,
    private val rating: Int,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = fragment.activity as? ToolbarActivity ?: return
        val projectId = fragment.projectId
        val url = projectId?.let(::getPdfPathForProject)

        activity.sendPdf("LOW PDF RATING ($rating): $projectId ${url?.let(::hideUrl) ?: "-URL missing-"}", arrayOf("PDF_rating"), SkipFeedbackDismiss(dialog))
    }
}
