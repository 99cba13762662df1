/*
 * Base application class that builds the app's Hilt component and injects the Dorderio subclass
 * once, before the rest of application startup runs.
 */
package com.dorderio.app;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_Dorderio extends Application implements GeneratedComponentManager {

    /**
     * The supplier builds the component around an ApplicationContextModule wrapping this
     * application; ApplicationComponentManager calls it on the first request and reuses the
     * result.
     */
    public final ApplicationComponentManager componentManager = new ApplicationComponentManager( new ComponentSupplier() {

        public final Object get() {
            return Dagger_DorderioInjector_HiltComponents_ApplicationC.builder().applicationContextModule(new ApplicationContextModule(Hilt_Dorderio.this)).build();
        }
    });

    @Override
    public final Object generatedComponent() {
        return this.componentManager.generatedComponent();
    }

    @Override
    @CallSuper
    public void onCreate() {
        // The flag limits injection to one run, and injecting before super.onCreate means the
        // subclass's fields are already set when its own onCreate continues.
        if (!this.injected) {
            this.injected = true;
            ((DorderioInjector) this.generatedComponent()).inject((Dorderio) this);
        }
        super.onCreate();
    }

    public boolean injected = false;
}
