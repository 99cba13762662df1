/*
 * Injects the generic export activity through Hilt a single time, driven by a context-available
 * listener that the constructor adds.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_ExportActivity<T> extends RecyclerActivity<T> {
    @Override
    public final void injectIfNeeded() {
        // This check prevents a second injection on later calls.
        if (!this.injected) {
            this.injected = true;
            ((ExportActivity_GeneratedInjector) generatedComponent()).injectExportActivity((ExportActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_ExportActivity() {
        addOnContextAvailableListener(new ExportActivityInjectionListener(this));
    }
}
