/*
 * Lists the answers to what a user makes projects for, shown as recycler items. Only PERSONAL and
 * BUSINESS link an onboarding type, which supplies their title, icon IDs and drawable. The other
 * entries report null for all of these and differ only in the title resource that toHtml uses.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R

enum class UserType(
    private val userTypeTitleId: Int,
    val onboardingType: OnboardingType? = null
) : RecyclerItem {
    PERSONAL(R.string.personal_projects, OnboardingType.PERSONAL),
    BUSINESS(R.string.my_own_business, OnboardingType.BUSINESS),
    EMPLOYER(R.string.the_company_i_work_for),
    CLIENTS(R.string.my_clients),
    NONPROFIT(R.string.a_not_for_profit_organization);

    /**
     * The title is HTML-escaped before being wrapped in a font tag tinted with the accent or
     * custom color.
     */
    fun toHtml(activity: FragmentActivity) =
        "<font color='${activity.getAccentOrCustomColor().formatColorHex()}'>${TextUtils.htmlEncode(getTextResource(userTypeTitleId))}</font>"

    override val titleId: Int? get() = onboardingType?.titleId

    override val iconId: Int? get() = onboardingType?.iconId

    override val title: String?
        get() = onboardingType?.title

    override val contentDescription: String?
        get() = null

    override val icon: Drawable?
        get() = onboardingType?.icon
}
