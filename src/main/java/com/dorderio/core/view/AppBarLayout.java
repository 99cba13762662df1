/*
 * Material AppBarLayout whose selected state stays on the bar itself.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

public class AppBarLayout extends com.google.android.material.appbar.AppBarLayout {
    public AppBarLayout(Context context) {
        super(context);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The empty body keeps setSelected() on the bar from passing the selected state down to its
     * child views.
     */
    @Override
    public final void dispatchSetSelected(boolean selected) {
        // Do nothing!
    }
}
