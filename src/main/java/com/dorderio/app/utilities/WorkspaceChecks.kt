package com.dorderio.app.utilities

import android.content.Context
import android.util.Patterns
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.prefs
import com.dorderio.core.util.isNetworkAvailable

/*
 * Workspace, role and plan checks under the names callers use, read from the stored account state
 * through Usage.kt. None grants anything.
 */

/** A user with a business (or enterprise, ultimate) role. */
fun isBusinessAccount(): Boolean = hasBusinessRole

fun isBusinessUser(): Boolean = hasBusinessRole

/** A user who belongs to companies (or works in one now). */
fun isCompaniesUser(): Boolean = hasCompanies

/** Working in a company workspace now. */
fun isCompanyAccount(): Boolean = isInCompanyFlow

fun hasActiveCompany(): Boolean = isInCompanyFlow

fun hasCompany(): Boolean = isInCompanyFlow

/** An admin of the company workspace the user works in. */
fun isBusinessAdmin(): Boolean = isInCompanyFlow && isAdmin

fun isBrandKitAdmin(): Boolean = isInCompanyFlow && isAdmin

/** A user signed in with an account (not a guest). */
fun hasAccount(): Boolean = isUserLoggedIn()

/** PDF editing: a company workspace, or premium or the PDF unlock without an account hold. */
fun canEditPdfs(): Boolean = canAccessPdf

fun canUseAiWrite(): Boolean = canUseAiWriter

/** The user is in a free trial of a plan. */
fun isTrialUser(): Boolean = prefs(null).getBoolean("is_on_trial")

fun isEmail(text: CharSequence?): Boolean = !text.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(text).matches()

fun isOffline(context: Context?): Boolean = context?.isNetworkAvailable() != true

/** Business access comes with a business, enterprise or ultimate role. */
fun hasBusinessAccess(): Boolean = hasBusinessRole
