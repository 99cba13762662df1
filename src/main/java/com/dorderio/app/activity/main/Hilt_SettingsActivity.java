/*
 * Injects the settings preference activity through Hilt a single time, driven by a
 * context-available listener that the constructor adds.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.ToolbarPreferenceActivity;

public abstract class Hilt_SettingsActivity extends ToolbarPreferenceActivity {
    @Override
    public final void injectIfNeeded() {
        // This check prevents a second injection on later calls.
        if (!this.injected) {
            this.injected = true;
            ((SettingsActivity_GeneratedInjector) generatedComponent()).injectSettingsActivity((SettingsActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_SettingsActivity() {
        addOnContextAvailableListener(new SettingsActivityInjectionListener(this));
    }
}
