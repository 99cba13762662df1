package com.dorderio.app.fragments

import com.dorderio.app.DialogScreen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Company
import com.dorderio.app.model.TeamMember
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import java.util.Date

suspend fun Team.resendInvitation(item: TeamMember) {
    // Sets invite_date to now in the member's own JSON, which is then sent whole; without JSON no
    // request is made and r stays null.
    val r = item.json?.run {
        put(
            "invite_date", Company.dateFormat.format(Date()).let {
                // Before Nougat, a four-character offset after the last '+' (else '-'), such as
                // "+0200", is rewritten as "+02:00".
                if (!isAndroidNougatOrLater && it.substringAfterLast('+', it.substringAfterLast('-', it)).length == 4)
                    it.trim().let { date -> (date.substring(0, date.length - 2) + ":" + date.substring(date.length - 2)).trim() }
                else
                    it
            }
        )
    }?.let {
        // PUTs the membership back under the team's own company.
        repository.request(
            "brand/companies/${ownId}/memberships/${item.id}",
            it.toRequestBody(),
            ServerConfig.baseUrl,
            method = MethodType.PUT
        )
    }

    // Outcomes in order: success dialog, connection toast, 412 retry toast.
    if (r != null && r.success)
        toolbarActivity?.showDialog(DialogScreen.SUCCESS)
    else if (r != null && NetworkErrors.isConnectionError(r.status))
        showFragmentToastRes(R.string.please_check_your_connection)
    else if (r != null && r.status == 412)
        showFragmentToastRes(R.string.please_try_again_soon)
    else activity?.showSuggestContactDialog(onContactClick = {
        activity?.showFeedbackForm(joData = {
            it.put("reason", "team_sharing_invitation_${r?.status ?: "missing"}")
            it.put("http_result", r?.result)
        })
    })
}
