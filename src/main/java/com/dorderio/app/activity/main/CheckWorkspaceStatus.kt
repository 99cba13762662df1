/*
 * Handles an unusable workspace: after logging its state it waits for the member count and limit,
 * then builds one of two non-cancelable dialogs depending on whether that fetch succeeded. Each
 * dialog button navigates away and then finishes the activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.showNonCancelable
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Logs why the active workspace is unusable and shows a dialog about there being no active subscriptions,
 * offering an upgrade or help, or leading to the settings.
 */
internal suspend fun MainActivity.checkWorkspaceStatus(activeCompany: Company) {
    // paymentExpired alone picks the wording, so any other case is logged as deleted, even when
    // deleted is false.
    Logger2.log("Workspace ${activeCompany.domain} is ${if (activeCompany.paymentExpired) "expired/overdue" else "deleted"}")

    repository.fetchMemberCountAndLimit().let { result ->
        if (result is ApiCallResult.Success) {
            // Only the second element of the pair is used, as the member limit.
            val limit = result.value.second

            alertCompat(R.string.you_have_no_active_subscriptions, null) {
                // Upgrade is offered only when the workspace is not deleted, has a business parent
                // and is at or near its limit; for example, limit 5 with memberCount 4 gives 5 <=
                // 5, so upgrade is shown, while limit 6 falls through to help.
                if (!activeCompany.deleted && activeCompany.getBusinessParent() != null && limit <= AppInfo.memberCount() + 1)
                    positiveButton(R.string.upgrade) { openUpgradeScreen("Use after expiry", null) }
                else
                    positiveButton(R.string.help) {
                        // helpUrl may be null, so a fixed base is used instead; finish runs as the
                        // callback after the page is opened.
                        openUrl((AppInfo.helpUrl() ?: "https://help.example/") + "plans-billing", *App.webParams()) { finish() }
                    }
                negativeButton(android.R.string.cancel) {
                    // Cancel opens settings and finishes this activity, so dismissing the dialog
                    // still leaves this screen.
                    startScreen(AnkoInternals.createIntent(this@checkWorkspaceStatus, SettingsActivity::class.java)) { finish() }
                }
            }.showNonCancelable()
        }

        // Without the limit the upgrade condition cannot be checked, so only help and settings are
        // offered; a result that is neither Success nor Failure shows no dialog.
        if (result is ApiCallResult.Failure) {
            alertCompat(R.string.you_have_no_active_subscriptions, null) {
                positiveButton(R.string.help) {
                    openUrl((AppInfo.helpUrl() ?: "https://help.example/") + "plans-billing", *App.webParams()) { finish() }
                }
                negativeButton(android.R.string.cancel) {
                    startScreen(AnkoInternals.createIntent(this@checkWorkspaceStatus, SettingsActivity::class.java)) { finish() }
                }
            }.showNonCancelable()
        }
    }

}
