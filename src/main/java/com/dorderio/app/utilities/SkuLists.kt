package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.json.JSONArray

/**
 * Product and plan numbers the store and the plan checks read: subscription products and micro
 * app ids from the remote config (as [skusFor] reads plan products), quotas and seats from the
 * launch config. A number the config does not hold is 0: nothing is included without it.
 */
object SkuLists {

    /** The subscription products of the pro plus plans (weekly, monthly, annual). */
    fun getSkus(): List<String> =
        skusFor("pro_plus_weekly", listOf("com.dorderio.pro.weekly.1")) +
            skusFor("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2")) +
            skusFor("pro_plus_annual", listOf("com.dorderio.pro.yearly.2"))

    /**
     * The workspace ids of the micro apps, from the remote config's "micro_app_ids" array (the
     * last is the one the Wattpad micro app works in); null while the config has none.
     */
    fun microAppIds(): List<String>? {
        val value = Firebase.remoteConfig.getString("micro_app_ids")
        if (value.isBlank())
            return null
        return try {
            val array = JSONArray(value)
            List(array.length()) { array.getString(it) }.takeIf { it.isNotEmpty() }
        } catch (e: org.json.JSONException) {
            null
        }
    }

    /** Stock images a month every account gets. */
    fun freeQuota(): Int = Dorderio.launchData?.optJSONObject("shutterstock")?.optInt("free_quota", 0) ?: 0

    /** Stock images a month a pro plan adds. */
    fun proQuota(): Int = Dorderio.launchData?.optJSONObject("shutterstock")?.optInt("pro_quota", 0) ?: 0

    /** Members a workspace plan includes besides its owner. */
    fun includedSeats(): Int = Dorderio.launchData?.optJSONObject("pricing")?.optInt("included_seats", 0) ?: 0
}
