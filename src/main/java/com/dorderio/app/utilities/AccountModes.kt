package com.dorderio.app.utilities

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import org.jetbrains.anko.intentFor

/*
 * What the create, formats, template and sign-in screens show for the account at hand, under the
 * names those screens use. Each reads the stored account state (Usage.kt: active company, roles,
 * flavour, stored prefs); none grants anything.
 */

/**
 * A member of one of the app maker's own (public) template companies: with "show all" such a
 * user works on the maker's whole library rather than the company's.
 */
val isStaff: Boolean
    get() = isInCompanyFlow && getActiveCompany()?.public == true

/** "Show all" reads the maker's whole library (see [isStaff]). */
fun hasGlobalTemplateAccess(): Boolean = isStaff

fun usesDorderioTemplates(): Boolean = isStaff

fun isAllAppsMode(): Boolean = isStaff

/**
 * The campaigns shown come from the maker's own company rather than a customer's: true when no
 * company is active or the active one is a public (maker's) company.
 */
val isOwnCompany: Boolean
    get() = getActiveCompany()?.public ?: true

/**
 * A company workspace whose company does not show the app's marketplace library: only the
 * company's own formats and its listed ones are offered.
 */
val isRestrictedLibrary: Boolean
    get() = isInCompanyFlow && getCurrentCompany().hasMarketplace != true

/** A micro app whose company allows no custom formats has no format settings page. */
val hideFormatSettings: Boolean
    get() = hasMicroAppFlavor && !canUseCustomFormats

/** The lite (micro) app. */
fun isLiteApp(): Boolean = hasMicroAppFlavor

/** Formats of a micro app stay listed, locked, for a user without any pro access. */
fun showsLockedFormats(): Boolean = hasMicroAppFlavor && !canUseAnyProFeature

/**
 * Company admins are pointed at the desktop features (adding templates) from the create screen's
 * action button.
 */
val prefersDesktopFeatures: Boolean
    get() = isInCompanyFlow && isAdmin

/** The video app offers images for slideshows only: no design or background options. */
val isSimpleMode: Boolean
    get() = isVideoFlavor

/** Companies (business onboarding, joining a company) exist only in the main app. */
fun businessFeaturesEnabled(): Boolean = isDorderioFlavor && !hasMicroAppFlavor

/** The user belongs to a company (stored companies, or working in one now). */
fun hasCompanyMembership(): Boolean = hasCompanies

/** The business onboarding is offered where the launch data promotes company customization. */
fun canShowBusinessOnboarding(): Boolean = isCompanyCustomizationEnabled

/** The user chose to skip the account setup. */
fun skipsBusinessOnboarding(): Boolean = prefs(null).getBoolean("prefsKeySkipSetup")

/**
 * A social sign-in first goes through the registration screen (language, country, consent)
 * until a language and country were chosen there.
 */
fun requiresSocialRegistration(): Boolean =
    prefs(null).getString("prefsKeyPreSignInLanguageCode", null) == null

/** Opens the sign-in screen for the company of [companyDomain]; after signing in the user joins it. */
fun openCompanyLogIn(activity: Activity, companyDomain: String) {
    activity.startActivity(activity.intentFor<LoginActivity>("argCompanyDomain" to companyDomain))
}

/**
 * The text with what JSON cannot carry as is replaced: control characters other than line breaks
 * and tabs are dropped, unpaired surrogates become U+FFFD.
 */
val String.toJsonSafe: String
    get() = buildString(length) {
        var i = 0
        while (i < this@toJsonSafe.length) {
            val c = this@toJsonSafe[i]
            when {
                Character.isHighSurrogate(c) && i + 1 < this@toJsonSafe.length && Character.isLowSurrogate(this@toJsonSafe[i + 1]) -> {
                    append(c).append(this@toJsonSafe[i + 1])
                    i++
                }
                Character.isSurrogate(c) -> append('\uFFFD')
                c == '\n' || c == '\r' || c == '\t' -> append(c)
                Character.isISOControl(c) -> {}
                else -> append(c)
            }
            i++
        }
    }

/**
 * A signed-out user (guest) asked for something that needs an account: the sign-in screens open
 * (as signUpRedirect does for guests) and the request is logged with its [reason] code (the
 * callers' feature code: 3 = uploading or opening the user's own files; GUESS).
 */
fun androidx.fragment.app.Fragment.requestLogin(reason: Int) {
    Analytics.logEvent("Sign in requested", mapOf("reason" to reason.toString()))
    context?.signUpRedirect(null, null)
}

/** The device's default language and country for the registration fields (see defaultLanguageAndCountry). */
fun fetchDefaultLanguageAndCountry(activity: FragmentActivity, callback: (String, String) -> Unit) =
    activity.defaultLanguageAndCountry(callback)
