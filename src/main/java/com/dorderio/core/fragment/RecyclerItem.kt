package com.dorderio.core.fragment

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** An entry of an options list: a title (text or resource) and an icon (drawable or resource). */
interface RecyclerItem {
    val title: String?

    @get:StringRes
    val titleId: Int?

    val icon: Drawable?

    @get:DrawableRes
    val iconId: Int?

    val contentDescription: String?

    /** The title resource to show, null when there is none (0 counts as none). */
    @get:StringRes
    val titleRes: Int? get() = titleId?.takeIf { it != 0 }

    /** The icon resource to show, null when there is none (0 counts as none). */
    @get:DrawableRes
    val drawableRes: Int? get() = iconId?.takeIf { it != 0 }
}
