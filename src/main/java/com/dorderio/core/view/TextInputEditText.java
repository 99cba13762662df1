/*
 * Material text field that runs initView from every constructor, which sets a software layer on
 * API 26 and 27 and applies ViewStyler and tinting, and it tints again on attach. It fits its
 * background to an enclosing TextInputLayout's cut-out, mirrors its own drawable state onto that
 * layout's start icon, and offers an afterTextChanged helper that takes a Kotlin function.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.Logger2;
import com.dorderio.core.util.ViewStyler;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.CancellationException;

public class TextInputEditText extends com.google.android.material.textfield.TextInputEditText {
    public TextInputEditText(Context context) {
        super(context);
        initView(context);
    }

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TextInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Runs afterTextChanged with the field's editable text after each change, so the callback can
     * correct what was typed in place; returns the watcher that was added.
     */
    public android.text.TextWatcher addTextChangedListener(kotlin.jvm.functions.Function1<? super android.text.Editable, kotlin.Unit> afterTextChanged) {
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            // Only after-change events are forwarded, and the other two callbacks are left empty.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable s) {
                afterTextChanged.invoke(s);
            }
        };
        // The argument is a TextWatcher, so this resolves to the inherited overload rather than
        // recursing into this method.
        addTextChangedListener(watcher);
        // Returning the watcher lets the caller later pass it to removeTextChangedListener.
        return watcher;
    }

    public final void initView(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Matches API 26 and 27 only, and 28 and above keep the default layer type.
        if (26 <= sdkInt && sdkInt < 28) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        ViewStyler.applyStyle(this);
        HelpersKt.tintTextView(this, context, true);
    }

    @Override
    public void setBackground(Drawable drawable) {
        TextInputLayout tilParent = HelpersKt.findTextInputLayout(this);
        // As with the auto-complete field, the drawable is used as given when there is no
        // TextInputLayout or no cut-out result.
        Drawable backgroundWithCutout = tilParent != null ? CutOutKt.roundCutOut(tilParent, drawable) : null;

        super.setBackground(backgroundWithCutout != null ? backgroundWithCutout : drawable);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();

        try {
            // Propagate the drawable state to the start icon

            TextInputLayout textInputLayout = HelpersKt.findTextInputLayout(this);

            if (textInputLayout != null) {
                Drawable startIconDrawable = textInputLayout.getStartIconDrawable();

                if (startIconDrawable != null) {
                    // setState returns true only when the new state changes how the icon looks, so
                    // the redraw happens only then.
                    if (startIconDrawable.setState(getDrawableState())) {
                        invalidate();

                        // The layout is looked up afresh so the icon can also invalidate itself.
                        TextInputLayout textInputLayout2 = HelpersKt.findTextInputLayout(this);
                        if (textInputLayout2 != null) {
                            Drawable startIconDrawable2 = textInputLayout2.getStartIconDrawable();
                            if (startIconDrawable2 != null) {
                                startIconDrawable2.invalidateSelf();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Cancellation is rethrown so it still propagates, while any other failure is only
            // logged and the view carries on.
            if (e instanceof CancellationException)
                throw e;
            else
                Logger2.logThrowable(2, e);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        HelpersKt.tintEditText(this, null, true, 1);
    }
}
