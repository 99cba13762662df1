/*
 * Last step of the retry chain. On a false result it hides progress and offers support with the
 * dialog's reason. On a true result, if the fragment is still usable, it repeats
 * createProjectFromTemplate; otherwise it only hides progress.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.utilities.offerSupport
import com.dorderio.presentations.R
import com.dorderio.core.base.resourceString
import com.dorderio.core.util.isUsable

class RetryConnectionResultHandler(private val outer: RetryConnectionHandler) : (Boolean) -> Unit {

    override fun invoke(canSupport: Boolean) {
        // Set for every result, before the branch is chosen.
        outer.outer.outer.outer.templates.connectionFailed = true

        if (!canSupport) {
            outer.outer.outer.outer.templates.setProgressState(View.GONE)
            // outer.outer.outer is the CreateProjectFailureDialog, so its failure reason is passed
            // on to support.
            outer.outer.outer.outer.templates.lifecycleActivity?.offerSupport(outer.outer.outer.reason, resourceString(R.string.please_check_your_connection))
        } else if (outer.outer.outer.outer.templates.isUsable())
            // Uses the position, templateId, premium, usingCredit, joParams and action of the
            // first attempt, so the retry sends the same request.
            outer.outer.outer.outer.templates.createProjectFromTemplate(outer.outer.outer.outer.position, outer.outer.outer.outer.templateId, outer.outer.outer.outer.premium, outer.outer.outer.outer.usingCredit, outer.outer.outer.outer.joParams, outer.outer.outer.outer.action)
        else
            outer.outer.outer.outer.templates.setProgressState(View.GONE)
    }
}
