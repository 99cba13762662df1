/*
 * Material radio button tinted by tintCompoundButton in each constructor and refreshed on attach.
 * It replaces a requested text colour with the adjusted custom colour when colorsMatch says they
 * correspond.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dorderio.core.base.EnvironmentKt;
import com.dorderio.core.util.HelpersKt;
import com.google.android.material.radiobutton.MaterialRadioButton;

import com.dorderio.core.util.ColorUtils2;

public class RadioButton extends MaterialRadioButton {
    public RadioButton(Context context) {
        super(context);
        HelpersKt.tintCompoundButton(this, context, 6);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        HelpersKt.tintCompoundButton(this, context, 6);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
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
        // Layout previews skip colour handling entirely, so no text colour is set there.
        if (!isInEditMode()) {
            boolean applied = false;
            Context context = getContext();
            if (context != null) {
                Number customColor = EnvironmentKt.getCustomColorAdjusted(context);
                if (customColor != null) {
                    int color = customColor.intValue();
                    // The substituted colour keeps the caller's alpha: textColor >> 24 & 0xff
                    // takes the top byte and the mask drops the sign bits, so 0xCC000000 gives
                    // 0xCC, or 204.
                    if (HelpersKt.colorsMatch(color, textColor)) {
                        // Use the custom color with the requested alpha
                        super.setTextColor(ColorUtils2.withAlpha(color, textColor >> 24 & 0xff));
                        applied = true;
                    }
                }
            }
            // Reached whenever there is no context, no custom colour, or no match.
            if (!applied) {
                super.setTextColor(textColor);
            }
        }
    }
}
