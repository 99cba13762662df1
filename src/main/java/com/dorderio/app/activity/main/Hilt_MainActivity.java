/*
 * Injects the main drawer activity through Hilt a single time, driven by a context-available
 * listener that the constructor adds.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.DrawerActivity;

public abstract class Hilt_MainActivity extends DrawerActivity {
    @Override
    public final void injectIfNeeded() {
        // This check prevents a second injection on later calls.
        if (!this.injected) {
            this.injected = true;
            ((MainActivity_GeneratedInjector) generatedComponent()).injectMainActivity((MainActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_MainActivity() {
        addOnContextAvailableListener(new MainActivityInjectionListener(this));
    }
}
