package com.dorderio.app.utilities

import android.content.Context
import androidx.fragment.app.Fragment

/*
 * Opening the upgrade (purchase) screen for a feature the user's plan does not include, under the
 * names callers use; [reason] names the feature for the screen and analytics. All go through
 * startUpgradeActivity (ProjectParsing.kt). Nothing here unlocks anything.
 */

fun Context?.showUpgrade(reason: String) = startUpgradeActivity(reason)

fun Fragment?.showUpgrade(reason: String) = this?.context.startUpgradeActivity(reason)

fun Context?.openUpgrade(reason: String) = startUpgradeActivity(reason)

fun Fragment?.openUpgrade(reason: String) = this?.context.startUpgradeActivity(reason)

fun Context?.promptUpgrade(reason: String) = startUpgradeActivity(reason)

fun Fragment?.promptUpgrade(reason: String) = this?.context.startUpgradeActivity(reason)

fun Context?.showProUpgrade(reason: String) = startUpgradeActivity(reason)

fun Fragment?.showProUpgrade(reason: String) = this?.context.startUpgradeActivity(reason)

/** With [force] the upgrade screen itself opens, not a limited offer in its place (GUESS). */
fun Context?.offerUpgrade(reason: String, force: Boolean = false) = startUpgradeActivity(reason, allowLimitedOffer = !force)

fun Fragment?.offerUpgrade(reason: String) = this?.context.startUpgradeActivity(reason)

fun Context?.goToPremium(reason: String) = startUpgradeActivity(reason)

fun Fragment?.goToPremium(reason: String) = this?.context.startUpgradeActivity(reason)

fun Context?.showUpgradeDialog(reason: String) = startUpgradeActivity(reason)

fun Fragment?.showUpgradeDialog(reason: String) = this?.context.startUpgradeActivity(reason)

fun Context?.promptUnlock(reason: String, productLine: String? = null) = startUpgradeActivity(reason, productLine = productLine)

@JvmName("promptUnlockIn")
fun promptUnlock(context: Context?, reason: String, productLine: String?) = context.promptUnlock(reason, productLine)

fun Context?.openUpgradeScreen(reason: String, productLine: String? = null) = startUpgradeActivity(reason, productLine = productLine)

fun Context?.showLockedDialog(reason: String, productLine: String? = null) = startUpgradeActivity(reason, productLine = productLine)

fun Context?.showUpgradeMessage(reason: String) = startUpgradeActivity(reason)

/** The upgrade screen for a feature of the business plan (a company's download customization), on [productLine] when given. */
fun Context?.promptBusinessUpgrade(reason: String, productLine: String?) = startUpgradeActivity(reason, productLine = productLine)

/** The upgrade screen for [item] of an offer screen, maximised ("PROMPT_FLOW") with [maximise]. */
fun Context?.openUpgradeToPromotions(maximise: Boolean, item: com.dorderio.app.model.Item) = startUpgradeActivity(item.reason, maximiseForUpgrade = maximise)
