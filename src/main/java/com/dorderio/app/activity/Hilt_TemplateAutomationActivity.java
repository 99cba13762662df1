/*
 * Performs one-time Hilt member injection for the template automation pager activity, started by a
 * listener that the constructor registers for context availability.
 */
package com.dorderio.app.activity;

import com.dorderio.core.activity.PagerActivity;

public abstract class Hilt_TemplateAutomationActivity extends PagerActivity {
    @Override
    public final void injectIfNeeded() {
        // This guard keeps injection to a single run per instance.
        if (!this.injected) {
            this.injected = true;
            ((TemplateAutomationActivity_GeneratedInjector) generatedComponent()).injectTemplateAutomationActivity((TemplateAutomationActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_TemplateAutomationActivity() {
        addOnContextAvailableListener(new TemplateAutomationActivityInjectionListener(this));
    }
}
