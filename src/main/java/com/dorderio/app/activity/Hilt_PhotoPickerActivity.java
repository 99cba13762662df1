/*
 * Runs Hilt member injection for the photo picker once. A listener added in the constructor starts
 * it when a context becomes available.
 */
package com.dorderio.app.activity;

public abstract class Hilt_PhotoPickerActivity extends MediaPickerActivity {
    @Override
    public final void injectIfNeeded() {
        // Because the flag is set first, any further call returns without injecting again.
        if (!this.injected) {
            this.injected = true;
            PhotoPickerActivity_GeneratedInjector injector = (PhotoPickerActivity_GeneratedInjector) generatedComponent();
            PhotoPickerActivity activity = (PhotoPickerActivity) this;
            injector.injectPhotoPickerActivity();
        }
    }

    public boolean injected = false;

    public Hilt_PhotoPickerActivity() {
        addOnContextAvailableListener(new PhotoPickerActivityInjectionListener(this));
    }
}
