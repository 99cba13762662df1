/*
 * Turns one scheduled-post JSON object into a ScheduledPost bound to a single social target and
 * schedule time. The target is matched among socialTargets by its string form, or built fresh with
 * an empty access token. Bad or missing required data is logged and yields null, while
 * cancellation is rethrown.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.model.Size
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toUpperCaseUS
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Parses a [ScheduledPost] from JSON, matching it to one of [socialTargets], or returns null if the data can't be
 * parsed.
 */
class ScheduledPostParser(
    private val context: Context,
    private val socialTargets: List<SocialTarget>
) : (JSONObject) -> ScheduledPost? {

    override fun invoke(js: JSONObject): ScheduledPost? {
        return try {
            val id = js.getString("id")
            val designId = js.getLong("design_id")
            val networkType = js.getString("social_network_type").toUpperCaseUS()
            val accountId = js.optStringNull("social_network_id") ?: ""
            // Lookup key: network type "x" with account "42" gives "X 42"; with no account id, the
            // key ends in a space.
            val networkAndAccount = "$networkType $accountId"
            // Even if the account is "not connected" (no valid access token), the scheduled post is still used
            val st = socialTargets.firstOrNull { it.toString() == networkAndAccount } ?: SocialTarget(App.valueOf(networkType), accountId, accountId, accessToken = "")
            val schedule = DateSerialization.DATE_FORMAT.parse(js.getString("schedule_time"))!!
            val ad = js.getJSONObject("additional_data")
            // Dimensions are keyed by the design id as a string; missing, zero or negative width
            // or height leaves size null.
            val size = ad.optJSONObject("design_dimensions")?.optJSONObject(designId.toString())?.let {
                Size(it.optInt("width"), it.optInt("height")).takeIf { it.currentWidth > 0 && it.currentHeight > 0 }
            }
            val pinterestBoardId = ad.optStringNull("board_id")
            val pinterestBoard = pinterestBoardId?.let {
                ScheduledPost.Board(it, ad.optString("board_name", it), accountId)
            }

            // The post starts with one target, schedule and id; st to schedule to id nests as
            // Pair(Pair(st, schedule), id), so the map key is the target-schedule pair. A posted
            // value of 1 or 2 sets the matching last flag, and 0 or absent sets neither.
            ScheduledPost(
                linkedMapOf(st to schedule to id),
                mutableSetOf(st),
                mutableSetOf(schedule),
                pinterestBoard?.let { mutableSetOf(it) } ?: linkedSetOf(),
                ad.optString("link"),
                ad.optString("caption"),
                ad.optString("text"),
                js.optLong("modified_at"),
                js.getString("post_image"),
                js.getString("project_id"),
                designId,
                size,
                js.optInt("posted") == 1,
                js.optInt("posted") == 2
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a parse
            // failure.
            throw e
        } catch (e: Throwable) {
            // Any other error, such as a missing required key or an unknown network type, is
            // logged and yields null.
            logException(6, e)
            null
        }
    }
}
