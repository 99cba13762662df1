/*
 * Runs Hilt member injection for the audio picker once. A listener added in the constructor starts
 * it when a context becomes available.
 */
package com.dorderio.app.activity;

public abstract class Hilt_AudioPickerActivity extends MediaPickerActivity {
    @Override
    public final void injectIfNeeded() {
        // Because the flag is set first, any further call returns without injecting again.
        if (!this.injected) {
            this.injected = true;
            AudioPickerActivity_GeneratedInjector injector = (AudioPickerActivity_GeneratedInjector) generatedComponent();
            AudioPickerActivity activity = (AudioPickerActivity) this;
            injector.injectAudioPickerActivity();
        }
    }

    public boolean injected = false;

    public Hilt_AudioPickerActivity() {
        addOnContextAvailableListener(new AudioPickerActivityInjectionListener(this));
    }
}
