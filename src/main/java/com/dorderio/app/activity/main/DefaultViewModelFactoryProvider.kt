/*
 * Wraps a ComponentActivity as a no-argument function that returns the activity's default
 * ViewModel factory when invoked.
 */
package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
