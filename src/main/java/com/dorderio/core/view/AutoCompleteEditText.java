/*
 * Auto-complete text field styled by ViewStyler in every constructor, with autofill switched off
 * and its background cut out to fit an enclosing TextInputLayout.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.ViewStyler;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

public class AutoCompleteEditText extends AppCompatAutoCompleteTextView {
    public AutoCompleteEditText(Context context) {
        super(context);
        ViewStyler.applyStyle(this);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewStyler.applyStyle(this);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewStyler.applyStyle(this);
    }

    @Override
    public int getAutofillType() {
        // Autofill exists from API 26, so the type is forced to NONE only there, and older
        // versions keep the inherited value.
        return Build.VERSION.SDK_INT < 26 ? super.getAutofillType() : View.AUTOFILL_TYPE_NONE;
    }

    @Override
    public void setBackground(Drawable drawable) {
        TextInputLayout tilParent = HelpersKt.findTextInputLayout(this);
        // Without a TextInputLayout ancestor, or when roundCutOut returns null, the drawable is
        // set unchanged.
        Drawable backgroundWithCutout = tilParent != null ? CutOutKt.roundCutOut(tilParent, drawable) : null;

        super.setBackground(backgroundWithCutout != null ? backgroundWithCutout : drawable);
    }
}
