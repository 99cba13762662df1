/*
 * Injects the edit profile activity through Hilt a single time, driven by a context-available
 * listener that the constructor adds.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.ToolbarActivity;

public abstract class Hilt_EditProfileActivity extends ToolbarActivity {
    @Override
    public final void injectIfNeeded() {
        // This check prevents a second injection on later calls.
        if (!this.injected) {
            this.injected = true;
            ((EditProfileActivity_GeneratedInjector) generatedComponent()).injectEditProfileActivity((EditProfileActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_EditProfileActivity() {
        addOnContextAvailableListener(new EditProfileActivityInjectionListener(this));
    }
}
