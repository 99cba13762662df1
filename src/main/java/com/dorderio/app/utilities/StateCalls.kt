/*
 * Gives a call form to each of many package-level values: every function here reads the property
 * of the same name when it is called, so it never caches and never changes anything. Inside each
 * body, a bare name without parentheses refers to the property, not to the function, so none of
 * these calls recurses. The functions compile into this file's own class, so they don't clash on
 * the JVM with getters of the same name declared in other files. A getter and a function with the
 * same JVM name in one file would clash, which is why isUpgradeBlocked needs @get:JvmName.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.model.UnitFilter
import java.util.Locale

/*
 * Call forms of the account, plan and flavour values kept as properties (Usage.kt,
 * UserPreferences.kt): callers read them both ways. Each returns the property as it stands.
 */

fun isInCompanyFlow(): Boolean = isInCompanyFlow

/**
 * userPrefs and userPreferences (below) are two separate properties, and each function returns
 * only its own.
 */
fun userPrefs(): SharedPreferences = userPrefs

fun isNotLoggedIn(): Boolean = isNotLoggedIn

fun hasMicroAppFlavor(): Boolean = hasMicroAppFlavor

fun isPresentationsUnlocked(): Boolean = isPresentationsUnlocked

fun isPdfFlavor(): Boolean = isPdfFlavor

fun isOfflineMode(): Boolean = isOfflineMode

fun hasCompanySubscriptionDate(): Boolean = hasCompanySubscriptionDate

fun isVideoOrSompFlavor(): Boolean = isVideoOrSompFlavor

fun isLibraryUnlocked(): Boolean = isLibraryUnlocked

fun hasPlusOrCompanyAccess(): Boolean = hasPlusOrCompanyAccess

fun hasAnyMicroAppAvailable(): Boolean = hasAnyMicroAppAvailable

fun canUseBackgroundRemoverForPlan(): Boolean = canUseBackgroundRemoverForPlan

fun canDownloadFreePdf(): Boolean = canDownloadFreePdf

fun canAccessPdf(): Boolean = canAccessPdf

fun isSubscriptionActive(): Boolean = isSubscriptionActive

fun isDorderioFlavor(): Boolean = isDorderioFlavor

fun isBackgroundRemoverFree(): Boolean = isBackgroundRemoverFree

fun isAutomationEnabledForAndroid(): Boolean = isAutomationEnabledForAndroid

/**
 * A property named getPurchasedProducts gets the JVM getter getGetPurchasedProducts, so this
 * function can keep the plain name.
 */
fun getPurchasedProducts(): Set<String> = getPurchasedProducts

fun getOrderIds(): Set<String> = getOrderIds

fun canImportFreePdf(): Boolean = canImportFreePdf

fun userId(): String = userId

fun userHash(): String = userHash

fun isVideoFlavor(): Boolean = isVideoFlavor

fun isProPlusActive(): Boolean = isProPlusActive

fun isLogoMicroApp(): Boolean = isLogoMicroApp

fun isCreditsEnabled(): Boolean = isCreditsEnabled

fun isCompanyExpired(): Boolean = isCompanyExpired

fun isCautiousMode(): Boolean = isCautiousMode

fun isBackgroundRemoverFlavor(): Boolean = isBackgroundRemoverFlavor

fun hasCompaniesOrBusinessRole(): Boolean = hasCompaniesOrBusinessRole

/**
 * The locale is read again on every call, so callers that keep the result won't see a later
 * change.
 */
fun appLocale(): Locale = appLocale

fun userToken(): String = userToken

fun userPreferences(): SharedPreferences = userPreferences

fun userAgent(): String = userAgent

fun isWattpadFlavor(): Boolean = isWattpadFlavor

fun isShutterstockEnabled(): Boolean = isShutterstockEnabled

fun isProPlus(): Boolean = isProPlus

fun isPrintEnabled(): Boolean = isPrintEnabled

fun isPremium(): Boolean = isPremium

fun isOfflineOrCustomFlavor(): Boolean = isOfflineOrCustomFlavor

fun isGridsOrWattpadFlavor(): Boolean = isGridsOrWattpadFlavor

fun isGridsMicroApp(): Boolean = isGridsMicroApp

fun isDebugPackage(): Boolean = isDebugPackage

fun isCompanyCustomizationEnabled(): Boolean = isCompanyCustomizationEnabled

fun isAdmin(): Boolean = isAdmin

fun hasFreeTemplates(): Boolean = hasFreeTemplates

fun hasBusinessRole(): Boolean = hasBusinessRole

fun hasActiveSubscription(): Boolean = hasActiveSubscription

fun hasAccountHoldOrders(): Boolean = hasAccountHoldOrders

/**
 * As with getPurchasedProducts, the property's JVM getter gains a second "get", so it does not
 * collide with this name.
 */
fun getPaperUnitFilter(): UnitFilter = getPaperUnitFilter

fun getCreditCount(): Int = getCreditCount

fun canUseVideoFeatures(): Boolean = canUseVideoFeatures

fun canUseAnimation(): Boolean = canUseAnimation

/**
 * Like the functions above it, this returns the current value, so a plan change shows up on the
 * next call.
 */
fun canChangePlan(): Boolean = canChangePlan

/** The PDF editor app is the PDF flavour of the app. */
fun isPdfEditorApp(): Boolean = isPdfFlavor

/** Paid PDF editing: the premium state the account holds. */
fun isPdfPro(): Boolean = isPremium
