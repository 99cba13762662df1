/*
 * Fetches the signed-in user's details or, when fetchMembership is set, their membership in a
 * company, and stores the result across preferences, the JSON cache and Cache.
 * fetchUserDetailsBody makes one GET request and rejects any result that is not a JSON object. In
 * the recovery flow it also rejects a payload whose hash does not match. It then writes the paper
 * measure unit, plan expiration, flavours, email token and user record. A Ref holding the target
 * preferences is shared with isCurrentUserCache and may be switched to the current user's
 * preferences mid-run, so global writes happen only while the fetched user is still the signed-in
 * one.
 */
package com.dorderio.app.network

import android.app.Activity
import android.content.SharedPreferences
import com.dorderio.app.ServerConfig as ApiConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveManager
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.model.putCachedJson
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.TYPE_ENTERPRISE
import com.dorderio.app.utilities.TYPE_PRO
import com.dorderio.app.utilities.accountForRequests
import com.dorderio.app.utilities.applyUserDetails
import com.dorderio.app.utilities.currentAccount
import com.dorderio.app.utilities.currentUserHash
import com.dorderio.app.utilities.currentUserPrefs
import com.dorderio.app.utilities.detailsToMap
import com.dorderio.app.utilities.isEnterprise
import com.dorderio.app.utilities.isUnlockPending
import com.dorderio.app.utilities.proFeatures
import com.dorderio.app.utilities.setLoading
import com.dorderio.app.utilities.syncUserState
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.updateUserFlags
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getBool
import com.dorderio.core.base.setBoolean
import com.dorderio.core.base.setLong
import com.dorderio.core.base.setString
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.reportError
import com.dorderio.core.util.reportIssue
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toEnumConstantName
import com.dorderio.core.util.toSerializedName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * True when the target preferences are the current user's or the fetched hash is the current
 * user's hash; either case counts as still writing for the signed-in user.
 */
private fun Ref.ObjectRef<SharedPreferences>.isCurrentUserCache(userHash: String?) =
    element == currentUserPrefs() || userHash == currentUserHash()

/**
 * Returns Success with detailsToMap() for a user fetch and Success with Cache.permissionMap() for
 * a membership fetch. Otherwise it returns Fail, carrying the response only when the request
 * failed or an exception was caught.
 */
