/*
 * Fetches user details for a company. On a Fail that carries an error result, it writes that
 * status code to errorStatus and returns Unit; otherwise it returns null.
 */
package com.dorderio.app

import com.dorderio.app.network.model.UserDetailsResponse
import kotlin.jvm.internal.Ref

suspend fun fetchMemberProfileError(companyId: Long, errorStatus: Ref.ObjectRef<Int>): Unit? {
    val result = Dorderio.userRepository.fetchUserDetails(companyId)
    return if (result is UserDetailsResponse.Fail) result.errorResult?.let { errorStatus.element = it.statusCode } else null
}
