/*
 * Derives feature gates, plan and subscription state, the active company, user identity and locale
 * from shared preferences, the cached launch configuration (launchData) and cached company data,
 * and also sends analytics events and shows company logos. Each getter is recomputed on every
 * read, so results follow the latest preference writes. setActiveCompany changes activeCompanyId,
 * which drives getActiveCompany, isInCompanyFlow and the many gates built on them. sendEvent feeds
 * sendEventSuspending, which merges queued events from Session.pendingEvents under Session.mutex,
 * posts them and requeues the batch on failure. showCompanyLogo takes an SVG path backed by a
 * cache file, or a Picasso path that can also refresh an app shortcut.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.BottomTab
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Dorderio.Companion.launchData
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.editor.EditorFeatures
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appCacheDir
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.carrierName
import com.dorderio.core.base.chromeVersion
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dp
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getObject
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import com.dorderio.core.base.remove
import com.dorderio.core.base.string
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.activityScope
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.contains
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.launchCancelling
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.log
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.sha256
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toHashedPassword
import com.dorderio.core.util.toLanguageCode
import com.dorderio.core.util.toStoredPassword
import com.dorderio.core.util.toast
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.viewScope
import com.dorderio.presentations.R
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.pixplicity.sharp.SharpDrawable as SvgDrawable
import com.dorderio.app.utilities.SvgSource

/**
 * Prefers the unit filter held by Cache. Otherwise it maps the stored paper_measure_unit name
 * through toEnumName to a UnitFilter constant.
 */
