/*
 * Runs Hilt member injection for the page order activity once. A listener registered in the
 * constructor starts it when a context becomes available.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_PageOrderActivity extends ContainerActivity {
    @Override
    public final void injectIfNeeded() {
        // The flag is set before injecting, so any later call returns at once.
        if (!this.injected) {
            this.injected = true;
            PageOrderActivity_GeneratedInjector injector = (PageOrderActivity_GeneratedInjector) generatedComponent();
            PageOrderActivity activity = (PageOrderActivity) this;
            injector.injectPageOrderActivity();
        }
    }

    public boolean injected = false;

    public Hilt_PageOrderActivity() {
        addOnContextAvailableListener(new PageOrderActivityInjectionListener(this));
    }
}
