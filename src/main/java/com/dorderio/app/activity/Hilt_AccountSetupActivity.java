/*
 * Runs Hilt member injection for the account setup activity once. The trigger is a listener
 * registered in the constructor that fires when a context becomes available.
 */
package com.dorderio.app.activity;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_AccountSetupActivity extends ContainerActivity {
    @Override
    public final void injectIfNeeded() {
        // The flag is set before injecting, so repeated or later calls do nothing and injection
        // runs at most once per instance.
        if (!this.injected) {
            this.injected = true;
            AccountSetupActivity_GeneratedInjector injector = (AccountSetupActivity_GeneratedInjector) generatedComponent();
            AccountSetupActivity activity = (AccountSetupActivity) this;
            injector.injectAccountSetupActivity();
        }
    }

    public boolean injected = false;

    public Hilt_AccountSetupActivity() {
        addOnContextAvailableListener(new AccountSetupActivityInjectionListener(this));
    }
}