val getPaperUnitFilter: UnitFilter
    get() = Cache.getUnitFilter() ?: try {
        // An empty stored value yields the last declared UnitFilter constant. A name that valueOf
        // rejects throws and lands in the catch below, which falls back to the same constant.
        userPrefs.getString("paper_measure_unit").let {
            if (it.isNotEmpty()) UnitFilter.valueOf(it.toEnumName())
            else UnitFilter.values().last()
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so the catch-all below cannot swallow it; the same
        // pattern recurs throughout this file.
        throw e
    } catch (e: Throwable) {
        // The parse failure is logged at level 6 before the fallback.
        log(6, e)

        UnitFilter.values().last()
    }

/**
 * True only outside the video and pdf flavors, with no companies or business role, and with a
 * company_customization object in launchData. That object's enabled_android must not be false, and
 * its promoted_by_android_apps array must list the current app id: the micro-app flavor name when
 * one is set, otherwise dorderioPres. A missing object gives false.
 */
val isCompanyCustomizationEnabled: Boolean
    get() = !isVideoFlavor && !isPdfFlavor && !hasCompaniesOrBusinessRole && (launchData?.optJSONObject("company_customization")?.let {
        it.optBoolean("enabled_android", true) && it.optJSONArray("promoted_by_android_apps")?.contains(if (hasMicroAppFlavor) microAppFlavor else "dorderioPres") == true
    } ?: false)

/**
 * Reads getCurrentCompany, which falls back to defaultCompany, so a null flag on the company
 * counts as false.
 */
val canUseCustomFormats: Boolean get() = getCurrentCompany().allowsCustomFormats == true

val canUseFreeProUpgrades: Boolean get() = getCurrentCompany().allowsFreeProUpgrades == true

/**
 * Needs three separate switches: a non-video flavor, the company's hasAiWrite set to true, and the
 * ai_write editor feature enabled.
 */
val canUseAiWriter: Boolean
    get() = !isVideoFlavor && getCurrentCompany().hasAiWrite == true && EditorFeatures.isEnabled("ai_write")

/**
 * animation.enabled defaults to the inverse of AppConfig.restricted when the key is absent. A
 * missing animation object makes the whole gate false.
 */
val canUseAnimation: Boolean
    get() = getCurrentCompany().hasAnimation == true &&
            launchData?.optJSONObject("animation")?.optBoolean("enabled", !AppConfig.restricted) == true &&
            EditorFeatures.isEnabled("animation")

/**
 * Defaults to enabled when launchData, its print object or the enabled_android key is missing;
 * only an explicit false turns printing off.
 */
val isPrintEnabled: Boolean
    get() = !isVideoFlavor && (launchData?.optJSONObject("print")?.optBoolean("enabled_android", true) ?: true)

/**
 * Branches on the not_logged_in flag. When it is set, the result equals isLibraryUnlocked;
 * otherwise it comes from guest_mode.free_library in the launch config, which is false when
 * absent.
 */
val canAccessLibraryForGuest: Boolean
    get() =
        if (isNotLoggedIn) isLibraryUnlocked
        else launchData?.optJSONObject("guest_mode")?.optBoolean("free_library") ?: false

/**
 * A company subscription date blocks free PDF downloads outright. Otherwise PDF access suffices,
 * or else the free-download pref together with an unlocked library or unlocked image search; &&
 * binds tighter than ||, so the pref is needed only on that second branch.
 */
val canDownloadFreePdf: Boolean
    get() = !hasCompanySubscriptionDate && (canAccessPdf ||
            prefs(null).getBoolean("prefsKeyFreePdfDownloads") &&
            (isLibraryUnlocked || userPrefs.getBoolean("prefsKeyUnlockedImageSearch")))

/**
 * Precedence groups this as (micro-app flavor and not the grids micro app) or offline mode.
 */
val isOfflineOrCustomFlavor: Boolean
    get() = hasMicroAppFlavor && !isGridsMicroApp || isOfflineMode

val isDebugPackage: Boolean
    get() = appPackageName.endsWith(".debug")

/**
 * Empty for non-debug packages, so it can be appended to a name without a check.
 */
val debugSuffix: String
    get() = if (isDebugPackage) ".debug" else ""

val hasMicroAppFlavor: Boolean
    get() = microApp != null

/**
 * Compares the last of the micro-app ids; a null id list gives false.
 */
val isGridsMicroApp: Boolean
    get() = SkuLists.microAppIds()?.lastOrNull() == "grids"

/**
 * These compare a fixed flavor string, so each result is constant for this build: only the
 * dorderio check is true.
 */
val isDorderioFlavor: Boolean
    get() = "dorderioPres".startsWith("dorderio")

val isVideoFlavor: Boolean
    get() = "dorderioPres".startsWith("video")

/**
 * With the fixed flavor string this reduces to: no micro app, or the micro app is SOMP.
 */
val isVideoOrSompFlavor: Boolean
    get() = isVideoFlavor || isDorderioFlavor && (!hasMicroAppFlavor || microApp == MicroApp.SOMP)

/**
 * Together with isInCompanyFlow, this is true only when the active id string is outside dorderio
 * and 1 and equals the last micro-app id. That is what getActiveCompanyIdString returns for the
 * WATT micro app while activeCompanyId is 1.
 */
val isWattpadFlavor: Boolean
    get() = !isInCompanyFlow && getActiveCompanyIdString() !in listOf("dorderio", "1")

val isPdfFlavor: Boolean
    get() = "dorderioPres".startsWith("pdf")

val isGridsOrWattpadFlavor: Boolean
    get() = isGridsMicroApp || isWattpadFlavor

val isBackgroundRemoverFlavor: Boolean
    get() = "dorderioPres".startsWith("backgroundRemover")

/**
 * Company-flow users always have the library. Otherwise the stored unlock counts only while no
 * account-hold order matches a known order id.
 */
val isLibraryUnlocked: Boolean get() = isInCompanyFlow || prefs(null).getBoolean("prefsKeyLibraryUnlocked") && !hasAccountHoldOrders

/**
 * prefsKeyIsPremium295 is an alternative to the pro-plus flag. Unlike isProPlusActive, neither
 * flag is checked against account holds here.
 */
val isPremium: Boolean get() = isProPlus || prefs(null).getBoolean("prefsKeyIsPremium295")
/**
 * Company flow grants this access regardless; otherwise pro-plus must be free of account holds.
 */
val hasPlusOrCompanyAccess get() = isInCompanyFlow || isProPlusActive

val isWattMicroApp: Boolean
    get() = microApp == MicroApp.WATT

/**
 * AppConfig.restricted suppresses the logo micro app even when it is the configured micro app.
 */
val isLogoMicroApp: Boolean
    get() = !AppConfig.restricted && hasMicroAppFlavor && microApp == MicroApp.LOGO

/**
 * Needs the dorderio flavor without a micro app, plus either a non-empty stored companies JSON
 * string or an active company flow.
 */
val hasCompanies: Boolean
    get() = isDorderioFlavor && !hasMicroAppFlavor && (
            prefs(null).getString("prefsKeyCompaniesJsonString").isNotEmpty() || isInCompanyFlow
    )

/**
 * Stricter than isProPlusActive: trials do not count. For company or business-role users, the
 * stored subscription expiration must also lie in the future, while personal users skip that
 * check.
 */
val isSubscriptionActive: Boolean
    get() =
        isProPlusActive &&
        !prefs(null).getBoolean("is_on_trial") &&
        (!hasCompaniesOrBusinessRole || userPrefs.getLong("prefsKeySubscriptionExpiration") > System.currentTimeMillis())

/**
 * Pro-plus must be active and not a trial. If the main stored expiration has passed, the result
 * falls back to a per-plan JSON map from plan keys to date strings, which must hold at least one
 * date after now.
 */
val hasActiveSubscription: Boolean
    get() {
        if (!isProPlusActive || prefs(null).getBoolean("is_on_trial"))
            return false

        if (userPrefs.getLong("prefsKeySubscriptionExpiration") <= System.currentTimeMillis()) {
            // With no per-plan JSON stored there is no fallback, so an expired main subscription
            // gives false.
            val json = userPrefs.getString("prefsKeySubscriptionsExpirationJson").nullIfEmpty() ?: return false
            val anyPlanActive = try {
                val joPlansExpiration = JSONObject(json)
                joPlansExpiration.keys().asSequence().any {
                    // A null parse result counts as epoch 0, so that plan is treated as expired.
                    // Any exception ends the whole scan with false below.
                    val expiration = DateSerialization.DATE_FORMAT.parse(joPlansExpiration.getString(it))
                    (expiration?.time ?: 0L) > System.currentTimeMillis()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log(6, e)
                false
            }

            if (!anyPlanActive)
                return false
        }

        // Reached when the main expiration is still in the future, or when some plan in the
        // fallback map is.
        return true
    }

/**
 * In the company flow only admins may manage the plan. Outside the video flavor, other users may
 * do so when they lack pro-plus, or when hasActiveSubscription confirms their subscription has not
 * expired.
 */
val canManagePlan: Boolean
    get() = if (isInCompanyFlow) isAdmin else !isVideoFlavor && (!isProPlusActive || hasActiveSubscription)

val canUseBackgroundRemoverForPlan: Boolean
    get() {
        val company = getCurrentCompany()

        // Company id 1 is the personal default and is mapped to the pro plan for the launch-config
        // lookup. A company whose plan is null yields false.
        val plan = if (company.companyId == 1L) "pro" else company.plan

        // The background_remover object is keyed by plan name; for example, a pro user needs
        // background_remover.pro to be true.
        return company.hasBackgroundRemover == true && plan != null &&
               launchData?.optJSONObject("background_remover")?.optBoolean(plan) ?: false
    }

/**
 * Requires an active company with no account manager, and admin rights.
 */
val canChangePlan: Boolean
    get() {
        val company = getActiveCompany() ?: return false

        if (company.hasAccountManager == true || !isAdmin)
            return false

        // Only companies with parent companies face the seat check; any other company that passed
        // the checks above can change its plan.
        if (company.parentCompanies != null) {
            val nextMemberNumber = Cache.getNextMemberNumber()

            // The employee count is the next member number minus one when Cache has that number.
            // Otherwise it is the size of the cached member list for this company, or 0. For
            // example, next member number 6 gives 5 employees.
            val companyEmployees =
                if (nextMemberNumber != null) nextMemberNumber - 1
                else (Cache.companyMembers[company.companyId] as List<*>?)?.size ?: 0
            // Adds one to the included seats: with 4 included seats, up to 5 employees go on to
            // the launch-config check.
            val totalSeats = SkuLists.includedSeats() + 1

            if (companyEmployees <= totalSeats)
                // Within the seat limit, pricing.web_supports_changing_plan decides the outcome.
                // Above the limit, control falls through to true.
                return launchData?.optJSONObject("pricing")?.optBoolean("web_supports_changing_plan") == true
        }

        return true
    }

/**
 * Requires an available micro app and no company subscription date, plus any one of these: company
 * flow, premium or the pro unlock without an account hold, or the SOMP-specific pro unlock, which
 * ignores account holds.
 */
val isFreeUserOfPaidCompany: Boolean get() =
    hasAnyMicroAppAvailable && !hasCompanySubscriptionDate && (
        isInCompanyFlow || isPremium && !hasAccountHoldOrders ||
        prefs(null).getBoolean("prefsKeyProUnlocked") && !hasAccountHoldOrders ||
        prefs(null).getBoolean("prefsKeyProUnlockedForApp_SOMP"))

/**
 * The pdf flavor, or the dorderio flavor without a micro app, has the paper flow.
 */
val hasPaperFlow: Boolean
    get() = isPdfFlavor || isDorderioFlavor && !hasMicroAppFlavor

/**
 * Any one of the three business-tier role strings in the stored role set qualifies.
 */
val hasBusinessRole: Boolean
    get() =
        prefs(null).getStringSet("prefsKeyRoles").let { roles ->
            "ROLE_BUSINESS" in roles || "ROLE_ENTERPRISE" in roles || "ROLE_ULTIMATE" in roles
        }

/**
 * A held order counts only when its id is also among the user's stored order ids; hold ids absent
 * from that set are ignored.
 */
val hasAccountHoldOrders: Boolean
    get() {
        // Skips both set reads when the hold key was never written.
        if (userPrefs.contains("prefsKeyAccountHoldOrderIds")) {
            val orderIds = getOrderIds
            val accountHoldOrderIds = userPrefs.getStringSet("prefsKeyAccountHoldOrderIds")

            if (accountHoldOrderIds.isNotEmpty())
                for (orderId in accountHoldOrderIds)
                    if (orderId in orderIds)
                        return true
        }

        return false
    }

val getOrderIds: Set<String>
    get() = userPrefs.getStringSet("prefsKeyOrderIds")

val getPurchasedProducts: Set<String>
    get() = prefs(null).getStringSet("prefsKeyPurchasedProducts")

/**
 * Looks up the current app id (the micro-app flavor name or dorderioPres) in
 * templates.free_templates; a missing array gives false.
 */
val hasFreeTemplates: Boolean
    get() = launchData?.optJSONObject("templates")?.optJSONArray("free_templates")?.contains(
        if (hasMicroAppFlavor) microAppFlavor else "dorderioPres") == true

/**
 * The first clause groups as (not_logged_in set without any pro feature) or offline mode. The
 * screen must also have been seen before, and the interval from
 * pricing.min_app_start_upgrade_interval_minutes (default 10) must have passed. For example, a
 * last view 11 minutes ago passes with the default, while 9 minutes does not.
 */
val shouldShowUpgradeScreen: Boolean get() =
    (isNotLoggedIn && !canUseAnyProFeature || isOfflineMode) &&
    userPrefs.getBoolean("prefsKeySeenUpgradeScreen") &&
    System.currentTimeMillis() - userPrefs.getLong("prefsKeyTimeLastSeenUpgradeScreen") > TimeUnit.MINUTES.toMillis(launchData?.optJSONObject("pricing")?.optLong("min_app_start_upgrade_interval_minutes", 10L) ?: 10L)

/**
 * A missing show_fab_with_account_manager key counts as true, but a missing templates object
 * counts as false.
 */
val shouldShowFab: Boolean
    get() = isCreateTemplateFlow && !BottomTab.HOME.isDisplayed() &&
            (launchData?.optJSONObject("templates")?.optBoolean("show_fab_with_account_manager", true) ?: false)

/**
 * Company flow grants pro features outright; any personal unlock counts only without an account
 * hold.
 */
val canUseAnyProFeature get() =
    isInCompanyFlow ||
    (isPremium || isPdfUnlocked || isVideoUnlocked || isProPlusFlag) && !hasAccountHoldOrders

/**
 * Free PDF imports are allowed by default when the pref was never written.
 */
val canImportFreePdf: Boolean
    get() = canAccessPdf || prefs(null).getBoolean("prefsKeyFreePdfImports", true)

val hasCompaniesOrBusinessRole: Boolean
    get() = hasCompanies || hasBusinessRole

/**
 * Needs both the local switch, which is on by default, and the company's hasShutterstock flag.
 */
val isShutterstockEnabled: Boolean
    get() = prefs(null).getBoolean("prefsKeyShutterstockEnabled", true) && getCurrentCompany().hasShutterstock == true

val supportsSvgTemplates: Boolean
    get() = launchData?.optJSONObject("templates")?.optJSONObject("automation")?.optBoolean("supports_svg") == true

/**
 * Automation needs templates.automation.enabled_android. In the company flow it is also off when
 * the active company's domain appears in disabled_domains.
 */
val isAutomationEnabledForAndroid: Boolean
    get() {
        val automation = launchData?.optJSONObject("templates")?.optJSONObject("automation")

        if (automation == null || !automation.optBoolean("enabled_android"))
            return false

        if (isInCompanyFlow) {
            val disabledDomains = automation.optJSONArray("disabled_domains")

            // With no active company the domain lookup uses an empty string.
            if (disabledDomains != null && disabledDomains.contains(getActiveCompany()?.domain ?: ""))
                return false
        }

        return true
    }

/**
 * Beyond the Android switch, dorderio builds with a micro app also need the per-app key
 * enabled_android_<microAppFlavor>; other builds need nothing more.
 */
val isAutomationEnabledForCookie: Boolean
    get() =
        isAutomationEnabledForAndroid && (!isDorderioFlavor || !hasMicroAppFlavor || launchData?.optJSONObject("templates")?.optJSONObject("automation")?.optBoolean("enabled_android_$microAppFlavor") == true)

/**
 * Groups as (not_logged_in clear and not offline), or any listed unlock, or the powered-up pref.
 */
val isPoweredUp: Boolean get() =
    !isNotLoggedIn && !isOfflineMode ||
    isInCompanyFlow || isProPlus || isPremium || isPdfUnlocked || isProPlusFlag ||
    prefs(null).getBoolean("prefsKeyPoweredUp")

val isCreateTemplateFlow: Boolean
    get() = CreateFlow.CREATE_TEMPLATE.isDisplayed()

/**
 * Returns -1 when credits do not apply. Otherwise it returns the stored credit count clamped to at
 * least 0, so a stored -2 becomes 0.
 */
val getCreditCount: Int
    get() =
        if (isCreditsEnabled && isNotLoggedIn) maxOf(0, prefs(null).getInt("prefsKeyCredit", 0))
        else -1

/**
 * Only the presence of a customization trial expiry matters here, not whether it has passed.
 */
val hasCompanySubscriptionDate: Boolean
    get() = getActiveCompany()?.customizationTrialExpiryMs != null

/**
 * The company counts as expired when its trial expiry lies in the past, its payment has expired or
 * it is deleted. No active company gives false.
 */
val isCompanyExpired: Boolean
    get() = getActiveCompany()?.let {
        it.customizationTrialExpiryMs?.toLong()?.let { expiry -> expiry < System.currentTimeMillis() } == true || it.paymentExpired || it.deleted
    } ?: false

/**
 * Falls back from the stored language and country to the JVM default locale, then to systemLocale.
 */
val appLocale: Locale get() = languageCode?.toLocale(countryCode) ?: Locale.getDefault() ?: systemLocale

/** Without [total], personal accounts only get the free quota and role-limited company members only the pro quota. */
fun shutterstockQuota(total: Boolean): Int {
    val company = getActiveCompany()

    // A personal account with no business role that asks for its own quota gets only the free
    // quota.
    if (!total && company == null && !hasBusinessRole)
        return SkuLists.freeQuota()

    // Roles that limit Shutterstock come from shutterstock.role_based; missing config gives null.
    val rolesWithLimitedShutterstock =
        launchData?.optJSONObject("shutterstock")?.optJSONArray("role_based")
            ?.toString()?.fromJson(object : TypeToken<Set<String>>() {}, "")

    // An upselling company with no limited roles configured, or whose members hold none of them,
    // gets only the pro quota.
    if (!total && company != null && company.allowsUpselling == true &&
        (rolesWithLimitedShutterstock.isNullOrEmpty() || rolesWithLimitedShutterstock.none { company.hasModelAccess(it) }))
        return SkuLists.proQuota()

    // Everything else, including every total request, gets pro plus free; for example, 100 and 10
    // give 110.
    return SkuLists.proQuota() + SkuLists.freeQuota()
}

/**
 * A null paid argument counts as paid. Company-flow users get the free quota whatever is passed.
 */
fun shutterstockMonthlyQuota(paid: Boolean?): Int =
    if (paid != false && !isInCompanyFlow) SkuLists.proQuota()
    else SkuLists.freeQuota()

/**
 * Empty in the company flow; otherwise the workspace ids stored for the user.
 */
val memberOfWorkspaces: List<Long>
    get() = if (isInCompanyFlow) emptyList()
    else userPrefs.getObject("prefsKeyMemberOfWorkspaces", object : TypeToken<List<Long>>() {})

/**
 * Null in the company flow or when no shared id was stored, so a missing key is never read as a
 * number.
 */
val sharedWorkspaceId: Long?
    get() = if (!isInCompanyFlow && userPrefs.contains("prefsKeySharedWorkspaceId"))
        userPrefs.getLong("prefsKeySharedWorkspaceId")
    else null

/**
 * Returns wattpad only for dorderio builds without a micro app whose stored flavor set contains
 * watt; otherwise it returns an empty string.
 */
val partnerFlavor: String
    get() = if (isDorderioFlavor && !hasMicroAppFlavor &&
        userPrefs.getObject("prefsKeyFlavors", object : TypeToken<Set<String>>() {}).contains("watt")) "wattpad"
    else ""

/**
 * Null while OneSignal has no device state.
 */
val oneSignalUserId: String?
    get() = OneSignal.getDeviceState()?.userId

val isCautiousMode: Boolean
    get() = prefs(null).getBoolean("cautious")

/**
 * Each flavor has its own unlock path. For example, a pdf build needs the PDF unlock or premium,
 * while any micro-app build needs the pro unlock flag.
 */
val canUseVideoFeatures get() =
    isPdfFlavor && (isPdfUnlocked || isPremium) ||
    isVideoFlavor && (isVideoUnlocked || isPremium) ||
    isDorderioFlavor && isPremium ||
    hasMicroAppFlavor && isProPlusFlag ||
    isBackgroundRemoverFlavor && isProPlus

/**
 * Requires the not_logged_in flag, a non-video flavor, and either presentations unlocked or the
 * paper flow.
 */
val canUsePresentationsOffline
    get() = (isPresentationsUnlocked || hasPaperFlow) &&
            !isVideoFlavor && isNotLoggedIn

/**
 * Pdf builds always have presentations; dorderio builds without a micro app need the company's
 * hasMarketplace flag.
 */
val isPresentationsUnlocked: Boolean
    get() = isPdfFlavor || isDorderioFlavor && !hasMicroAppFlavor && getCurrentCompany().hasMarketplace == true

val canAccessPdf: Boolean
    get() = isInCompanyFlow || (isPremium || isPdfUnlocked) && !hasAccountHoldOrders

/**
 * Reports false whenever premium is set, so it marks only a PDF-only unlock; the video getter
 * below works the same way.
 */
val isPdfUnlocked
    get() = !isPremium && prefs(null).getBoolean("prefsKeyPdfUnlocked")

val isVideoUnlocked
    get() = !isPremium && prefs(null).getBoolean("prefsKeyVideoUnlocked")

val isProPlusFlag: Boolean
    get() = prefs(null).getBoolean("prefsKeyProUnlocked")

val isProPlus: Boolean
    get() = prefs(null).getBoolean("prefsKeyProPlus")

/**
 * Pro-plus counts as active only while no stored order is on account hold.
 */
val isProPlusActive: Boolean
    get() = isProPlus && !hasAccountHoldOrders

val isNotLoggedIn: Boolean
    get() = prefs(null).getBoolean("not_logged_in")

/**
 * Either the company-flow or the flavor condition must hold, and at least one App value must
 * report isAvailable.
 */
val hasAnyMicroAppAvailable: Boolean
    get() = (isInCompanyFlow || isDorderioFlavor && (!hasMicroAppFlavor || microApp == MicroApp.SOMP) || isBackgroundRemoverFlavor) && App.values().any { it.isAvailable() }

/**
 * Reads one pref per MicroApp constant, keyed by its name, for example
 * prefsKeyProUnlockedForApp_SOMP.
 */
val unlockedMicroApps: ArrayList<MicroApp>
    get() = MicroApp.values().filterTo(ArrayList()) { prefs(null).getBoolean("prefsKeyProUnlockedForApp_${it.name}") }

val hasUnlockedMicroApp: Boolean
    get() = MicroApp.values().any { prefs(null).getBoolean("prefsKeyProUnlockedForApp_${it.name}") }

/**
 * Company assets are shown by default inside the company flow and never outside it.
 */
val isShowingCompanyAssets: Boolean
    get() = isInCompanyFlow && userPrefs.getBoolean("prefsKeyShowCompanyAssets", true)

/**
 * The company flow means the active id string is neither dorderio nor 1 and is not the last
 * micro-app id. last() throws when the micro-app id list is non-null but empty.
 */
val isInCompanyFlow: Boolean
    get() = getActiveCompanyIdString().let {
        it !in listOf("dorderio", "1") && SkuLists.microAppIds()?.last() != it
    }

/**
 * Free in background-remover builds, or when the launch config sets background_remover.free.
 */
val isBackgroundRemoverFree: Boolean
    get() = isBackgroundRemoverFlavor ||
            launchData?.optJSONObject("background_remover")?.optBoolean("free") == true

val isCreditsEnabled: Boolean
    get() = prefs(null).getBoolean("prefsKeyEnableCredits")

/**
 * Company-flow users get no trial. Otherwise the stored length applies, but drops to 0 once any
 * monthly pro-plus SKU is among the purchased products.
 */
fun globalMonthlyFreeTrialDays(isFallbackCase: Boolean): Int =
    if (isInCompanyFlow) 0
    else if (isFallbackCase)
        /**
         * The fallback length is returned without the purchase check.
         */
        prefs(null).getInt("monthlyFreeTrialFallback", 0)
    else
        prefs(null).getInt("monthlyFreeTrial", 0).let { days ->
            val purchasedProducts = getPurchasedProducts
            if (days > 0 && skusFor("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2")).any { it in purchasedProducts }) 0 else days
        }

/**
 * Same rules as the monthly version, with stored defaults of 3 days normally and 7 in the fallback
 * case.
 */
fun globalAnnualFreeTrialDays(isFallbackCase: Boolean): Int =
    if (isInCompanyFlow) 0
    else if (isFallbackCase)
        prefs(null).getInt("annualFreeTrialFallback", 7)
    else
        prefs(null).getInt("annualFreeTrial", 3).let { days ->
            val purchasedProducts = getPurchasedProducts
            if (days > 0 && skusFor("pro_plus_annual", listOf("com.dorderio.pro.yearly.2")).any { it in purchasedProducts }) 0 else days
        }

/**
 * Same rules for the weekly SKUs; both lengths default to 0.
 */
fun globalWeeklyFreeTrialDays(isFallbackCase: Boolean): Int =
    if (isInCompanyFlow) 0
    else if (isFallbackCase)
        prefs(null).getInt("weeklyFreeTrialFallback", 0)
    else
        prefs(null).getInt("weeklyFreeTrial", 0).let { days ->
            val purchasedProducts = getPurchasedProducts
            if (days > 0 && skusFor("pro_plus_weekly", listOf("com.dorderio.pro.weekly.1")).any { it in purchasedProducts }) 0 else days
        }

/**
 * Does nothing outside the company flow; inside it, the switch is tracked before it is stored.
 */
fun setShowCompanyAssets(value: Boolean) {
    if (isInCompanyFlow) {
        Analytics.track("Switched brand assets context", mapOf("context" to if (value) "company" else "user"))
        userPrefs.putBoolean("prefsKeyShowCompanyAssets", value)
    }
}

/**
 * Company 1 is the personal default and has no stored company. onlyInMemory skips both Cache
 * lookups and leaves only the per-id JSON in preferences.
 */
fun getCompanyById(companyId: Long, onlyInMemory: Boolean): Company? {
    if (companyId == 1L)
        return null

    val company = if (onlyInMemory) null else Cache.getCompaniesById()?.get(companyId)

    return if (company != null) company else {
        // The stored JSON is accepted only if it has white_label_configuration. Otherwise, unless
        // onlyInMemory is set, the cached company list is searched by id.
        prefs(null).getString("prefsKeyCompanyByIdFor_$companyId", null)?.let { JSONObject(it) }?.let {
            if (it.has("white_label_configuration")) Company(it, true)
            else null
        } ?: if (onlyInMemory) null else Cache.getCompanies()?.firstOrNull { it.companyId == companyId }
    }
}

/**
 * Allows Cache lookups, and a personal id of 1 yields null.
 */
fun getActiveCompany(): Company? = getCompanyById(activeCompanyId, false)

/**
 * Never null: it falls back to the personal default company when no company is active.
 */
fun getCurrentCompany(): Company = getActiveCompany() ?: defaultCompany

/**
 * Only dorderio builds without a micro app read a stored company; every other build is pinned to
 * 1.
 */
val activeCompanyId: Long
    get() = if (isDorderioFlavor && !hasMicroAppFlavor) {
        try {
            // A failing long read drops into the int read below; if that read fails too, the id is
            // 1.
            userPrefs.getLong("prefsKeyActiveCompany", 1L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log(5, e)

            // Older versions stored the id as an int
            try {
                userPrefs.getInt("prefsKeyActiveCompany", 1).toLong()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log(6, e)
                1L
            }
        }
    } else 1L

/**
 * Maps the numeric id to the string used in company checks: the id itself, the last micro-app id
 * for the WATT micro app, or dorderio. The !! throws if the WATT micro app has no id list.
 */
fun getActiveCompanyIdString(): String {
    val companyId = activeCompanyId

    return if (companyId != 1L) companyId.toString()
    else if (isWattMicroApp) SkuLists.microAppIds()!!.last()
    else "dorderio"
}

/**
 * Requests in the Wattpad case use company id 1.
 */
val requestCompanyId: String
    get() = (if (isWattpadFlavor) 1L else activeCompanyId).toString()

/**
 * The id is stored first, so every getter used below already sees the new company.
 */
fun setActiveCompany(companyId: Long, quietly: Boolean) {
    userPrefs.putLong("prefsKeyActiveCompany", companyId)

    // Switching to the personal id clears the cached folder stacks.
    if (companyId == 1L)
        Cache.setFolderStacks(null)

    // A quiet switch to the personal id skips the repository refresh; every other switch
    // refreshes.
    if (!quietly || companyId != 1L)
        Dorderio.companyRepository.refresh(false, null)

    // Brand kit caches belong to the previous company and are cleared on every switch.
    Cache.brandKitCache.clear()
    Cache.brandKitFolderCache.clear()

    if (isInCompanyFlow)
        logDebug("USING APP IN COMPANY FLOW, COMPANY ID $companyId")
    else
        logDebug("USING APP AS PERSONAL USER")
}

/**
 * Builds a new personal company with id 1 on every read. Its plan comes from the
 * shutterstock.models lists in launchData.
 */
val defaultCompany: Company
    get() {
        val roles = prefs(null).getStringSet("prefsKeyRoles")
        val plans = launchData?.optJSONObject("shutterstock")?.optJSONObject("models")
        val proPlans: Collection<String> = plans?.optJSONArray("pro")?.toString()
            ?.fromJson(object : TypeToken<List<String>>() {}, "") ?: emptySet()
        val companyPlans: Collection<String> = plans?.optJSONArray("company")?.toString()
            ?.fromJson(object : TypeToken<List<String>>() {}, "") ?: emptySet()
        val company = Company(1L, "Studio", "dorderio")

        // Picks the last plan the stored roles grant access to, with company plans listed before
        // pro plans. So if the roles reach both a company plan and a pro plan, the pro plan wins;
        // if none match, the plan is null.
        company.plan = (companyPlans + proPlans).lastOrNull { company.hasModelAccess(it, roles) }

        return company
    }

/**
 * An event is excluded when it is eventOnActivityResumed (in any case), or when it lacks a leading
 * underscore and a pinpoint_events list exists without it. Missing config lets every other event
 * through, and underscore events always pass that second test.
 */
fun isEventExcluded(event: String): Boolean =
    event.equals("eventOnActivityResumed", true)
            || !event.startsWith('_')
            && launchData?.optJSONObject("analytics")?.optJSONArray("pinpoint_events")?.contains(event) == false

/**
 * Returns true, meaning the user must go online, for a null context or when no network is
 * available. The offline case also shows a toast on the main dispatcher.
 */
suspend fun Context?.userNeedsToGoOnline(): Boolean {
    val context = this?.applicationContext ?: return true

    return if (context.isNetworkAvailable()) {
        logDebug("Online check: ONLINE")
        false
    } else {
        logDebug("Online check: OFFLINE")
        withContext(mainDispatcher) {
            context.toast(R.string.please_check_your_connection)
        }
        true
    }
}

/** The same check with the context as an argument. */
@JvmName("userNeedsToGoOnlineFor")
suspend fun userNeedsToGoOnline(context: Context?): Boolean = context.userNeedsToGoOnline()

/**
 * Without an activity or its scope, the callback runs at once with true. Otherwise it runs inside
 * the launched coroutine after the check.
 */
fun ToolbarActivity?.userNeedsToGoOnline(callback: (Boolean) -> Unit) {
    val activity = this
    activity?.activityScope?.let {
        it.launchCancelling {
            callback(activity.userNeedsToGoOnline())
        }
        return
    }
    callback(true)
}

/**
 * The callback receives true when online. When the check fails and showRetry is set, retry runs
 * before the callback receives false. A null activity or scope reports false at once.
 */
fun ToolbarActivity?.assertUserIsOnline(showRetry: Boolean, retry: () -> Unit, callback: (Boolean) -> Unit) {
    val activity = this
    activity?.activityScope?.let {
        it.launchCancelling {
            val online = !activity.userNeedsToGoOnline()
            if (!online && showRetry)
                retry()
            callback(online)
        }
        return
    }
    callback(false)
}

/**
 * Runs the callback only if the network check passes and isAlive still holds after that suspending
 * check.
 */
fun Fragment.onlyIfOnline(callback: suspend () -> Unit) {
    lifecycleScope.launchCancelling {
        if (!activity.userNeedsToGoOnline() && isAlive)
            callback()
    }
}

/**
 * Does nothing when the context resolves to no activity or the activity has no scope.
 */
fun Context?.onlyIfOnline(callback: suspend () -> Unit) {
    val context = this
    context.getActivity()?.activityScope?.launchCancelling {
        if (!context.userNeedsToGoOnline())
            callback()
    }
}

/**
 * Prefers the first cached first-name detail. Otherwise it takes the stored username up to its
 * first space, or the whole name if there is no space, so "first last" gives "first".
 */
val userName: String
    get() = (Cache.getDetails()?.get(BrandKitField.FIRST_NAME.key) as Collection<*>?)?.firstOrNull() as String? ?: prefs(null).getString("username").let {
        it.substringBefore(' ', it)
    }

val userId: String
    get() = prefs(null).getString("user_id")

/**
 * Preferences scoped to the current user id, so switching users switches these settings.
 */
val userPrefs: SharedPreferences
    get() = prefs(userId)

val isAdmin: Boolean
    get() = userPrefs.getBoolean("is_admin", false)

val userIdInCompany: Long
    get() = prefs(null).getLong("userProfileKeyUserIdInCompany")

val userToken: String
    get() = prefs(null).getString("user_token")

val userHash: String
    get() = prefs(null).getString("user_hash")

/**
 * Launches on the process lifecycle scope with the IO dispatcher, so the send outlives the calling
 * screen. No metrics or extra endpoint attributes are passed.
 */
fun sendEvent(event: String, attributes: Map<String, Any>? = null) {
    ProcessLifecycleOwner.get().lifecycleScope.launch(ioDispatcher) {
        sendEventSuspending(event, attributes, null, null)
    }
}

suspend fun sendEventSuspending(
        event: String,
        attributes: Map<String, Any>?,
        metrics: Map<String, Any>?,
        extraEndpointAttributes: Map<String, Any>?) {
    // Takes the session id and its start and end times from Session and forwards them to the full
    // overload.
    val (sessionId, startTime, endTime) = Session.idStartEnd()
    sendEventSuspending(event, attributes, metrics, extraEndpointAttributes, sessionId, startTime, endTime)
}

suspend fun sendEventSuspending(
        event: String,
        attributes: Map<String, Any>?,
        metrics: Map<String, Any>?,
        extraEndpointAttributes: Map<String, Any>?,
        sessionId: String,
        startTime: Long,
        endTime: Long) {
    // Runs on the IO dispatcher. It decides exclusion and sign-in gating and makes sure a push
    // token exists. Then, under Session.mutex, it merges queued events with this one into a
    // request body, posts it and requeues the batch on failure.
    withContext(ioDispatcher) {
        val eventIsExcluded = isEventExcluded(event)
        // notSignedIn is true when not_logged_in is clear and analytics.pinpoint_open is not true;
        // in that state events are queued instead of posted.
        val notSignedIn = !isNotLoggedIn && launchData?.optJSONObject("analytics")?.optBoolean("pinpoint_open") != true

        // An excluded event builds no JSON of its own, but it carries on when there is a queue to
        // flush and posting is allowed.
        if (eventIsExcluded) {
            logDebug("Analytics event not created (skipped): $event")
            // An excluded event can still flush events queued earlier
            if (Session.pendingEvents.length() == 0 || notSignedIn)
                return@withContext
        }

        // The user id is captured before the token fetch, so the retry is skipped if the user
        // changes in the meantime.
        val userIdBefore = userId
        val token = firebaseToken

        // Session events in this state are dropped, not queued.
        if (notSignedIn && event.startsWith("_session.")) {
            logDebug("Analytics event not created (not signed in): $event")
            return@withContext
        }

        if (token == null) {
            // The push token is the endpoint address, so fetch it first and then try again
            val tokenSaved = suspendCancellableCoroutine<Boolean> { continuation ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val newToken = if (task.isSuccessful) task.result else null
                    // Only a non-empty token is stored, and the continuation reports whether one
                    // was.
                    if (!newToken.isNullOrEmpty())
                        setFirebaseToken(newToken)
                    continuation.resume(!newToken.isNullOrEmpty())
                }
            }

            // The recursive call reads the newly stored token. A failed fetch or a user switch
            // drops the event.
            if (tokenSaved && userIdBefore == userId)
                sendEventSuspending(event, attributes, metrics, extraEndpointAttributes, sessionId, startTime, endTime)

            return@withContext
        }

        // The whole batch assembly runs under Session.mutex, so concurrent sends cannot take or
        // overwrite the same pending events.
        val body = Session.mutex.withLock {
            val events = if (Session.pendingEvents.length() > 0) {
                // Copies the queue by reparsing its JSON text, then empties it; a failed post puts
                // the batch back later.
                JSONArray(Session.pendingEvents.toString()).also { Session.pendingEvents = JSONArray() }
            } else JSONArray()

            // Device and app attributes come first and caller attributes after them, so the
            // caller's values win on key clashes.
            val eventJson = if (eventIsExcluded) null else JSONObject().put("type", event).also { json ->
                val attributesJson = JSONObject().put("platform", "android")
                    .put("platform_version", Build.VERSION.RELEASE)
                    .put("make", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("timezone", TimeZone.getDefault().id)
                    .put("locale", appLocale.toString())
                    .put("carrier", carrierName ?: "unknown")
                    .put("chrome_version", chromeVersion)
                    .put("app_version_name", "5.1.9").put("app_version_code", BuildConfig.VERSION_CODE)
                    .put("app_package_name", appPackageName.removeSuffix(".debug"))
                    .put("app_title", string(R.string.app_name))
                attributes?.forEach { (key, value) -> attributesJson.put(key, value) }
                json.put("attributes", attributesJson)

                // Metrics start with the creation timestamp, which a caller metric with the same
                // key replaces.
                val metricsJson = JSONObject().put("timestamp", System.currentTimeMillis())
                metrics?.forEach { (key, value) -> metricsJson.put(key, value) }
                json.put("metrics", metricsJson)

                // Session data is attached only when the session id is non-empty.
                if (sessionId.isNotEmpty()) {
                    val sessionJson = JSONObject().put("id", sessionId)
                    if (startTime > 0L)
                        sessionJson.put("start_timestamp", startTime)
                    if (endTime > 0L)
                        sessionJson.put("stop_timestamp", endTime)
                    // Duration is added only for a positive start and an end that is unset (then
                    // now is used) or after the start; for example, start 1000 and end 4000 give
                    // 3000.
                    if ((endTime == 0L || endTime > startTime) && startTime > 0L)
                        sessionJson.put("duration", (if (endTime <= 0L) System.currentTimeMillis() else endTime) - startTime)
                    json.put("session", sessionJson)
                }
            }

            // Iterate backwards so removals don't shift the indices still to be checked
            for (index in (0 until events.length()).reversed()) {
                if (isEventExcluded(events.getJSONObject(index).getString("type")))
                    events.remove(index)
            }

            // Drops the oldest events so the batch holds at most 100 once the new event is
            // appended. For example, 120 queued plus one new event keeps the newest 99 plus the
            // new one.
            while (events.length() > (if (eventIsExcluded) 100 else 99))
                events.remove(0)

            if (eventJson != null)
                events.put(eventJson)

            // Not signed in: the batch, including the new event, becomes the queue again, and the
            // endpoint attributes wait with it. The null result ends the send.
            if (notSignedIn) {
                logDebug("Analytics event not created (not signed in): $event")
                Session.pendingEvents = events
                if (eventJson != null && !extraEndpointAttributes.isNullOrEmpty())
                    Session.pendingEndpointAttributes.putAll(extraEndpointAttributes)
                null
            } else if (events.length() > 0) {
                // A single CUSTOM endpoint addressed by the push token carries the device and app
                // attributes. Queued attributes and then caller attributes are layered over them.
                val endpoints = JSONArray()
                val endpoint = JSONObject().put("channel", "CUSTOM").put("address", token)
                val endpointAttributes = JSONObject()
                endpointAttributes.put("Platform", "android")
                endpointAttributes.put("PlatformVersion", Build.VERSION.RELEASE)
                endpointAttributes.put("Make", Build.MANUFACTURER)
                endpointAttributes.put("Model", Build.MODEL)
                endpointAttributes.put("Timezone", TimeZone.getDefault().id)
                endpointAttributes.put("Locale", appLocale.toString())
                endpointAttributes.put("Carrier", carrierName ?: "unknown")
                endpointAttributes.put("ChromeVersion", chromeVersion)
                endpointAttributes.put("AppVersion", "5.1.9")
                endpointAttributes.put("AppVersionCode", BuildConfig.VERSION_CODE)
                endpointAttributes.put("AppPackageName", appPackageName.removeSuffix(".debug"))
                // OptOut is NONE only when there is a token and notificationsEnabled is true; a
                // null notificationsEnabled also opts out.
                endpointAttributes.put("OptOut", if (firebaseToken != null && notificationsEnabled == true) "NONE" else "ALL")
                Session.pendingEndpointAttributes.forEach { (key, value) -> endpointAttributes.put(key, value) }
                extraEndpointAttributes?.forEach { (key, value) -> endpointAttributes.put(key, value) }
                endpoint.put("attributes", endpointAttributes)
                endpoints.put(endpoint)
                JSONObject().put("events", events).put("endpoints", endpoints)
            } else {
                // Nothing to send: the empty batch replaces the queue and the send ends.
                Session.pendingEvents = events
                null
            }
        } ?: return@withContext

        val response = Dorderio.repository.request("business/event", body.toRequestBody(), AppConfig.baseUrl(), !isNotLoggedIn, skipErrorReport = true)
        // Only purchase_g results are mirrored to Analytics.track, and only when the response
        // confirms them.
        var trackResult = event == "purchase_g"
        val status = response.status

        if (status >= 300) {
            // A purchase_g failure logs at level 6, a 403 with not_logged_in clear logs at 3, and
            // any other failure logs at 5.
            val level = if (trackResult) 6 else if (isNotLoggedIn || status != 403) 5 else 3
            log(level, "Analytics event failed: $event, response $status ${response.result}")

            // Queue the events again for the next attempt
            Session.mutex.withLock {
                // The failed batch goes back ahead of any events queued meanwhile by other calls.
                body.optJSONArray("events")?.let { failed ->
                    for (index in 0 until Session.pendingEvents.length())
                        failed.put(Session.pendingEvents.get(index))
                    Session.pendingEvents = failed
                }
                if (!extraEndpointAttributes.isNullOrEmpty())
                    Session.pendingEndpointAttributes.putAll(extraEndpointAttributes)
            }
        } else {
            // On success, the queue and the pending endpoint attributes are cleared.
            Session.mutex.withLock {
                if (Session.pendingEvents.length() > 0)
                    Session.pendingEvents = JSONArray()
                if (Session.pendingEndpointAttributes.isNotEmpty())
                    Session.pendingEndpointAttributes.clear()
                // purchase_g counts as tracked only if the response's events array holds an object
                // of this event type.
                trackResult = trackResult && (response.result as JSONObject?)?.optJSONArray("events")
                    ?.filterObjects { it.optString("type") == event }?.isNotEmpty() == true
            }

            logDebug("Analytics event created: $event, response ${response.status} ${if (trackResult) response.result.toString() else ""}")
        }

        if (trackResult)
            // Tracked under the event name plus the status, for example purchase_g_200.
            Analytics.track("${event}_${response.status}", mapOf("flavor" to "dorderioPres"))
    }
}

/**
 * The getter reads preferences on every access; setFirebaseToken writes that key.
 */
var firebaseToken: String? = null
    get() = prefs(null).getString("prefsKeyFirebaseToken", null)
    private set

/**
 * Reads offline_mode from preferences on every access.
 */
var isOfflineMode: Boolean = false
    get() = prefs(null).getBoolean("offline_mode")
    private set

/**
 * The stored form of the password is kept only when remember-me is on. Its SHA-256 hash is kept
 * whenever hashing succeeds, and an empty password clears both.
 */
fun savePassword(password: String) {
    val preferences = prefs(null)

    if (password.isNotEmpty()) {
        if (preferences.getBoolean("prefsKeyRememberMe", false))
            preferences.putString("password", password.toStoredPassword())
        else
            preferences.remove("password")

        val hashed = password.sha256()
        if (hashed != null)
            preferences.putString("userProfileKeyHashedPassword", hashed)
        else
            preferences.remove("userProfileKeyHashedPassword")
    } else {
        preferences.remove("password")
        preferences.remove("userProfileKeyHashedPassword")
    }
}

/**
 * When no hash was saved, falls back to hashing the stored password with toHashedPassword.
 */
val hashedPassword: String
    get() = prefs(null).getString("userProfileKeyHashedPassword").ifEmpty {
        prefs(null).getString("password").toHashedPassword()
    }

/**
 * A null or empty token removes the key, so firebaseToken then reads null.
 */
fun setFirebaseToken(token: String?) {
    if (!token.isNullOrEmpty())
        prefs(null).putString("prefsKeyFirebaseToken", token)
    else
        prefs(null).remove("prefsKeyFirebaseToken")
}

/**
 * Android N added the locales list, while earlier versions expose the single locale field. The
 * fallbacks are then the JVM default and then US.
 */
val systemLocale: Locale
    get() = (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        Resources.getSystem()?.configuration?.locale
    else
        Resources.getSystem()?.configuration?.locales?.get(0))
            ?: Locale.getDefault()
            ?: Locale.US

/**
 * The source depends on the not_logged_in flag. When it is set, the order is cached details, then
 * the pending user value, then the global language_code; when it is clear, only the pre-sign-in
 * value is read.
 */
val languageCode: String?
    get() = if (isNotLoggedIn) {
        (Cache.getDetails()?.get("language_code") as Collection<*>?)?.firstOrNull() as String?
                ?: userPrefs.getString("prefsKeyPendingLanguageCode", null)
                ?: prefs(null).getString("language_code", null)
    } else
        prefs(null).getString("prefsKeyPreSignInLanguageCode", null)

/**
 * Same precedence as languageCode, using country keys.
 */
val countryCode: String?
    get() = if (isNotLoggedIn) {
        (Cache.getDetails()?.get("country_code") as Collection<*>?)?.firstOrNull() as String?
                ?: userPrefs.getString("prefsKeyPendingCountryCode", null)
                ?: prefs(null).getString("country_id", null)
    } else
        prefs(null).getString("prefsKeyPreSignInCountryCode", null)

/**
 * Resolves the values on the IO dispatcher and delivers them on main. The !! throws when the
 * activity has no activityScope.
 */
fun FragmentActivity.defaultLanguageAndCountry(callback: (String, String) -> Unit) {
    val activity = this
    activity.activityScope!!.launch(ioDispatcher) {
        // The intent extra comes first, then languageCode in offline mode, then the system locale.
        val defaultLanguage =
                activity.intent.getStringExtra("language_code")
                    ?: (if (isOfflineMode) languageCode else null) ?: systemLocale.let {
                // An English system locale maps to en_us when R.string.colors resolves to Colors;
                // otherwise the locale's language code is used.
                if (it.language == Locale.ENGLISH.language && activity.applicationContext.getString(R.string.colors) == "Colors") {
                    "en_us"
                } else {
                    it.toLanguageCode()
                }
            }
        // The intent extra comes first, then the SIM country, then the system locale's country.
        val defaultCountry =
                activity.intent.getStringExtra("country_code")
                        ?: activity.simCountryCode() ?: systemLocale.country

        withContext(mainDispatcher) {
            deliverDefaultLanguageAndCountry(callback, defaultLanguage, defaultCountry)
        }
    }
}

/**
 * Returns early when there is no company. SVG logos are drawn from a cache file and refreshed from
 * the network, other URLs go through showCompanyLogoImage, and a null URL leaves the view
 * untouched.
 */
fun ImageView.showCompanyLogo(andAppShortcut: Boolean, height: Int?, defaultLogoResId: Int, overrideCompany: Company?) {
    val company = overrideCompany ?: getActiveCompany() ?: return
    val shortcutSize = dp(48).toInt()
    // The default height is 1.5 times the branding height, capped at 48 dp.
    val viewHeight = height ?: minOf(dimenPx(R.dimen.branding_height) * 3 / 2, shortcutSize)
    val logoUrl = company.logoUrl

    if (logoUrl != null && logoUrl.endsWith(".svg", true)) {
        setImageDrawable(null)

        if (overrideCompany == null) {
            // For the active company only, not an override, it reuses the last stored SVG width
            // for this URL to reserve space before the drawable loads.
            layoutParams.width = prefs(null).getInt("prefsKeyLastSvgWidthFor_$logoUrl", viewHeight)
            layoutParams.height = viewHeight
            maxHeight = Int.MAX_VALUE
        }

        scaleType = ImageView.ScaleType.FIT_CENTER
        // Vector drawables need the view set up for software rendering
        SvgDrawable.prepareView(this)
        val lock = Mutex()
        // The file name is the URL with path and path-list separators replaced, so it stays a
        // single name in the cache dir.
        val cache = File(appCacheDir, logoUrl.replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '-'))
        // reloaded, guarded by lock, lets a network result win over the cached file when it
        // arrives first.
        var reloaded = false
        val scope = viewScope

        // Fetches the SVG text, marks reloaded, writes the text to the cache file and shows the
        // parsed drawable on the main dispatcher. A null result changes nothing.
        fun ImageView.reload() {
            FirestarterK<String>(scope, logoUrl, env = "", readAsText = true, cacheResult = true) { response ->
                val svg = response.result
                lock.withLock { reloaded = true }

                if (svg != null) {
                    cache.writeText(svg)
                    val drawable = parseSvg(SvgSource(cache))?.drawable
                    withContext(mainDispatcher) {
                        setImageDrawable(drawable)
                    }
                }
            }
        }

        doAsync(scope = scope, dispatcher = defaultDispatcher) {
            // With no cache file yet, only the network fetch runs.
            if (!cache.exists()) {
                this@showCompanyLogo.reload()
                return@doAsync
            }

            val error = try {
                val drawable = parseSvg(SvgSource(cache))?.drawable
                // Skips showing the cached drawable if a network one has already been set.
                val notReloaded = lock.withLock { !reloaded }

                if (notReloaded)
                    uiThread { it.setImageDrawable(drawable) }

                // When the last shortcut update for this company is older than the interval, a
                // refetch also runs.
                if (System.currentTimeMillis() - prefs(null).getLong("prefsKeyLastShortcutUpdateFor_${company.companyId}") > AppConfig.shortcutUpdateInterval)
                    uiThread { it.reload() }

                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log(6, e)
                e
            }

            // A failure while parsing or showing the cached file falls back to a network fetch.
            if (error != null)
                uiThread { it.reload() }
        }
    } else if (logoUrl != null) {
        showCompanyLogoImage(andAppShortcut, defaultLogoResId, company, viewHeight, logoUrl)
    }
}

fun ImageView.showCompanyLogoImage(andAppShortcut: Boolean, defaultLogoResId: Int, company: Company, viewHeight: Int, logoUrl: String) {
    // Logo marks keep their given layout size; other logos wrap their content, capped at
    // viewHeight.
    if (defaultLogoResId != R.drawable.app_logomark) {
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        maxHeight = viewHeight
    }

    val shortcutSize = dp(48).toInt()
    val priority = Picasso.Priority.HIGH
    // A width of 0 in resize keeps the aspect ratio at the target height.
    val request = loadImage(logoUrl, priority).resize(0, viewHeight).centerInside()

    // With a fallback resource, errors show that resource; otherwise the view's current drawable
    // is kept as the placeholder.
    if (defaultLogoResId != 0)
        request.error(defaultLogoResId)
    else
        drawable?.let { request.placeholder(it) }

    request.into(this)

    // Also refreshes the app shortcut when asked to, if the last update for this company is older
    // than AppConfig.shortcutUpdateInterval.
    if (andAppShortcut && System.currentTimeMillis() - prefs(null).getLong("prefsKeyLastShortcutUpdateFor_${company.companyId}") > AppConfig.shortcutUpdateInterval) {
        val target = object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                e?.let { logError(it) }
                // Clearing the tag releases the target once Picasso has finished.
                this@showCompanyLogoImage.tag = null
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (bitmap != null) {
                    this@showCompanyLogoImage.context?.let { viewContext ->
                        viewContext.doAsync {
                            // The shortcut is updated off the main thread with the 48 dp bitmap.
                            updateCompanyShortcut(bitmap, company)
                        }
                    }
                }
                this@showCompanyLogoImage.tag = null
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }

        // Picasso only keeps a weak reference to the target
        tag = target
        loadImage(logoUrl, priority).resize(shortcutSize, shortcutSize).centerInside().into(target)
    }
}

/**
 * Defaults to the view's fixed layout height, or 36 dp when none is set, and passes the logo-mark
 * resource so the layout size is kept.
 */
fun ImageView.showCompanyLogoMark(
        viewHeight: Int = if (layoutParams.height > 0) layoutParams.height else dp(36).toInt(),
        company: Company? = null) =
    showCompanyLogo(false, viewHeight, R.drawable.app_logomark, company)

/**
 * With no override company it shows the active company's logo, using the full app logo as the
 * error fallback.
 */
fun ImageView.showCompanyLogoOrDefault(height: Int? = null, defaultLogoResId: Int = R.drawable.app_logo_full) =
    showCompanyLogo(false, height, defaultLogoResId, null)

/**
 * The product token is the micro-app flavor name or dorderioPres passed through capitalized,
 * followed by the fixed version 5.1.9.
 */
val userAgent: String
    get() = "StudioApp/1.0 (Android;${Build.VERSION.RELEASE}) ${(if (hasMicroAppFlavor) microAppFlavor else "dorderioPres").capitalized()}/5.1.9"
