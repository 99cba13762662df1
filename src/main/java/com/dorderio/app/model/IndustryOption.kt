package com.dorderio.app.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * An industry as the onboarding offers it: [id] is its domain key (the sub-domain, or the parent
 * domain for a root industry), with its icon and its name (a string resource when the app has one,
 * else [title], made from the key).
 */
data class IndustryOption(
    val id: String,
    @DrawableRes val drawableId: Int,
    @StringRes val stringId: Int?,
    val title: String
) {
    /** The domain key the server knows the industry by */
    val value: String get() = id

    @get:StringRes
    val nameRes: Int? get() = stringId

    val name: String get() = title
}
