/*
 * Lists payment choices as recycler list items; each constant pairs a test key, a short flow code,
 * an icon and a title resource. The constructor keeps only the test key's string, as the content
 * description, and getFlow() exposes the code, "g", "cc" or "gp". icon and title are not set here,
 * so their getters return null.
 */
package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.paymentMethods;
import com.dorderio.core.fragment.RecyclerItem;
import com.dorderio.presentations.R;

public enum PaymentMethod implements RecyclerItem {
    GOOGLE(paymentMethods.button.payWithGoogle.INSTANCE, "g", R.drawable.source_google, R.string.pay_with_google),
    CARD(paymentMethods.button.payByCreditCard.INSTANCE, "cc", R.drawable.ic_credit_card_24dp, R.string.pay_by_credit_card),
    /**
     * GOOGLE_PAY reuses the payWithGoogle key, so it shares GOOGLE's content description. It takes
     * its title from the Stripe library's resources.
     */
    GOOGLE_PAY(paymentMethods.button.payWithGoogle.INSTANCE, "gp", R.drawable.google_pay_mark, com.stripe.android.R.string.stripe_google_pay);

    private Drawable icon;
    private String title;
    private final String flow;
    private final String contentDescription;

    @DrawableRes
    private final int iconId;

    @StringRes
    private final int titleId;

    PaymentMethod(TestKey key, String flow, @DrawableRes int iconId, @StringRes int titleId) {
        this.flow = flow;
        this.iconId = iconId;
        this.titleId = titleId;

        contentDescription = key.getKey();
    }

    @Override
    public final Integer getTitleId() { return titleId; }

    @Override
    public final Integer getIconId() { return iconId; }

    @Override
    public final String getContentDescription() { return contentDescription; }

    @Override
    public final Drawable getIcon() {
        return icon;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    public final String getFlow() {
        return flow;
    }

}
