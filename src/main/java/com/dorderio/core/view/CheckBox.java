/*
 * Material check box that tints its button in each constructor and again on attach. It replaces a
 * requested text colour with the custom colour from getCustomColorAdjusted when colorsMatch
 * reports that the two correspond.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dorderio.core.base.EnvironmentKt;
import com.dorderio.core.util.HelpersKt;
import com.google.android.material.checkbox.MaterialCheckBox;

import com.dorderio.core.util.ColorUtils2;

public class CheckBox extends MaterialCheckBox {
    public CheckBox(Context context) {
        super(context);
        HelpersKt.tintCompoundButton(this, context, 6);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        HelpersKt.tintCompoundButton(this, context, 6);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        HelpersKt.tintCompoundButton(this, context, 6);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        HelpersKt.updateCompoundButtonTint(this, null, null, null, 15);
    }

    @Override
    public void setTextColor(int textColor) {
        // In the layout editor the call returns without setting any colour.
        if (!isInEditMode()) {
            boolean applied = false;
            Context context = getContext();
            if (context != null) {
                Number customColor = EnvironmentKt.getCustomColorAdjusted(context);
                if (customColor != null) {
                    int color = customColor.intValue();
                    // On a match the alpha comes from textColor's top byte, and the & 0xff is
                    // needed because >> keeps the sign: 0x80FF0000 >> 24 is 0xFFFFFF80, which
                    // masks to 0x80, an alpha of 128.
                    if (HelpersKt.colorsMatch(color, textColor)) {
                        // Use the custom color with the requested alpha
                        super.setTextColor(ColorUtils2.withAlpha(color, textColor >> 24 & 0xff));
                        applied = true;
                    }
                }
            }
            // Reached when there is no context, no custom colour, or no match, and the requested
            // colour is used as given.
            if (!applied) {
                super.setTextColor(textColor);
            }
        }
    }
}
