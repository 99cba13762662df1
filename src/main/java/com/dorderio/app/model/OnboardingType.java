/*
 * Offers the two account types, personal and business, as recycler list items, each built from an
 * icon, a title and a detail string resource. The RecyclerItem getters box the icon and title ids
 * as Integer, and getContentDescription returns null. getDetailId gives the detail text id.
 */
package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dorderio.core.fragment.RecyclerItem;
import com.dorderio.presentations.R;

public enum OnboardingType implements RecyclerItem {
    PERSONAL(R.drawable.user_type_personal, R.string.personal_use, R.string.best_for_individuals_wanting_to_create_designs_for_personal_projects),
    BUSINESS(R.drawable.user_type_business, R.string.business, R.string.best_for_teams_who_want_to_grow_their_brand_and_scale_content_creation);

    @DrawableRes
    private final int iconId;

    @StringRes
    private final int titleId;

    @StringRes
    private final int detailId;

    /**
     * icon and title start null and nothing in this enum sets them, so getIcon() and getTitle()
     * return null.
     */
    private Drawable icon;
    private String title;

    OnboardingType(@DrawableRes int iconId, @StringRes int titleId, @StringRes int detailId) {
        this.iconId = iconId;
        this.titleId = titleId;
        this.detailId = detailId;
    }

    @Override
    public final Integer getTitleId() { return titleId; }

    @Override
    public final Integer getIconId() { return iconId; }

    @Override
    public final String getContentDescription() { return null; }

    @Override
    public final Drawable getIcon() {
        return icon;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    public final int getDetailId() {
        return detailId;
    }

}
