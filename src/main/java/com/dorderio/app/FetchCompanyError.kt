/*
 * Fetches a company and, when no result comes back, stores the response status code in
 * errorStatus.
 */
package com.dorderio.app

import kotlin.jvm.internal.Ref

suspend fun fetchCompanyError(companyId: Long, errorStatus: Ref.ObjectRef<Int>) {
    val (result, response) = Dorderio.repository.fetchCompany(companyId)

    if (result == null)
        errorStatus.element = response.statusCode
}
