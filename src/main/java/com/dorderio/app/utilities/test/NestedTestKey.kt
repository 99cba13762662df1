/*
 * Inserts the dot-joined arguments after the first dot-separated segment of the base key.
 */
package com.dorderio.app.utilities.test

open class NestedTestKey : PlaceholderTestKey() {
    /**
     * Without a dot, both halves are the whole base key.
     */
    private val placeholderKey = baseKey.substringBefore('.', baseKey) + ".%s." + baseKey.substringAfter('.', baseKey)

    override fun key(vararg args: Any?) = key(placeholderKey, *args)
}
