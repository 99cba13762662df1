/*
 * Lets subclasses build argument-dependent keys from a format pattern, and the argument overloads
 * of set write that key as the content description.
 */
package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat

abstract class PlaceholderTestKey : TestKey() {

    override val key: String
        get() = super.key

    abstract fun key(vararg args: Any?): String

    /**
     * Arguments are dot-joined into one string that fills the pattern's %s, so "a", 2 gives "a.2".
     */
    fun key(placeholderKey: String, vararg args: Any?) = placeholderKey.format(args.joinToString("."))

    override fun set(view: View?) = super.set(view)

    fun set(view: View?, vararg args: Any?) {
        view?.contentDescription = key(*args)
    }

    override fun set(item: MenuItem?) = super.set(item)

    fun set(item: MenuItem?, vararg args: Any?) {
        if (item != null)
            MenuItemCompat.setContentDescription(item, key(*args))
    }
}
