package com.dorderio.app.model

import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.readString
import com.dorderio.core.base.storeString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The onboarding actions that earn credits, as the last "affiliation/fundingsource/onboardingactions"
 * response listed them (kept in prefs as "prefsKeyAvailableActions"): per action its [Reward.key],
 * how often it can still be rewarded ([Reward.count]) and the credits it gives.
 */
object RewardRepository {

    private const val PREFS_KEY = "prefsKeyAvailableActions"

    class Reward(val key: String, val count: Int, val credits: Int)

    private fun actions(): JSONArray? =
        defaultPrefs(null).readString(PREFS_KEY, "").takeIf { it.isNotEmpty() }?.let {
            try {
                JSONArray(it)
            } catch (e: JSONException) {
                null
            }
        }

    fun rewards(): List<Reward> {
        val actions = actions() ?: return emptyList()
        return (0 until actions.length()).mapNotNull { i ->
            actions.optJSONObject(i)?.let { Reward(it.optString("key"), it.optInt("count"), it.optInt("credits")) }
        }
    }

    /** The actions of [incentive] are done: they earn nothing more. */
    fun markRewarded(incentive: Incentive) = markRewarded(incentive.keys.toList())

    /** The actions of [keys] are done: they earn nothing more. */
    fun markRewarded(keys: Collection<String>) {
        val actions = actions() ?: return
        for (i in 0 until actions.length()) {
            val action: JSONObject = actions.optJSONObject(i) ?: continue
            if (action.optString("key") in keys)
                action.put("count", 0)
        }
        defaultPrefs(null).storeString(PREFS_KEY, actions.toString())
    }
}
