/*
 * Runs Hilt member injection for the generic schedule post activity once. A listener registered in
 * the constructor starts it when a context becomes available.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.activity.RecyclerActivity;

public abstract class Hilt_SchedulePostActivity<T> extends RecyclerActivity<T> {
    @Override
    public final void injectIfNeeded() {
        // The flag is set before injecting, so any later call returns at once.
        if (!this.injected) {
            this.injected = true;
            SchedulePostActivity_GeneratedInjector injector = (SchedulePostActivity_GeneratedInjector) generatedComponent();
            SchedulePostActivity activity = (SchedulePostActivity) this;
            injector.injectSchedulePostActivity();
        }
    }

    public boolean injected = false;

    public Hilt_SchedulePostActivity() {
        addOnContextAvailableListener(new SchedulePostActivityInjectionListener(this));
    }
}
