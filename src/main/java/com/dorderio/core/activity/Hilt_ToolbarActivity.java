/*
 * Builds an ActivityComponentManager for the activity on first request, under double-checked
 * locking, and uses its component to inject the activity at most once through injectIfNeeded().
 * Both constructors register a ContextAvailableInjector as a context-available listener. The
 * default ViewModel factory is passed through Hilt's DefaultViewModelFactories.
 */
package com.dorderio.core.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.EntryPoints;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

import java.util.Set;

public abstract class Hilt_ToolbarActivity extends AppCompatActivity implements GeneratedComponentManager<Object>  {
  /**
   * Volatile, so the unlocked check in generatedComponent() sees a fully built manager.
   */
  public volatile ActivityComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  public Hilt_ToolbarActivity() {
    addOnContextAvailableListener(new ContextAvailableInjector(this));
  }

  @Override
  public final Object generatedComponent() {
    // The outer check skips the lock once the manager exists, and the inner one stops two racing
    // threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager.generatedComponent();
  }

  public void injectIfNeeded() {
    // The flag is set before injecting, so a second call returns at once even if injection throws.
    if (!injected) {
      injected = true;
      ToolbarActivityInjector generatedComponent = ((ToolbarActivityInjector) generatedComponent());
      ToolbarActivity activity = ((ToolbarActivity) this);

      generatedComponent.injectToolbarActivity();
    }
  }

  @Override
  public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory delegateFactory = super.getDefaultViewModelProviderFactory();
    return DefaultViewModelFactories.getActivityFactory(this, delegateFactory);
  }

  public Hilt_ToolbarActivity(int contentLayoutId) {
    super(contentLayoutId);
    addOnContextAvailableListener(new ContextAvailableInjector(this));
  }
}
