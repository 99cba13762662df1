/*
 * Appends the dot-joined arguments to the base key, separated by a dot.
 */
package com.dorderio.app.utilities.test

open class DynamicTestKey : PlaceholderTestKey() {
    private val placeholderKey = "$baseKey.%s"

    override fun key(vararg args: Any?) = key(placeholderKey, *args)
}
