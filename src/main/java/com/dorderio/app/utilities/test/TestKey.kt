package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat

/**
 * Use this class to specify a testing identifier for a layout element or menu item. The identifier is applied as
 * content description via [set].
 *
 * ## Properties
 * - [baseKey]: The base identifier.
 * - [key]: The identifier applied to each element.
 *
 * ## Methods
 * - [set]: Sets the identifier for a single UI element.
 *
 * ## Notes
 * - For automatic default key assignment, the baseKey parameter is optional. The default is derived from the class
 *   name relative to this package, for example, for nested classes like `MyScreen.StepOne`, the default key becomes
 *   `MyScreen.StepOne`.
 */
open class TestKey(baseKey: String? = null) {
    /**
     * Nested class names use '$' in the JVM name, so they are turned into dots; names outside this
     * package are kept whole.
     */
    val baseKey: String = baseKey ?: javaClass.name.let { it.substringAfter("com.dorderio.app.utilities.test.", it).replace('$', '.') }

    /**
     * Initialised once from baseKey during construction.
     */
    open val key: String = this.baseKey

    open fun set(view: View?) {
        view?.contentDescription = key
    }

    open fun set(item: MenuItem?) {
        if (item != null)
            MenuItemCompat.setContentDescription(item, key)
    }
}
