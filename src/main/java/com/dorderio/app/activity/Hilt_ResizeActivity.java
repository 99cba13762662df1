/*
 * Performs one-time Hilt member injection for the resize activity, started by a listener that the
 * constructor registers for context availability.
 */
package com.dorderio.app.activity;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_ResizeActivity extends ContainerActivity {
    @Override
    public final void injectIfNeeded() {
        // This guard keeps injection to a single run per instance.
        if (!this.injected) {
            this.injected = true;
            ((ResizeActivity_GeneratedInjector) generatedComponent()).injectResizeActivity((ResizeActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_ResizeActivity() {
        addOnContextAvailableListener(new ResizeActivityInjectionListener(this));
    }
}
