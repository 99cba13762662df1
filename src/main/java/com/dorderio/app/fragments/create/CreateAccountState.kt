package com.dorderio.app.fragments.create

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.canAccessLibraryForGuest
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.isAutomationEnabledForAndroid
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isRestrictedLibrary
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.signUpRedirect
import com.dorderio.app.utilities.startUpgradeActivity
import com.dorderio.app.utilities.toStringList
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain

/*
 * Account state the create and formats screens read before building their pages (only these two
 * screens use these names). Each reads the stored account/company state; none grants anything.
 */

/**
 * The "Personalized" tab (templates generated with the user's own details): offered where template
 * automation runs on Android and the user has stored details to fill the templates with.
 */
val hasPersonalizedTemplates: Boolean
    get() = isAutomationEnabledForAndroid && !Cache.placeholderDetails.isNullOrEmpty()

/** The user's purchases were read (a read always leaves at least the -1 "none" marker, see ExpensesRepository). */
val isExpensesLoaded: Boolean
    get() = Cache.expenses.isNotEmpty()

/**
 * Reads the account's purchases (purchased templates unlock templates on the pages) unless they
 * were read already or [refresh] asks for a new read, then hands [onLoaded] the purchase ids on
 * the main thread (empty when the user has none).
 */
fun ensureCacheLoaded(activity: Activity, refresh: Boolean, onLoaded: suspend (List<Any>?) -> Unit) {
    launchOnMain(getLifecycleScope(activity)) {
        if (refresh || !isExpensesLoaded)
            Dorderio.expensesRepository.fetchExpenses()
        onLoaded(Cache.expenses.filter { it != -1L })
    }
}

/**
 * A signed-out user whose library is not open to guests cannot load the formats: the sign-up
 * screens open instead and true tells the caller to stop.
 */
fun handleAccessIssues(activity: Activity?): Boolean {
    if (isSignedIn() || canAccessLibraryForGuest)
        return false
    activity?.signUpRedirect(null, null)
    return true
}

/** The create screen's "Auto-create" action exists where the launch data carries an automation configuration. */
val showsAutomationAction: Boolean
    get() = Dorderio.launchData?.optJSONObject("templates")?.has("automation") == true

/**
 * A format the company workspace does not hold was asked for: the upgrade screen opens for it
 * (reason "Campaign <id>"), with [extras] kept on the activity's intent so the format opens once
 * the screen comes back.
 */
fun Activity.convertCampaignToPaywall(campaignId: Long, extras: Array<Pair<String, Any?>>) {
    extras.forEach { (key, value) ->
        when (value) {
            is String -> intent?.putExtra(key, value)
            is Long -> intent?.putExtra(key, value)
        }
    }
    startUpgradeActivity("Campaign $campaignId")
}

/**
 * Picks up the automation (auto-created designs) requests still pending: the status socket is
 * subscribed again and reports them as they finish (it closes itself when nothing is pending).
 * The socket reports through notifications and events, so [silent] changes nothing here.
 */
@Suppress("UNUSED_PARAMETER")
fun TemplateAutomation.resumeDownloads(activity: Activity, silent: Boolean) {
    PendingDesignWsPinger.subscribe(activity)
}

/**
 * The template categories a company workspace limits its library to (company metadata
 * "allowed_categories"); null where nothing is limited.
 */
object CategoryRestrictions {
    fun allowedCategoryKeys(): Collection<String>? =
        if (isInCompanyFlow) getActiveCompany()?.metadata?.optJSONArray("allowed_categories")?.toStringList() else null
}

fun hasRestrictedCategories(): Boolean = CategoryRestrictions.allowedCategoryKeys() != null

/** Printables are taken from the user's own categories where the library is cut down (restricted categories or no marketplace). */
fun restrictsPrintableCategories(): Boolean = hasRestrictedCategories() || isRestrictedLibrary
