/*
 * Injects the generic format selection activity through Hilt a single time, driven by a
 * context-available listener that the constructor adds.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_FormatSelectionActivity<T> extends RecyclerActivity<T> {
    @Override
    public final void injectIfNeeded() {
        // Setting the flag first keeps repeated calls from injecting again.
        if (!this.injected) {
            this.injected = true;
            ((FormatSelectionActivity_GeneratedInjector) generatedComponent()).injectFormatSelectionActivity((FormatSelectionActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_FormatSelectionActivity() {
        addOnContextAvailableListener(new FormatSelectionActivityInjectionListener(this));
    }
}
