/*
 * Opens the email preferences web page in a container activity when a stored email token exists,
 * and otherwise shows an error. Company users get a host with the company's subdomain.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.base.Prefs
import org.jetbrains.anko.startActivityForResult

internal class EmailPreferencesOpen(private val activity: SettingsActivity) : (Map<*, *>) -> Unit {
    override fun invoke(p1: Map<*, *>) {
        val emailToken = Prefs.getString(Prefs.getPreferences(null), "email_token")

        if (emailToken.isNotEmpty()) {
            // Company users get the company's subdomain of the base URL
            val subUrl = if (isInCompanyFlow) {
                ServerConfig.baseUrl.split("://").let {
                    if (it.size < 2)
                        ServerConfig.baseUrl
                    else
                        "${it[0]}://${getActiveCompany()?.domain}.${it[1]}"
                }
            } else
                ServerConfig.baseUrl

            // The path is appended with no separator, so the base URL is expected to end with a
            // slash. 7002 is passed as the request code for the result.
            activity.startActivityForResult<WebContainerActivity>(7002, "text" to "${subUrl}email-preferences/$emailToken/${Prefs.getString(Prefs.getPreferences(null), "user_email")}?app=1")
        } else {
            activity.showErrorMessage()
        }
    }
}
