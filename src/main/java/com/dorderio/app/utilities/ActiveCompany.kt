package com.dorderio.app.utilities

import com.dorderio.app.model.Company

/*
 * The active company (workspace) under the names callers use; each reads the one home in
 * Usage.kt (activeCompanyId, getActiveCompanyIdString, requestCompanyId, getActiveCompany,
 * getCurrentCompany).
 */

/** The active company id as sent to the server: a company id, or "dorderio" when personal. */
fun getActiveCompanyId(): String = getActiveCompanyIdString()

val activeCompanyIdString: String
    get() = getActiveCompanyIdString()

fun getActiveCompanyIdLong(): Long = activeCompanyId

/** The company id that goes into "brand/companies/<id>/..." paths. */
fun companyId(): String = requestCompanyId

/** The user's company as the format sections are cached for it ("dorderio" for the personal account). */
fun userCompanyId(): String = getActiveCompanyIdString()

val userCompanyId: Long
    get() = activeCompanyId

fun currentCompanyId(): String = getActiveCompanyIdString()

/** The active company, or the personal default company when none is active. */
val currentCompany: Company
    get() = getCurrentCompany()

fun currentCompany(): Company = getCurrentCompany()

val activeCompany: Company?
    get() = getActiveCompany()
