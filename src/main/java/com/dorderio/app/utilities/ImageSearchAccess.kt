package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Company
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.core.util.showToastRes

/*
 * What the image search options (fragments/create/SearchOptions) offer the account at hand. Each
 * reads the stored account, company or config state; none grants a paid image.
 */

/**
 * The app's own illustrations may be offered in the automation flow's illustration search: the
 * workspace shows the app's library (GUESS: a company restricted to its own content does not).
 */
fun canUsePhotodexiaIllustrations(): Boolean = !isRestrictedLibrary

/**
 * Shutterstock is the only image provider by default: a company workspace that does not show the
 * app's own marketplace (GUESS).
 */
fun isShutterstockOnly(): Boolean = isInCompanyFlow && getCurrentCompany().hasMarketplace != true

/** The user's roles include the "magic" (AI image) access: role ROLE_MAGIC (GUESS role name). */
fun hasMagicAccess(): Boolean = "ROLE_MAGIC" in prefs(null).getStringSet("prefsKeyRoles")

/** The image library is unlocked for the user (see isLibraryUnlocked: company workspace or library role). */
fun hasUnlockedImages(): Boolean = isLibraryUnlocked

/** The search shows Shutterstock's name and counts: Shutterstock search is on (see isShutterstockEnabled). */
fun showsShutterstockBranding(): Boolean = isShutterstockEnabled

/** Every cost filter starts checked for company members, whose company pays for the content (GUESS). */
fun showAllCosts(): Boolean = isCompanyMember()

/**
 * The million images the Shutterstock library holds for [company] (the active one when null); a
 * company sees the whole library, so this is the library's count, with its default when unknown.
 */
@Suppress("UNUSED_PARAMETER")
fun companyMillionImages(company: Company?): Int = getShutterstockCount(true)

/**
 * The credits the user has left for images: the stored balance (prefsKeyCredit, as fetchCredit
 * keeps it); with [refresh] the balance is fetched again (listeners hear cmdNotifyCreditChanged).
 */
fun remainingImageCredits(refresh: Boolean): Int {
    if (refresh) fetchCredit(null, null)
    return prefs(null).getInt("prefsKeyCredit", 0)
}

/**
 * A disclaimer with a "do not show this again" box, unless the user ticked that box for [key]
 * before; [onClosed] runs when it closes (or at once when it is not shown).
 */
fun showDisclaimer(activity: Activity, key: String, title: String, message: String, onClosed: (() -> Unit)?) {
    if (userPrefs.getBoolean(key, false)) {
        onClosed?.invoke()
        return
    }
    val dialog = activity.showCheckBoxDialog(
        com.dorderio.core.base.getTextResource(com.dorderio.presentations.R.string.do_not_show_this_again),
        title, message, false, null
    ) { doNotShowAgain -> userPrefs.edit().putBoolean(key, doNotShowAgain).apply() }
    if (dialog != null) dialog.setOnDismissListener { onClosed?.invoke() } else onClosed?.invoke()
}

/**
 * The background remover can be offered for a picked image: the user's plan includes it (see
 * canUseBackgroundRemoverForPlan) or it is free (background remover app, or launch data).
 */
val backgroundRemovalSupported: Boolean get() = canUseBackgroundRemoverForPlan || isBackgroundRemoverFree

/** The image menu offers "Remove image background" where the remover is supported (see [backgroundRemovalSupported]). */
val showRemoveBackgroundOption: Boolean get() = backgroundRemovalSupported

/** "Create slideshow" is offered where the app makes videos (the video or social posts app, as the create picker's video entry). */
val slideshowsEnabled: Boolean get() = isVideoOrSompFlavor

/** A search of the image picker failed: the user is told on the main thread. */
fun androidx.fragment.app.Fragment.toastSearchFailed() {
    activity?.runOnUiThread { activity?.showToastRes(com.dorderio.presentations.R.string.we_could_not_process_your_request_at_this_time) }
}
