/*
 * Captures one Configuration and, used as a function value, forwards it to onConfigurationChanged
 * of each nested recycler it is invoked on.
 */
package com.dorderio.core.activity

import android.content.res.Configuration
import com.dorderio.core.base.recycler.NestedRecycler

internal class ConfigurationChangedNotifier(
    private val newConfig: Configuration
) : (NestedRecycler<*>) -> Unit {
    override operator fun invoke(it: NestedRecycler<*>) = it.onConfigurationChanged(newConfig)
}
