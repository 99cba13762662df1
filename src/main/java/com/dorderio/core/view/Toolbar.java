/*
 * Subclasses the AppCompat toolbar with the same three constructors and changes only how action
 * views collapse.
 */
package com.dorderio.core.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.dorderio.core.util.LoggingKt;

import com.dorderio.core.base.ContextUtils;

/**
 * Toolbar that reports and survives a crash inside {@link #collapseActionView()}.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void collapseActionView() {
        try {
            super.collapseActionView();
        } catch (Throwable e) {
            // Any Throwable, errors included, is wrapped so that the logged exception carries this
            // message with the original as its cause.
            LoggingKt.logException(new Exception("Prevented crash inside collapseActionView", e));
            Context context = getContext();
            if (context != null) {
                // After a failed collapse, the host activity rebuilds its options menu if the
                // context resolves to an activity, so the menu is redrawn from scratch.
                Activity a = ContextUtils.toActivity(context);
                if (a != null)
                    a.invalidateOptionsMenu();
            }
        }
    }
}
