package com.dorderio.app.model

import androidx.annotation.Keep
import com.dorderio.app.utilities.App

/**
 * A social account or page a design can be posted to: the [network], the account's id there, its
 * name and picture, and the token the app posts with. Kept in the user's preferences (Gson).
 */
@Keep
class SocialTarget(
    val network: App,
    val socialId: String,
    val name: String,
    val picture: String? = null,
    val accessToken: String,
    /** The second half of an OAuth 1 token (Twitter). */
    val tokenSecret: String? = null,
    val refreshToken: String? = null,
    /** When the token runs out (milliseconds), 0 when it doesn't. */
    val expires: Long = 0L,
    /** A page's token (Facebook or LinkedIn page) rather than the user's own. */
    val isPageToken: Boolean = false
) {
    val app: App get() = network
    val accountId: String get() = socialId
    val id: String? get() = socialId.takeIf { it.isNotEmpty() }
    val token: String get() = accessToken
    val isPage: Boolean get() = isPageToken

    /** Network and account, the form scheduled posts are matched by: "TWITTER 1234". */
    override fun toString() = "${network.name} $socialId"

    override fun equals(other: Any?) = other is SocialTarget && other.network == network && other.socialId == socialId

    override fun hashCode() = 31 * network.hashCode() + socialId.hashCode()

    companion object {
        /** The most characters a post may have on each network. */
        val characterLimits: List<Pair<App, Int>> = listOf(
            App.TWITTER to 280,
            App.LINKEDIN to 3000,
            App.PINTEREST to 500,
            App.INSTAGRAM to 2200,
            App.FACEBOOK to 63206
        )
    }
}
