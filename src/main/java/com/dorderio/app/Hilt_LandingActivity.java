/*
 * Base for LandingActivity that registers a context-available listener when constructed and
 * injects the activity through LandingInjector at most once.
 */
package com.dorderio.app;

import com.dorderio.core.activity.TourActivity;

public abstract class Hilt_LandingActivity extends TourActivity {

    public Hilt_LandingActivity() {
        addOnContextAvailableListener(new LandingContextAvailableListener(this));
    }

    @Override
    public final void injectIfNeeded() {
        if (!this.injected2) {
            this.injected2 = true;
            ((LandingInjector) generatedComponent()).inject((LandingActivity) this);
        }
    }

    public boolean injected2 = false;
}
