/*
 * Resolves a design link in three steps. It fetches the design with authentication, reads the
 * design's company and picks an outcome. Missing company data shows open-elsewhere on a 404 and a
 * load failure otherwise. A company other than the active one leads to a log-out redirect onto
 * that company's subdomain, or to an access or open-elsewhere dialog. The active company's project
 * opens in the editor. Every branch detaches the progress dialog's dismiss listener first and acts
 * only when dismissProgressDialog returns true.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.activeCompanyIdLong
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.showNotPartOfCompany as showCompanyAccessDialog
import com.dorderio.app.utilities.showLoadFailed
import com.dorderio.core.util.optStringNull
import org.json.JSONObject

/**
 * Looks up the design's company and opens it in the editor, or redirects to the owning company's domain.
 */
suspend fun RedirectActivity.redirectToEditorJob(projectId: String, uri: Uri) {
    val r = Dorderio.repository.request(
        "brand/designs/%s".format(projectId),
        authenticate = true
    )

    // A non-object body, or no company, id or domain, falls through to the failure branch below.
    val company = (r.json as? JSONObject)?.optJSONObject("company")
    val companyId = company?.optLong("id")
    val companyDomain = company?.optStringNull("domain")

    if (company == null || companyId == null || companyDomain == null) {
        progressDialog?.setOnDismissListener(null)

        if (dismissProgressDialog())
            if (r.statusCode == 404)
                showOpenElsewhere(uri.toString())
            else
                showLoadFailed(this)
    } else if (companyId != activeCompanyIdLong) {
        progressDialog?.setOnDismissListener(null)

        if (dismissProgressDialog())
            if (companyId == 1L || Cache.companies?.any { it.domain == companyDomain } == true) {
                // Same link, but on the company's own subdomain
                RedirectTarget.LOG_OUT.go(
                    this,
                    "${uri.scheme}://$companyDomain.${uri.host}${uri.toString().substringAfter(uri.host!!, uri.toString())}",
                    andDo = RedirectToEditorFinishAfterCompanyLogOut(this)
                )
            } else {
                // Without access, the Dorderio flavor without a micro app shows the access dialog
                // and finishes when it closes, or at once if no dialog is returned.
                if (isDorderioFlavor && !hasMicroAppFlavor)
                    showCompanyAccessDialog(this, companyDomain)?.setOnDismissListener { finish() } ?: finish()
                else
                    showOpenElsewhere(uri.toString())
            }
    } else {
        // The project is fetched while the progress dialog is still up; its dismiss listener is
        // cleared only after the lookup returns.
        val project = Dorderio.designRepository.repository.getProject(projectId)

        progressDialog?.setOnDismissListener(null)

        // "argStartSession" is passed only when the intent's extra of that name is true; otherwise
        // null goes in its place.
        if (dismissProgressDialog())
            if (project == null) {
                showLoadFailed(this)
            } else
                RedirectTarget.OPEN_EDITOR.go(
                    this,
                    project.encodedId,
                    "argStartSession".takeIf { intent.getBooleanExtra(it, false) },
                    project = project,
                    andDo = RedirectToEditorFinishAfterOpenEditor(this)
                )
    }
}
