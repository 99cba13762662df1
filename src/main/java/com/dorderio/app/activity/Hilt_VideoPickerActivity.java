/*
 * Runs Hilt member injection for the video picker once. A listener added in the constructor starts
 * it when a context becomes available.
 */
package com.dorderio.app.activity;

public abstract class Hilt_VideoPickerActivity extends MediaPickerActivity {
    @Override
    public final void injectIfNeeded() {
        // Because the flag is set first, any further call returns without injecting again.
        if (!this.injected) {
            this.injected = true;
            VideoPickerActivity_GeneratedInjector injector = (VideoPickerActivity_GeneratedInjector) generatedComponent();
            VideoPickerActivity activity = (VideoPickerActivity) this;
            injector.injectVideoPickerActivity();
        }
    }

    public boolean injected = false;

    public Hilt_VideoPickerActivity() {
        addOnContextAvailableListener(new VideoPickerActivityInjectionListener(this));
    }
}