internal suspend fun UserRepository.fetchUserDetailsBody(
    recoveryFlowCurrentUserHash: String?,
    fetchMembership: Boolean,
    companyId: Long,
    isUnlocked: () -> Boolean,
    fromSilentSignIn: Boolean,
    clearCache: Boolean,
    activity: Activity?
): UserDetailsResponse {
    // Wrapped in a Ref so that isCurrentUserCache and the later writes all see the preferences
    // currently chosen, including after the switch below.
    val sp = Ref.ObjectRef<SharedPreferences>()
        .apply { element = currentUserPrefs() } // updates when the currently signed in user changes

    // The recovery flow supplies the hash it expects; otherwise the current user's hash is checked
    // against.
    val userHash = recoveryFlowCurrentUserHash ?: currentUserHash()
    // Company id 1 counts as no company. With fetchMembership=true and companyId=1, hasCompanyId
    // is false, so the user-record block is skipped and only member fields and permissions are
    // stored.
    val hasCompanyId = fetchMembership && companyId != 1L

    // For example, companyId 42 gives "brand/companies/42/memberships/me".
    val uri = if (fetchMembership)
        String.format("brand/companies/%1\$s/memberships/%2\$s", companyId, "me")
    else
        "business/users/me"

    // Both values are read before the request so the code further down can detect a change made by
    // this call; wasUnlocked is true when isUnlocked() returned false here.
    val wasValidated = defaultPrefs(null).getBool("validated")
    val wasUnlocked = !isUnlocked()

    accountForRequests = currentAccount()
    val connectionResponse = apiClient.request(
        uri,
        apiBaseUrl = ApiConfig.apiUrl(),
        fromSilentSignIn = fromSilentSignIn
    )

    var failure: Throwable? = null
    try {
        val userDetails = connectionResponse.result as? JSONObject

        // A non-null result of another type is reported as an error. A null result is reported
        // only after a silent sign-in whose error the client did not already handle.
        if (userDetails == null) {
            val status = connectionResponse.status

            if (connectionResponse.result != null)
                reportError(Exception("Weird result for $uri $status: ${describeResult(connectionResponse.result)}"))
            else if (fromSilentSignIn && !connectionResponse.handledError)
                reportIssue(Exception("Silent sign in worked but ${if (hasCompanyId) "member permission" else "user details"} fetch failed with status: $status"))

            return UserDetailsResponse.Fail(connectionResponse)
        }

        if (recoveryFlowCurrentUserHash != null) {
            val credentials = userDetails.optJSONObject("credentials")
            // Takes credentials.hash when present, else user_hash. A missing key makes getString
            // throw, which ends in the catch and returns Fail with the response.
            val userHashFromDetails = credentials?.getString("hash") ?: userDetails.getString("user_hash")

            // A mismatched hash returns before anything is cached or stored.
            if (userHashFromDetails != userHash)
                return UserDetailsResponse.Fail(connectionResponse)
        }

        // Cached under the full URL, base plus path.
        putCachedJson(ApiConfig.apiUrl() + uri, userDetails)

        if (!fetchMembership && sp.isCurrentUserCache(userHash)) {
            activity.applyUserDetails(userDetails)
            if (!fromSilentSignIn) {
                val currentUserSp = currentUserPrefs()

                // Switch to the signed in user's preferences if they changed meanwhile
                if (sp.element != currentUserSp && userHash == currentUserHash())
                    sp.element = currentUserSp
            }
        }

        val paperMeasureUnitStr = stringOrNull("paper_measure_unit", null, userDetails)

        // optLong yields 0 when "id" is absent, which later blocks the write-back PUT.
        if (fetchMembership) {
            val memberId = userDetails.optLong("id")
            val isAdmin = userDetails.optBoolean("is_admin")
            sp.element.setBoolean("is_admin", isAdmin)
            sp.element.setLong("member_id", memberId)

            val paperMeasureUnit =
                if (paperMeasureUnitStr != null && paperMeasureUnitStr.isNotEmpty()) {
                    try {
                        // An unknown unit is logged and replaced by the first constant, and the
                        // stored preference is left unchanged.
                        UnitFilter.valueOf(paperMeasureUnitStr.toEnumConstantName()).also {
                            sp.element.setString("paper_measure_unit", paperMeasureUnitStr)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        logThrowable(6, e)
                        UnitFilter.values().first()
                    }
                } else {
                    // A missing unit defaults to the first constant and, when a member id is
                    // known, is written back with a PUT. The preference is saved only if that PUT
                    // returned a result.
                    reportError(Exception("User membership missing paper_measure_unit"))

                    UnitFilter.values().first().also {
                        if (memberId != 0L) {
                            userDetails.put("paper_measure_unit", it.toSerializedName())
                            val updateResponse = apiClient.request(
                                String.format("brand/companies/%1\$s/memberships/%2\$s", companyId, memberId),
                                userDetails.toJsonRequestBody(),
                                ApiConfig.apiUrl(),
                                method = MethodType.PUT
                            )
                            if (updateResponse.result != null)
                                sp.element.setString("paper_measure_unit", it.toSerializedName())
                        }
                    }
                }

            Cache.unitFilter = paperMeasureUnit
        } else if (paperMeasureUnitStr != null && paperMeasureUnitStr.isNotEmpty()) {
            try {
                val paperMeasureUnit = UnitFilter.valueOf(paperMeasureUnitStr.toEnumConstantName())

                sp.element.setString("paper_measure_unit", paperMeasureUnitStr)

                Cache.unitFilter = paperMeasureUnit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        }

        // Runs for a user fetch or for a membership in a real company.
        if (!fetchMembership || hasCompanyId) {
            if (clearCache)
                Cache.clearCaches(false)

            val joUser = if (!hasCompanyId) {
                val prefs = sp.element
                var expiration = 0L

                userDetails.optJSONObject("plans_expiration")?.let { plans ->
                    sp.element.setString("prefsKeySubscriptionsExpirationJson", plans.toString())

                    // Key order: "pro" first. With proFeatures it tries "premium", then the
                    // enterprise key if isEnterprise; without proFeatures it tries the TYPE_PRO
                    // key.
                    val expirationDate = stringOrNull("pro", null, plans) ?: if (proFeatures) {
                        stringOrNull("premium", null, plans)
                            ?: if (isEnterprise) stringOrNull(TYPE_ENTERPRISE, null, plans) else null
                    } else {
                        stringOrNull(TYPE_PRO, null, plans)
                    }

                    val expirationMs = expirationDate?.let {
                        try {
                            DateSerialization.dateFormat.parse(it)?.time
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            logThrowable(6, e)
                            null
                        }
                    }

                    if (expirationMs != null)
                        expiration = expirationMs
                }

                // Stays 0 when there is no plans object, no matching key, or an unparseable date.
                prefs.setLong("prefsKeySubscriptionExpiration", expiration)

                sp.element.setString("prefsKeyFlavors", userDetails.optJSONArray("flavours")?.toString() ?: "[]")

                if (sp.isCurrentUserCache(userHash))
                    defaultPrefs(null).setString("email_token", userDetails.optString("email_token"))

                userDetails
            } else {
                if (sp.isCurrentUserCache(userHash)) {
                    Cache.setMemberPermissions(userDetails.optJSONObject("permissions") ?: JSONObject())
                    defaultPrefs(null).setString(
                        "email_token",
                        userDetails.optJSONObject("contact_settings")?.optString("token") ?: ""
                    )
                }

                // The membership payload nests the user under "user"; if it is absent, this throws
                // and the result is Fail.
                userDetails.getJSONObject("user")
            }

            // Stricter than isCurrentUserCache: the username is stored only while the target
            // preferences are the current user's own.
            if (joUser.has("nickname") && sp.element == currentUserPrefs())
                defaultPrefs(null).setString("username", joUser.getString("nickname").trim())

            // "details" is required; if it is missing, this throws before the user is saved.
            with (joUser.getJSONArray("details")) {
                Cache.saveUser(joUser, this, sp.element, userHash)

                if (sp.isCurrentUserCache(userHash)) {
                    if (!fetchMembership) {
                        syncUserState()

                        val isV = userDetails.getBoolean("validated")
                        defaultPrefs(null).setBoolean("validated", isV)

                        userDetails.updateUserFlags()

                        // Completes only on a change from not validated to validated during this
                        // call.
                        if (!wasValidated && isV)
                            IncentiveManager.complete(Incentive.VALIDATE)

                        if (wasUnlocked && userCompanyId == 1L && isUnlocked() && !isUnlockPending)
                            // Switches to the main dispatcher because it touches the activity.
                            withContext(mainDispatcher) { activity.setLoading(false) }
                    }

                    return UserDetailsResponse.Success(
                        connectionResponse,
                        detailsToMap()
                    )
                }
            }
        }

        // Reached for a membership with company id 1, or when the fetched user stopped being
        // current. In the latter case isCurrentUserCache fails again and the result is Fail(null).
        if (sp.isCurrentUserCache(userHash)) {
            Cache.setMemberPermissions(userDetails.optJSONObject("permissions") ?: JSONObject())
            return UserDetailsResponse.Success(connectionResponse, Cache.permissionMap())
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops.
        if (e is CancellationException)
            throw e
        logThrowable(6, e)
        failure = e
    }

    // Fail(null) means nothing went wrong but the result belonged to a user who is no longer
    // signed in.
    return if (failure != null) UserDetailsResponse.Fail(connectionResponse) else UserDetailsResponse.Fail(null)
}
